/*
 * Runs the signed-out screen. A guide pager shows intro titles, and a ViewFlipper switches between
 * the main, login, signup and email-verification panels. Login work goes to a
 * LoginParentPresenter, which reports back through the LoginView callbacks for progress, errors
 * and navigation to the timeline. Intents that arrive at creation or later through onNewIntent can
 * pick a panel, start an SSO login from a belrazo-sso-login URI, or open an anonymous meet waiting
 * room. The flipper, presenter and current intent are shared by these paths, so the presenter must
 * exist before any intent handling reaches it.
 */
package com.belrazo.binder.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.meetroom.AnonymousWaitingRoomFragment;
import com.belrazo.binder.ui.share.MXSchemeHandler;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.util.Log;

public class LoginActivity extends MXActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, AlertDialogFragment.ViewDelegate, LoginView {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private ViewPager viewPager;
    private GuidePagesAdapter pagesAdapter;
    /**
     * Filled from the children of the viewGroup layout in setupPages; stays null when that layout
     * is absent, and updateIndicator then does nothing.
     */
    private ImageView[] indicators;
    private ViewFlipper flipper;

    private LoginParentPresenter presenter;

    private TextView titleView;
    private TextView subtitleView;

    private String[] titles;
    private String[] subtitles;

    /**
     * Held as plain Fragments so onActivityResult can forward results; signupFragment is cast back
     * to SignupFragment when the signup panel opens.
     */
    private Fragment loginFragment;
    private Fragment signupFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signed_out);
        // Lock the signed-out screen to portrait on phones
        if (AndroidUtils.isPhone(this)) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final TextView loginButton = (TextView) super.findViewById(R.id.btn_login);
        if (loginButton != null) {
            loginButton.setOnClickListener(this);
        }

        final TextView signupButton = (TextView) super.findViewById(R.id.btn_signup);
        if (signupButton != null) {
            if (!Flaggr.getInstance().isEnabled(R.bool.enable_sign_up)) {
                signupButton.setVisibility(View.GONE);
            }
            signupButton.setOnClickListener(this);
        }

        titleView  = (TextView) super.findViewById(R.id.title);
        subtitleView = (TextView) super.findViewById(R.id.subtitle);

        // These arrays and the title views must be loaded before setupPages registers the page
        // listener, because onPageSelected indexes into them.
        titles = getResources().getStringArray(R.array.story_title);
        subtitles = getResources().getStringArray(R.array.story_subtitle);

        setupPages();

        flipper = (ViewFlipper) super.findViewById(R.id.flipper);
        loginFragment = (LoginFragment) super.findFragmentById(R.id.login_fragment);
        signupFragment = (SignupFragment) super.findFragmentById(R.id.signup_fragment);

        presenter = new LoginParentPresenterImpl();
        // The presenter is created before the intent checks below so that SSO logins started from
        // an intent have a presenter to call.
        presenter.initialize(null);
        presenter.onViewCreate(this);

        if (getIntent() != null && getIntent().getBooleanExtra("key_to_sign_up", false)) {
            flipper.setDisplayedChild(VIEW_ID_SIGNUP);
        }
        // This check runs second, so an intent carrying both key_to_sign_up and key_to_log_in ends
        // on the login panel.
        if (getIntent() != null && getIntent().getBooleanExtra("key_to_log_in", false)) {
            flipper.setDisplayedChild(VIEW_ID_LOGIN);
        }

        // Join-meet links are handled only on first creation, so recreating the activity after a
        // configuration change does not open the waiting room again.
        if (savedInstanceState == null) {
            if (handleJoinMeetIntent(super.getIntent())) {
                super.setIntent(null);
            }
        }
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        // Dialogs are told apart by fragment tag; the login-failed dialog also reports here but
        // has no positive action.
        if (JoinMeetDialogTag.equals(tag)) {
            EditText etUserName = (EditText) dialog.getDialog().findViewById(R.id.editText);
            String userName = etUserName.getText().toString();
            Bundle args = dialog.getArguments();
            if (args != null) {
                Parcelable srcIntent = args.getParcelable("srcIntent");
                if (srcIntent instanceof Intent) {
                    // An empty name shows the dialog again with the same source intent rather than
                    // joining without a name.
                    if (TextUtils.isEmpty(userName)) {
                        showJoinMeetDialog((Intent)srcIntent);
                    } else {
                        ((Intent)srcIntent).putExtra("username", userName);
                        // The name travels to MXSchemeHandler as the "username" extra on a copy of
                        // the original link intent stored in the dialog arguments.
                        MXSchemeHandler.process(this, (Intent)srcIntent);
                    }
                }
            }
        }
    }

    @Override
    public void onClickNegative(AlertDialogFragment dialog) {

    }

    @Override
    public View getView(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();
        if (JoinMeetDialogTag.equals(tag)) {
            LayoutInflater inflater = super.getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText etFolderName = (EditText) view.findViewById(R.id.editText);
            etFolderName.setHint(R.string.user_name);
            return view;
        }
        // Any dialog other than the join-meet one gets no custom view from this delegate.
        return null;
    }

    private void showJoinMeetDialog(Intent srcIntent) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        builder.setTitle(ApplicationDelegate.getString(R.string.Join_Meet));
        builder.setPositiveButton(R.string.Join, this);
        builder.setNegativeButton(R.string.Cancel, this);
        if (srcIntent != null) {
            Bundle args = new Bundle();
            // The link intent is stored in the dialog arguments so onClickPositive can recover it
            // when the user confirms.
            args.putParcelable("srcIntent", srcIntent);
            builder.setExtras(args);
        }
        builder.setView(this);
        builder.show(getSupportFragmentManager(), JoinMeetDialogTag);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // Each resume clears the application's recorded top activity.
        ApplicationDelegate.setTopActivity(null);
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            // Nulling the presenter makes the guarded call in checkIntent skip the login if an
            // intent arrives after destruction.
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void showProgress() {
        MXProgressHUD.show(this, getString(R.string.Logging_In));
    }

    @Override
    public void hideProgress() {
        MXProgressHUD.dismiss();
    }

    @Override
    public void showLoginError(int errorCode) {
        Log.d(TAG, "showLoginError(), errorCode={}", errorCode);
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        builder.setTitle(getResources().getString(R.string.Login_failed));
        // Code 2010 is mapped to the organization-expired message; every other code shows the
        // generic wrong email or password message.
        if (errorCode == 2010)
            builder.setMessage(getResources().getString(R.string.Msg_org_expired));
        else
            builder.setMessage(getResources().getString(R.string.Incorrect_email_or_password_Please_verify_and_try_again));
        builder.setPositiveButton(R.string.OK, this);
        super.showDialog(builder.create(), LoginFailedDialogTag);
    }

    @Override
    public void navigateToMain() {

        // The current intent is forwarded to the timeline, so any link data it still carries goes
        // with it; it is null after a join-meet link has been consumed.
        Navigator.navigateToTimeline(this, getIntent());
        super.finish();
    }

    @Override
    public void navigateToEmailVerification() {
    }

    @Override
    public void retry() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first because checkIntent reads the panel flags through getIntent(),
        // not through its argument. Only this path runs checkIntent, so SSO URIs are handled only
        // when delivered to an existing instance.
        setIntent(intent);
        checkIntent(intent);
        handleJoinMeetIntent(intent);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_signup) {
            showSignupPage();
        } else if (id == R.id.btn_login) {
            showLoginPage();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (viewPager != null) {
            // Pages 0 and count-1 act as bumpers that bounce back inward. For example, with 5
            // pages, selecting 0 moves to 1 and selecting 4 moves to 3. Only 1 to 3 stay shown,
            // and their titles come from indices 0 to 2 through getCurrentItem()-1.
            if (position == 0) {
                viewPager.setCurrentItem(position+1);
            } else if (position == pagesAdapter.getCount() - 1) {
                viewPager.setCurrentItem(position - 1 );
            }

            titleView.setText(titles[viewPager.getCurrentItem()-1]);
            subtitleView.setText(subtitles[viewPager.getCurrentItem()-1]);
            updateIndicator(viewPager.getCurrentItem());

        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onBackPressed() {
        // Back walks the panels toward the main panel: login and signup return to main, and email
        // verification returns to login.
        if (flipper.getDisplayedChild() == VIEW_ID_LOGIN) {
            flipper.setDisplayedChild(VIEW_ID_MAIN);
        } else if (flipper.getDisplayedChild() == VIEW_ID_SIGNUP) {
            flipper.setDisplayedChild(VIEW_ID_MAIN);
        } else if (flipper.getDisplayedChild() == VIEW_ID_EMAILVERIFICATION) {
            flipper.setDisplayedChild(VIEW_ID_LOGIN);
        } else {
            // pressed back button on main window, will exit app
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results go only to the fragment whose panel is showing; a result that arrives while the
        // main panel is shown is not forwarded.
        if (flipper.getDisplayedChild() == VIEW_ID_LOGIN && loginFragment != null) {
            loginFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (flipper.getDisplayedChild() == VIEW_ID_SIGNUP && signupFragment != null) {
            signupFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * Creates an intent for the login activity, copying srcIntent when given.
     *
     * @param context Context
     * @param srcIntent Intent
     *
     * @return Intent
     */
    public static  Intent getStartIntent(Context context, Intent srcIntent) {
        Intent intent;
        if (srcIntent == null)
            intent = new Intent(context, Navigator.getActivity(Navigator.LOGIN_ACTIVITY));
        else {
            // Intent's copy constructor keeps the source's action, data and extras, so a deep link
            // survives while setClass retargets it at the login activity.
            intent = new Intent(srcIntent);
            intent.setClass(context, Navigator.getActivity(Navigator.LOGIN_ACTIVITY));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Creates an intent that opens the login activity in a cleared task.
     *
     * @param context Context
     *
     * @return Intent
     */
    public static Intent getStartIntentForSignedOut(Context context) {
        Intent intent = new Intent(context, Navigator.getActivity(Navigator.LOGIN_ACTIVITY));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TASK together with CLEAR_TOP removes the rest of the task when this intent starts
        // the login activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    public static Intent getStartIntentForSignedOut(Context context, Intent srcIntent) {
        Intent intent;
        if (srcIntent == null)
            intent = new Intent(context, Navigator.getActivity(Navigator.LOGIN_ACTIVITY));
        else {
            // The copy already carries srcIntent's extras, and the class is set again below on
            // both branches, so either branch targets the login activity.
            intent = new Intent(srcIntent);
            intent.setClass(context, Navigator.getActivity(Navigator.LOGIN_ACTIVITY));
            intent.putExtras(srcIntent);
        }
        intent.setClass(context, Navigator.getActivity(Navigator.LOGIN_ACTIVITY));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    private void updateIndicator(int position) {
        if(indicators == null){
            return;
        }

        for(int i=0; i<indicators.length; i++){
            // The selected dot is set on every pass and the others are reset, which leaves exactly
            // one dot marked when position is in range.
            indicators[position].setImageResource(R.drawable.dot_selected);
            if(position!= i){
                indicators[i].setImageResource(R.drawable.dot);
            }
        }
    }

    private void checkIntent(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "checkIntent(), intent is null");
            return;
        }

        if (getIntent() != null && getIntent().getBooleanExtra("key_to_sign_up", false)) {
            flipper.setDisplayedChild(VIEW_ID_SIGNUP);
        }
        if (getIntent() != null && getIntent().getBooleanExtra("key_to_log_in", false)) {
            flipper.setDisplayedChild(VIEW_ID_LOGIN);
        }

        Uri uri = intent.getData();
        Log.d(TAG, "checkIntent(), uri scheme = " + (uri == null ? null : uri.getScheme()));
        // Non-SSO URIs and intents without data stop here after the panel flags have been applied.
        if (uri == null || !"belrazo-sso-login".equals(uri.getScheme())) {
            return;
        }
        String c_user = uri.getQueryParameter("c_user");
        String token = uri.getQueryParameter("token");
        // Both c_user and token must be present; if either is missing or empty, no login is
        // attempted.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(c_user)) {
            Log.e(TAG, "sso login failed");
            return;
        }
        Log.d(TAG, "start sso login");
        if (presenter != null) {
            presenter.login(c_user, token);
        }
    }

    private void setupPages() {
        LinearLayout indexView = (LinearLayout) super.findViewById(R.id.viewGroup);
        if (indexView != null) {
            int viewsCount = indexView.getChildCount();
            indicators = new ImageView[viewsCount];

            for(int i=0; i<viewsCount; i++){
                // Each child of the viewGroup layout is cast to ImageView, so that layout must
                // contain only image views.
                indicators[i] = (ImageView)indexView.getChildAt(i);
            }
        }

        viewPager = (ViewPager) super.findViewById(R.id.vp_pages);
        if (viewPager != null) {
            // Keeping one page on each side loaded lets the neighbouring page show through the
            // page margin.
            viewPager.setOffscreenPageLimit(1);
            int pageMargin = getResources().getDimensionPixelSize(R.dimen.guide_page_margin);
            viewPager.setPageMargin(pageMargin);
            viewPager.setOnPageChangeListener(this);

            pagesAdapter = new GuidePagesAdapter(this);
            viewPager.setAdapter(pagesAdapter);

            //set the current item as 1 initially
            viewPager.setCurrentItem(1);
        }
    }

    private void showLoginPage() {
        flipper.setDisplayedChild(VIEW_ID_LOGIN);
    }

    private void showSignupPage() {
        flipper.setDisplayedChild(VIEW_ID_SIGNUP);
        // The password rule is requested each time the signup panel is opened from its button.
        if (signupFragment != null) {
            ((SignupFragment)signupFragment).getPasswordRule();
        }
    }

    private boolean handleJoinMeetIntent(Intent intent) {
        MXSchemeHandler.URIAction action = MXSchemeHandler.getUriAction(intent);
        if (action == MXSchemeHandler.URIAction.JOIN_MEET) {
            Uri uri = intent.getData();
            // getQueryParameter returns null for a missing parameter, so the bundle may hold null
            // session code or topic.
            String session_key = uri.getQueryParameter("sessioncode");
            String topic = uri.getQueryParameter("topic");
            Bundle bundle = new Bundle();
            bundle.putString("sessioncode", session_key);
            bundle.putString("topic", topic);
            UIDevice.showAdaptiveUI(this, Navigator.getActivity(Navigator.STACK_ACTIVITY), AnonymousWaitingRoomFragment.class.getName(), bundle);
            // Clearing the intent stops a later read through getIntent(), such as navigateToMain,
            // from seeing the join-meet link again.
            setIntent(null);
            return true;
        }
        return false;
    }

    private final static String JoinMeetDialogTag = "join_meet_dialog";
    private final static String LoginFailedDialogTag = "login_failed_dialog";

    /**
     * These are child indices for ViewFlipper.setDisplayedChild, so their values must follow the
     * order of the flipper's children in the layout.
     */
    private final static int VIEW_ID_MAIN = 0;
    private final static int VIEW_ID_LOGIN = 1;
    private final static int VIEW_ID_SIGNUP = 2;
    private final static int VIEW_ID_EMAILVERIFICATION = 3;
}
