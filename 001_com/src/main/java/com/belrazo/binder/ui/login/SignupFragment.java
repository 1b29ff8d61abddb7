/*
 * Collects first name, last name, email and password for account sign-up, puts a terms-of-service
 * dialog in front of submission, and hands the trimmed fields to a SignUpPresenter. The fragment
 * creates its presenter in onCreate. When the application's partner service factory supplies a
 * login provider, the fragment forwards lifecycle events to it: create, view creation, resume,
 * activity results and destroy. The sign-up button or the keyboard Done action checks that email
 * and password are non-empty and then shows the terms dialog. Only that dialog's positive button
 * calls the presenter's signUp. The presenter reports back through the SignUpView methods to show
 * progress, report errors or move to the timeline.
 */
package com.belrazo.binder.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.PartnerServiceFactory;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.provider.LoginServiceProvider;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.util.Log;

import java.net.URL;

public class SignupFragment extends MvpFragment<SignUpPresenter> implements
        View.OnClickListener,
        TextView.OnEditorActionListener,
        SignUpView {
    private static final String TAG = SignupFragment.class.getSimpleName();

    /**
     * Stays null when the factory or its provider is absent, so each lifecycle forward below
     * checks it before use.
     */
    private LoginServiceProvider loginProvider;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist before the login provider is set up, because the provider is
        // initialized with it just below; initialize is passed null here.
        mPresenter = new SignUpPresenterImpl();
        mPresenter.initialize(null);
        PartnerServiceFactory factory = ApplicationDelegate.getInstance().getPartnerServiceFactory();
        if (factory != null) {
            loginProvider = factory.getLoginProvider();
            if (loginProvider != null) {
                // The provider receives the presenter before its own onCreate runs, so the
                // presenter is already available during that call.
                loginProvider.initialize(mPresenter);
                loginProvider.onCreate(this, savedInstanceState);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The provider sees the inflated view before the presenter is bound to this view and
        // before the listeners below are attached.
        if (loginProvider != null) {
            loginProvider.onViewCreated(this, view, savedInstanceState);
        }

        mPresenter.onViewCreate(this);

        Button btnSignUp = (Button) view.findViewById(R.id.btn_signup);
        btnSignUp.setOnClickListener(this);

        firstNameEdit = (EditText) view.findViewById(R.id.edit_firstname);
        lastNameEdit = (EditText) view.findViewById(R.id.edit_lastname);
        emailEdit = (EditText) view.findViewById(R.id.edit_email);
        passwordEdit = (EditText) view.findViewById(R.id.edit_password);

        // All four fields send IME actions to onEditorAction, so Done on any of them starts the
        // terms flow.
        firstNameEdit.setOnEditorActionListener(this);
        lastNameEdit.setOnEditorActionListener(this);
        emailEdit.setOnEditorActionListener(this);
        passwordEdit.setOnEditorActionListener(this);

        ImageButton back = (ImageButton) view.findViewById(R.id.btn_back);
        back.setOnClickListener(this);

        // The alternate login button may be missing from the layout, hence the null check before
        // wiring it.
        Button otherLoginButton = (Button) view.findViewById(R.id.btn_other_login);
        if (otherLoginButton != null) {
            otherLoginButton.setOnClickListener(this);
        }
        // The flag hides the whole other_login container, not just the button inside it.
        if (!Flaggr.getInstance().isEnabled(R.bool.enable_other_login_option)) {
            view.findViewById(R.id.other_login).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // The provider is resumed before the fragment's own onResume.
        if (loginProvider != null) {
            loginProvider.onResume(this);
        }
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (loginProvider != null) {
            loginProvider.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // The provider is torn down while the fragment is still alive, before super.onDestroy.
        if (loginProvider != null) {
            loginProvider.onDestroy(this);
        }
        super.onDestroy();
    }

    @Override
    public void showProgress() {
        MXProgressHUD.show(getActivity());
    }

    @Override
    public void hideProgress() {
        MXProgressHUD.dismiss();
    }

    @Override
    public void showLoginError(int errorCode) {
        Log.d(TAG, "showLoginError(), errorCode={}", errorCode);
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(R.string.Login_failed);
        // The positive button routes to onClickPositive, whose tag check only matches
        // "terms_of_service", so acknowledging this dialog starts no sign-up.
        builder.setPositiveButton(R.string.OK, this);
        showDialog(builder.create(), "login_failed_dialog");
    }

    @Override
    public void navigateToMain() {
        Log.i(TAG, "navigateToMain()");
        // The activity's launch intent is passed on to the timeline, then the activity is finished
        // so Back does not return to this screen.
        Navigator.navigateToTimeline(getActivity(), getActivity().getIntent());
        getActivity().finish();
    }

    @Override
    public void navigateToMain(boolean isSignUp) {
        Log.i(TAG, "navigateToMain()");
        ApplicationDelegate.getInstance();
        // Records whether this navigation follows a sign-up before leaving the activity.
        ApplicationDelegate.setFromSingUp(isSignUp);
        Navigator.navigateToTimeline(getActivity(), getActivity().getIntent());
        getActivity().finish();
    }

    @Override
    public void navigateToEmailVerification() {

    }

    @Override
    public void retry() {

    }

    @Override
    public void showSignUpError(String message) {
        Log.e(TAG, "Error when sign up: {}", message);
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Done is consumed. Returning false for other actions, such as Next, leaves the
        // keyboard's default handling in place.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            showTermsDialog();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Clicks from any view id not listed here are ignored.
        if (R.id.btn_signup == viewId) {
            showTermsDialog();
        } else if (R.id.btn_back == viewId) {
            backToFirstPage();
        } else if (viewId == R.id.btn_other_login) {
            openSsoLogin();
        }
    }

    /**
     * Looks up the flipper in the host activity rather than in this fragment's view and shows its
     * first child. Nothing happens if the activity has no flipper.
     */
    private void backToFirstPage() {
        Activity parent = super.getActivity();
        ViewFlipper flipper = (ViewFlipper) parent.findViewById(R.id.flipper);
        if (flipper != null) {
            AndroidUtils.hideSoftKeyboard(getActivity(), flipper);
            flipper.setDisplayedChild(0);
        }
    }

    /**
     * Only email and password are required, and email is checked first. With both blank, focus
     * goes to email and no dialog appears. Names may be empty.
     */
    private void showTermsDialog() {
        AndroidUtils.hideSoftKeyboard(getActivity(), getView());
        String firstName = firstNameEdit.getText().toString().trim();
        String lastName = lastNameEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            emailEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordEdit.requestFocus();
            return;
        }
        AlertDialogFragment dialog = new AlertDialogFragment.Builder(getActivity())
                .setTitle(R.string.Terms_of_Service)
                .setMessage(R.string.Before_you_can_complete_registration_you_will_need_to_agree_to_our_terms_of_service_privacy_policy)
                .setNegativeButton(R.string.View_terms_policies, this)
                .setPositiveButton(R.string.I_agree, this)
                .create();
        // onClickPositive and onClickNegative match this tag to tell the terms dialog apart from
        // other dialogs.
        showDialog(dialog, "terms_of_service");
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        super.onClickPositive(dialog);
        if ("terms_of_service".equals(dialog.getTag())) {
            if (mPresenter != null) {
                // The fields are read again at click time, trimmed the same way as in
                // showTermsDialog. Email is passed first, ahead of the names.
                String email = emailEdit.getText().toString().trim();
                String firstName = firstNameEdit.getText().toString().trim();
                String lastName = lastNameEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                mPresenter.signUp(email, firstName, lastName, password);
            }
        }
    }

    @Override
    public void onClickNegative(AlertDialogFragment dialog) {
        super.onClickNegative(dialog);
        if ("terms_of_service".equals(dialog.getTag())) {
            // The negative button opens the terms and privacy page; if no URL is configured, the
            // tap does nothing.
            URL url = ApplicationDelegate.getInstance().getTermsOfServiceAndPrivacyPolicyUrl();
            if (url != null) {
                UIDevice.openURL(getActivity(), url);
            }
        }
    }

    private void openSsoLogin() {
        // As with the terms link, a missing SSO URL makes the button do nothing.
        URL url = ApplicationDelegate.getInstance().getSSOLoginUrl();
        if (url != null) {
            UIDevice.openURL(getActivity(), url);
        }
    }
}
