/*
 * Base fragment for an email and password sign-in form: it inflates a layout chosen by subclasses,
 * wires the fields and buttons, and hands credentials to the shared user-profile service. The
 * service is fetched in onCreate and told to report to this fragment, so results come back through
 * the UserProfileListener callbacks, which close the progress HUD and either open the
 * invite-contacts screen or show an error. Subclasses add their own views in initSubViews, which
 * runs right after initViews once the view exists. onDestroy cleans the service up and drops the
 * reference.
 */
package com.belrazo.binder.landingpage;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ConfigSwitch;
import com.belrazo.binder.ErrorHandler;
import com.belrazo.binder.R;
import com.belrazo.binder.animation.FlipperAnimator;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.board.UserProfileListener;
import com.belrazo.binder.board.UserProfileService;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.widget.ProgressHud;

import java.net.URL;

public abstract class AbstractLoginFragment extends QueuedFragment implements View.OnClickListener,
        TextView.OnEditorActionListener, UserProfileListener {
    private Button loginButton = null;
    protected EditText emailField = null;
    protected EditText passwordField = null;
    /**
     * Set in onCreate and nulled in onDestroy; attemptLogin uses it without a null check, so it
     * must only be called between those two points.
     */
    protected UserProfileService loginPresenter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginPresenter = ApplicationDelegate.getClient().getUserProfileService();
        loginPresenter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is kept in the inherited rootView field as well as returned.
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Subclasses return another layout here; unless they also override initViews, that layout must
     * contain the ids looked up there.
     */
    protected int getLayoutId() {
        return R.layout.older_fragment_login;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initSubViews(view);
    }

    protected void initViews(View view) {
        emailField = ((EditText) view.findViewById(R.id.edt_email));
        passwordField = ((EditText) view.findViewById(R.id.edt_password));
        // On API level 10 and below the text is pinned to the left and centred vertically.
        if (Build.VERSION.SDK_INT <= 10) {
            emailField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            passwordField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        emailField.setOnEditorActionListener(this);
        emailField.setFocusable(true);
        emailField.requestFocus();
        passwordField.setOnEditorActionListener(this);
        loginButton = ((Button)view.findViewById(R.id.button_login));
        loginButton.setOnClickListener(this);
        Button forgotPassword = (Button) view.findViewById(R.id.btn_forget_password);
        // The forgot-password button may be absent from the layout; the back button below must be
        // present.
        if (forgotPassword != null) {
            forgotPassword.setOnClickListener(this);
        }
        ImageButton backButton = (ImageButton)view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
    }

    protected abstract void initSubViews(View view);

    @Override
    public void onDestroy() {
        Log.d("Login", "onDestroy()");
        if (loginPresenter != null) {
            // After cleanup the reference is cleared, so a repeated onDestroy skips this block.
            loginPresenter.cleanup();
            loginPresenter = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
        // Only the Done action submits; returning false for other actions leaves them to the
        // editor's default handling.
        if (action == EditorInfo.IME_ACTION_DONE) {
            attemptLogin();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.button_login == id) {
            attemptLogin();
        } else if (R.id.btn_forget_password == id) {
            openForgotPasswordPage();
        } else if (R.id.btn_back == id) {
            flipBack();
        }
    }

    private void flipBack() {
        // The flipper is looked up in the host activity's layout, not this fragment's; if it is
        // missing, nothing happens.
        ViewFlipper flipper = (ViewFlipper) super.getActivity().findViewById(R.id.flipper);
        if(flipper != null) {
            AndroidUtils.hideKeyboard(getActivity(), flipper);
            FlipperAnimator.flip(flipper, FlipperAnimator.Direction.LEFT_RIGHT, 0, 200L);
        }
    }

    protected void openForgotPasswordPage() {
        URL forgotPasswordURL = ApplicationDelegate.getClient().getBoardService().getResetPasswordUrl();
        AppUtils.openUrl(ApplicationDelegate.getContext(), forgotPasswordURL);
    }

    protected void attemptLogin() {
        AndroidUtils.hideKeyboard(getActivity(), getView());
        // Keyboard hiding and ConfigSwitch.setEnabled(false) run before validation, so they take
        // effect even when a field is empty.
        ConfigSwitch.setEnabled(false);
        // An empty field ends the attempt and takes focus, without any message.
        if (TextUtils.isEmpty(emailField.getText())) {
            emailField.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(passwordField.getText())) {
            passwordField.requestFocus();
            return;
        }
        // A session that is already signed in skips the request and goes straight to invite
        // contacts.
        if (ApplicationDelegate.isSignedIn()) {
            SignedOutActivity.launchInviteContacts(getActivity());
            return;
        }

        // The password is sent untrimmed. The returned code picks the UI: 10001 shows the Logging
        // In HUD and waits for a listener callback, 10101 opens invite contacts at once, 10000
        // does nothing, and any other value shows an alert whose text depends on isUserLoggedIn.
        int nRet = this.loginPresenter.updateUserName(emailField.getText().toString(), passwordField.getText().toString());
        Log.d("Login", "onLoginTapped nRet = " + nRet);
        if (10001 == nRet)
            ProgressHud.show(getActivity(), getString(R.string.Logging_In));
        else if (10101 == nRet) {
            SignedOutActivity.launchInviteContacts(getActivity());
        } else if (10000 != nRet) {
            Log.w("Login", "onLoginTapped errrorCode = " + nRet);
            if (ApplicationDelegate.isUserLoggedIn())
                MXAlertDialog.showSimpleMessage(getActivity(), getString((R.string.Can_not_connect_to_Belrazo_Server_Try_again_later)), null);
            else
                MXAlertDialog.showSimpleMessage(getActivity(), getString((R.string.Network_connectivity_is_required_to_complete_the_task)), null);
        }
    }

    /***************** UserProfileListener Begin *****************/
    @Override
    public void onLogoutSucceeded() {
        Log.d("Login", "onUserRegisterSuccess");
        SignedOutActivity.launchInviteContacts(getActivity());
    }

    @Override
    public void onLogoutFailed(int errorCode, String message) {

    }

    @Override
    public void onUpdateEmailFailed(int errorCode, String message) {
        Log.d("Login", "onUserRegisterFailed errorCode=" + errorCode + " message=" + message);
    }

    @Override
    public void onPictureUpdated(String picURL, String iconUrl, long expirationTs) {

    }

    @Override
    public void onResendSucceeded() {
        Log.d("Login", "onUserLoginSuccess");
        SignedOutActivity.launchInviteContacts(getActivity());
    }

    @Override
    public void onResendFailed(int errorCode, String message) {
        Log.d("Login", "onUserLoginFailed errorCode=" + errorCode + " message=" + message);
        // The HUD from attemptLogin is closed first; a user who is signed in despite the failure
        // still goes on to invite contacts, otherwise ErrorHandler turns errorCode into a message.
        dismissProgress();
        if (ApplicationDelegate.isSignedIn())
            SignedOutActivity.launchInviteContacts(getActivity());
        else
            ErrorHandler.showLoginError(getActivity(), errorCode);
    }

    @Override
    public void onCapLoaded(UserProfile userProfile) {
    }

    @Override
    public void onJoinFailed(int errorCode, String message) {

    }
    /***************** UserProfileListener End *****************/

    protected void dismissProgress() {
        // Wraps the static ProgressHud.dismiss2 so subclasses close the HUD the same way this
        // class does.
        ProgressHud.dismiss2();
    }
}
