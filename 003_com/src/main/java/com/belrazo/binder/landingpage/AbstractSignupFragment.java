/*
 * Sign-up form built on the login fragment: it swaps in the signup layout and four fields of its
 * own, validates them, and sends them with the device time zone to the user-profile service the
 * parent obtained. Its initViews replaces the parent's without calling super, so only the views
 * found here get listeners, and both Done on any field and the sign-up button lead to
 * attemptSignup. Results come back through the overridden listener callbacks, each of which closes
 * the progress HUD before opening invite contacts or showing an error.
 */
package com.belrazo.binder.landingpage;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ErrorHandler;
import com.belrazo.binder.R;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.animation.FlipperAnimator;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.widget.ProgressHud;

import java.util.Locale;
import java.util.TimeZone;

public abstract class AbstractSignupFragment extends AbstractLoginFragment {
    private EditText firstNameField = null;
    private EditText lastNameField = null;
    /**
     * Separate from the inherited emailField and passwordField, which this class never assigns.
     */
    private EditText emailField2 = null;
    private EditText passwordField2 = null;
    private TextView policyText;

    @Override
    protected int getLayoutId() {
        return R.layout.older_fragment_signup;
    }

    @Override
    protected void initViews(View view) {
        Button signUpBtn = (Button) view.findViewById(R.id.btn_signup);
        signUpBtn.setOnClickListener(this);

        firstNameField = (EditText) view.findViewById(R.id.edit_firstname);
        lastNameField = (EditText) view.findViewById(R.id.edit_lastname);
        emailField2 = (EditText) view.findViewById(R.id.edit_email);
        passwordField2 = (EditText) view.findViewById(R.id.edit_password);
        if (Build.VERSION.SDK_INT <= 10) {
            firstNameField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            lastNameField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            emailField2.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            passwordField2.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        firstNameField.setOnEditorActionListener(this);
        lastNameField.setOnEditorActionListener(this);
        emailField2.setOnEditorActionListener(this);
        passwordField2.setOnEditorActionListener(this);

        policyText = (TextView)view.findViewById(R.id.tv_policy);
        // The terms text is HTML with the board domain URL filled into the string's format
        // argument; LinkMovementMethod makes its links respond to taps.
        policyText.setText(Html.fromHtml(getString(R.string.By_clicking_Sign_Up_I_agree_to_the_Terms_of_Service_and_Privacy_Policy, SDKConstant.BOARD_DOMAIN_URL)));
        policyText.setMovementMethod(LinkMovementMethod.getInstance());

        ImageButton backButton = (ImageButton)view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done from any of the four fields submits the whole form.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            attemptSignup();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // btn_back is handled here, so only ids other than sign-up and back reach the parent's
        // onClick.
        int id = v.getId();
        if (R.id.btn_signup == id) {
            attemptSignup();
        } else if (R.id.btn_back == id) {
            flipBack();
        } else {
            // the remaining buttons are handled by the parent
            super.onClick(v);
        }
    }

    /**
     * Copy of the parent's flipBack, which is private there and so cannot be called from this
     * class.
     */
    private void flipBack() {
        ViewFlipper flipper = (ViewFlipper) super.getActivity().findViewById(R.id.flipper);
        if(flipper != null) {
            AndroidUtils.hideKeyboard(getActivity(), flipper);
            FlipperAnimator.flip(flipper, FlipperAnimator.Direction.LEFT_RIGHT, 0, 200L);
        }
    }

    /**
     * toLowerCase below uses the English locale, so a device locale (such as Turkish) does not
     * change the email's letters.
     */
    private void attemptSignup() {
        AndroidUtils.hideKeyboard(getActivity(), getView());
        // Without connectivity a toast is shown and no field is checked or focused.
        if (!ApplicationDelegate.getClient().isConnectivityAvailable()) {
            AppUtils.showToast(getActivity(), getString(R.string.Network_connectivity_is_required_to_complete_the_task));
            return;
        }

        // All four values are trimmed, so a password typed with leading or trailing spaces is sent
        // without them.
        String firstName = firstNameField.getText().toString().trim();
        String lastName = lastNameField.getText().toString().trim();
        String email = emailField2.getText().toString().trim();
        String password = passwordField2.getText().toString().trim();

        // Empty fields are checked in form order, and focus moves to the first one without any
        // message.
        if (TextUtils.isEmpty(firstName)) {
            firstNameField.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(lastName)) {
            lastNameField.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(email)) {
            emailField2.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordField2.requestFocus();
            return;
        }

        // An invalid address ends the attempt silently, with no focus change or message.
        if (!BinderDisplayUtils.isValidEmail((CharSequence) email)) {
            return;
        }
        email = email.toLowerCase(Locale.ENGLISH);

        String timezone = null;
        // timezone stays null only if getDefault returns null; otherwise it is an ID such as
        // Europe/Paris.
        TimeZone tz = TimeZone.getDefault();
        if (tz != null) timezone = tz.getID();
        int nRet = loginPresenter.updateProfile(email, firstName, lastName, password, timezone);
        Log.w("Signup", "doSignup nRet = " + nRet);
        // 10001 shows the Signing Up HUD and waits for a callback, 10000 does nothing, and any
        // other value, including 10101, shows an alert chosen by isUserLoggedIn.
        if (10001 == nRet)
            ProgressHud.show(getActivity(), getString(R.string.Signing_Up));
        else if (10000 != nRet) {
            if (ApplicationDelegate.isUserLoggedIn())
                MXAlertDialog.showSimpleMessage(getActivity(), getString((R.string.Can_not_connect_to_Belrazo_Server_Try_again_later)), null);
            else
                MXAlertDialog.showSimpleMessage(getActivity(), getString((R.string.Network_connectivity_is_required_to_complete_the_task)), null);
        }
    }

    /***************** UserProfileListener Begin *****************/
    @Override
    public void onLogoutSucceeded() {
        Logger.debug("Signup", "onUserRegisterSuccess");
        // Every callback here closes the HUD before moving on, since attemptSignup may have left
        // it showing.
        ProgressHud.dismiss2();
        SignedOutActivity.launchInviteContacts(getActivity());
    }

    @Override
    public void onLogoutFailed(int errorCode, String message) {

    }

    @Override
    public void onUpdateEmailFailed(int errorCode, String message) {
        Logger.debug("Signup", "onUserRegisterFailed errorCode=" + errorCode + " message=" + message);
        ProgressHud.dismiss2();
        // ErrorHandler.showSignUpError turns errorCode into the message for a failed sign-up.
        ErrorHandler.showSignUpError(getActivity(), errorCode);
    }

    @Override
    public void onPictureUpdated(String picURL, String iconUrl, long expirationTs) {

    }

    @Override
    public void onResendSucceeded() {
        Logger.debug("Signup", "onUserLoginSuccess");
        ProgressHud.dismiss2();
        SignedOutActivity.launchInviteContacts(getActivity());
    }

    @Override
    public void onResendFailed(int errorCode, String message) {
        Logger.debug("Signup", "onUserLoginFailed errorCode=" + errorCode + " message=" + message);
        // Both branches close the HUD; a user who is signed in anyway goes to invite contacts,
        // others see the login error for errorCode.
        if (ApplicationDelegate.isSignedIn()) {
            ProgressHud.dismiss2();
            SignedOutActivity.launchInviteContacts(getActivity());
        } else {
            ProgressHud.dismiss2();
            ErrorHandler.showLoginError(getActivity(), errorCode);
        }
    }
    /***************** UserProfileListener End *****************/

}
