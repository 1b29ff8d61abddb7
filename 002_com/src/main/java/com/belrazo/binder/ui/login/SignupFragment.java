/*
 * Runs the sign-up screen: it collects first name, last name, email and password, checks them
 * locally, and passes them to the presenter's signUp. The presenter reports back through the
 * SignUpView methods, covering progress, errors, navigation and the list of password rules. Each
 * password keystroke goes through the rule adapter, whose verdict enables or disables the sign-up
 * button and hides or shows the rules list. An optional partner login provider receives the
 * fragment's lifecycle calls. onCreate must build the presenter before onViewCreated and the
 * provider use it.
 */
package com.belrazo.binder.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.PasswordRuleVo;
import com.belrazo.binder.ui.widget.MXListView;
import com.belrazo.util.Log;

import java.net.URL;
import java.util.List;

/**
 * Fragment implementing the sign-up view; it also serves as its own click and editor-action
 * listener.
 */
public class SignupFragment extends MvpFragment<SignUpPresenter> implements
        View.OnClickListener, TextView.OnEditorActionListener, SignUpView {

    private static final String TAG = SignupFragment.class.getSimpleName();
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private Button signupButton;
    private TextView policyText;

    private LinearLayout passwordRulesLayout;
    private MXListView passwordRulesList;
    private PasswordRuleAdapter passwordRuleAdapter;
    /**
     * Stays null when the application has no partner service factory, so every lifecycle forward
     * below checks it first.
     */
    private LoginServiceProvider loginProvider;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created here, before the login provider is initialised with it and
        // before onViewCreated hands it the view.
        mPresenter = new SignUpPresenterImpl();
        mPresenter.initialize(null);

        PartnerServiceFactory partnerServiceFactory = ApplicationDelegate.getInstance()
                .getPartnerServiceFactory();
        // Without a factory the provider step is skipped entirely and sign-up works through the
        // presenter alone.
        if (partnerServiceFactory != null) {
            loginProvider = partnerServiceFactory.getLoginProvider();
            loginProvider.initialize(mPresenter);
            loginProvider.onCreate(this, savedInstanceState);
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

        if (loginProvider != null) {
            // The provider sees the view before this fragment wires its own widgets.
            loginProvider.onViewCreated(this, view, savedInstanceState);
        }

        passwordRulesLayout = (LinearLayout)view.findViewById(R.id.password_rules_layout);
        // The rules panel starts hidden and appears only once a typed password fails the adapter's
        // check.
        passwordRulesLayout.setVisibility(View.GONE);
        passwordRulesList = (MXListView)view.findViewById(R.id.password_rules);
        // The adapter must exist before mPresenter.onViewCreate runs, because setPasswordRules
        // dereferences it without a null check if the presenter calls back right away.
        passwordRuleAdapter = new PasswordRuleAdapter(ApplicationDelegate.getContext());
        passwordRulesList.setAdapter(passwordRuleAdapter);

        mPresenter.onViewCreate(this);
        signupButton = (Button)view.findViewById(R.id.btn_signup);
        signupButton.setOnClickListener(this);

        firstNameEdit = (EditText)view.findViewById(R.id.edit_firstname);
        lastNameEdit = (EditText)view.findViewById(R.id.edit_lastname);
        emailEdit = (EditText)view.findViewById(R.id.edit_email);
        passwordEdit = (EditText)view.findViewById(R.id.edit_password);

        firstNameEdit.setOnEditorActionListener(this);
        lastNameEdit.setOnEditorActionListener(this);
        emailEdit.setOnEditorActionListener(this);
        passwordEdit.setOnEditorActionListener(this);

        // Re-checks the whole password on every edit; updatePassword's boolean result decides the
        // button state, the field styling and the rules panel visibility.
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordRuleAdapter != null) {
                    // A true result enables sign-up and hides the rules; a false result disables
                    // sign-up and shows them.
                    if (passwordRuleAdapter.updatePassword(s.toString())) {
                        signupButton.setEnabled(true);

                        // Colours and backgrounds change only while the field is focused, so
                        // programmatic text changes to an unfocused field leave its look alone.
                        if (passwordEdit.hasFocus()) {
                            passwordEdit.setTextColor(ApplicationDelegate.getColor(R.color.password_rule_right));
                            passwordEdit.setBackgroundResource(R.drawable.edittext_password_rule_right);
                        }

                        if (passwordRulesLayout != null) passwordRulesLayout.setVisibility(View.GONE);
                    } else {
                        signupButton.setEnabled(false);

                        if (passwordEdit.hasFocus()) {
                            passwordEdit.setTextColor(ApplicationDelegate.getColor(R.color.gray_dark));
                            passwordEdit.setBackgroundResource(R.drawable.edittext_password_rule_error);
                        }

                        // Visibility is set only when it actually changes, which avoids a
                        // redundant layout request on each keystroke.
                        if (passwordRulesLayout != null && passwordRulesLayout.getVisibility() != View.VISIBLE) passwordRulesLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // On gaining focus the current text is re-checked so the background matches it straight
        // away. Losing focus changes nothing, so the last styling stays.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText mEdit = (EditText)v;
                if (hasFocus) {
                    if (passwordRuleAdapter != null) {
                        if (passwordRuleAdapter.updatePassword(mEdit.getText().toString())) {
                            v.setBackgroundResource(R.drawable.edittext_password_rule_right);

                            if (passwordRulesLayout != null) passwordRulesLayout.setVisibility(View.GONE);
                        } else {
                            v.setBackgroundResource(R.drawable.edittext_password_rule_error);

                            if (passwordRulesLayout != null) passwordRulesLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        policyText = (TextView) view.findViewById(R.id.tv_policy);
        ImageButton back = (ImageButton) view.findViewById(R.id.btn_back);
        back.setOnClickListener(this);

        Button otherLoginButton = (Button) view.findViewById(R.id.btn_other_login);
        if (otherLoginButton != null) {
            otherLoginButton.setOnClickListener(this);
        }
        // When the flag is off, the whole other-login area is hidden, not just the button.
        if (!Flaggr.getInstance().isEnabled(R.bool.enable_other_login_option)) {
            View otherLoginView = view.findViewById(R.id.other_login);
            otherLoginView.setVisibility(View.GONE);
        }
        setupPolicyText();
    }

    /**
     * Turns the first occurrence of each link phrase in the agreement sentence into a coloured,
     * tappable span. For example, if the phrase starts at index 30 and is 16 characters long, the
     * span covers 30 to 46. A phrase not found in the sentence (indexOf gives -1) is left as plain
     * text.
     */
    private void setupPolicyText() {
        String signAgreement = getResources().getString(
                R.string.By_signing_up_I_agree_to_the_Terms_of_Service_and_Privacy_Policy);
        String tos = getResources().getString(R.string.Terms_of_Service);
        String privacyPolicy = getResources().getString(R.string.Privacy_Policy);
        SpannableStringBuilder builder = new SpannableStringBuilder(signAgreement);
        if (signAgreement.indexOf(tos) != -1) {
            builder.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)),
                    signAgreement.indexOf(tos), signAgreement.indexOf(tos) + tos.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod is what makes the TextView pass taps on to ClickableSpan.onClick.
            policyText.setMovementMethod(LinkMovementMethod.getInstance());
            builder.setSpan(new LinkSpan() {
                @Override
                public void onClick(View v) {
                    openTermsOfService();
                }
            }, signAgreement.indexOf(tos), signAgreement.indexOf(tos) + tos.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (signAgreement.indexOf(privacyPolicy) != -1) {
            builder.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)),
                    signAgreement.indexOf(privacyPolicy), signAgreement.indexOf(privacyPolicy) +
                            privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new LinkSpan() {
                @Override
                public void onClick(View v) {
                    openPrivacyPolicy();
                }
            }, signAgreement.indexOf(privacyPolicy), signAgreement.indexOf(privacyPolicy) +
                    privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The builder holds the spans, so it is set as the text directly rather than converted to
        // a String.
        policyText.setText(builder);
    }

    @Override
    public void onResume() {
        // The provider is notified before the superclass, and the same order is used in onDestroy.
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
        builder.setPositiveButton(R.string.OK, this);
        // The tag identifies this dialog when it is shown through the base fragment.
        super.showDialog(builder.create(), "login_failed_dialog");
    }

    @Override
    public void navigateToMain() {
        Log.i(TAG, "navigateToMain()");
        // The activity's own intent is passed on, then the activity is finished so Back does not
        // return to sign-up.
        Navigator.navigateToTimeline(this.getActivity(), getActivity().getIntent());
        getActivity().finish();
    }

    @Override
    public void navigateToMain(boolean isSignUp) {
        Log.i(TAG, "navigateToMain()");
        final ApplicationDelegate appDelegate = ApplicationDelegate
                .getInstance();
        // Records on the shared application delegate whether the timeline was reached from
        // sign-up, before navigating the same way as the no-argument version.
        appDelegate.setFromSingUp(isSignUp);
        Navigator.navigateToTimeline(this.getActivity(), getActivity().getIntent());
        getActivity().finish();
    }

    @Override
    public void navigateToEmailVerification() {
    }

    @Override
    public void showSignUpError(String message) {
        Log.e(TAG, "Error when sign up: {}", message);
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Pressing Done on any of the four fields submits the form. Returning true consumes the
     * action, while other actions return false so the default IME handling still runs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            doSignUp();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view id. Ids other than these three are ignored.
        int id = v.getId();
        if (R.id.btn_signup == id) {
            doSignUp();
        } else if (R.id.btn_back == id) {
            backToLoginPage();
        } else if (id == R.id.btn_other_login) {
            openSSOLogin();
        }
    }

    /**
     * Looks up the flipper in the hosting activity and shows its first child. Nothing happens if
     * the activity has no such flipper.
     */
    private void backToLoginPage() {
        final ViewFlipper viewFlipper = (ViewFlipper) super.getActivity().findViewById(R.id.flipper);
        if (viewFlipper != null) {
            AndroidUtils.hideSoftKeyboard(getActivity(), viewFlipper);
            viewFlipper.setDisplayedChild(0);
        }
    }

    /**
     * Checks run in a fixed order: an empty email focuses the email field, then an empty password
     * focuses the password field, and only then is the email format checked. First and last names
     * may be empty.
     */
    private void doSignUp() {
        AndroidUtils.hideSoftKeyboard(getActivity(), getView());
        final String firstName = firstNameEdit.getText().toString().trim();
        final String lastName = lastNameEdit.getText().toString().trim();
        final String email = emailEdit.getText().toString().trim();
        // Trimming drops leading and trailing spaces from the password as well, so "  abc " is
        // submitted as "abc".
        final String password = passwordEdit.getText().toString().trim();

        if (TextUtils.isEmpty(email)) {
            emailEdit.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            passwordEdit.requestFocus();
            return;
        }

        if (!StringUtils.isValidEmail(email)) {
            // The error message quotes the untrimmed field text, not the trimmed value that was
            // checked.
            showSignUpError(getString(R.string.Invalid_email_address, emailEdit.getText().toString()));
            return;
        }

        if (mPresenter != null) {
            // An extra identifier read from a string resource is passed along with the form
            // values.
            String uniqueID = ApplicationDelegate.getString(R.string.x_personal_meet_room);
            mPresenter.signUp(email, firstName, lastName, password, uniqueID);
        }
    }

    private void openSSOLogin() {
        // A null URL from the delegate means the tap does nothing; the terms and policy openers
        // behave the same way.
        URL ssoLoginUrl = ApplicationDelegate.getInstance().getSSOLoginUrl();
        if (ssoLoginUrl != null) {
            UIDevice.openURL(getActivity(), ssoLoginUrl);
        }
    }

    @Override
    public void retry() {
    }

    final void openTermsOfService() {
        URL termOfServiceUrl = ApplicationDelegate.getInstance().getTermsOfServiceUrl();
        if (termOfServiceUrl != null) {
            UIDevice.openURL(getActivity(), termOfServiceUrl);
        }
    }

    final void openPrivacyPolicy() {
        URL privacyPolicyUrl = ApplicationDelegate.getInstance().getPolicyUrl();
        if (privacyPolicyUrl != null) {
            UIDevice.openURL(getActivity(), privacyPolicyUrl);
        }
    }

    /**
     * Base span that draws link text in the primary colour without an underline. Its own onClick
     * does nothing, so each use overrides it.
     */
    class LinkSpan extends ClickableSpan {

        public LinkSpan() {
            super();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // updateDrawState runs whenever the span is drawn, so this styling applies regardless
            // of the TextView's default link colour.
            ds.setColor(getResources().getColor(R.color.colorPrimary));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
        }
    }

    @Override
    public void setPasswordRules(List<PasswordRuleVo> vos) {
        // The rule list is replaced wholesale, and notifyDataSetChanged makes the list view redraw
        // the new rules.
        passwordRuleAdapter.setPasswordRuleVos(vos);
        passwordRuleAdapter.notifyDataSetChanged();
    }

    /**
     * Public entry point that asks the presenter to fetch the rules; the result arrives later
     * through setPasswordRules.
     */
    public void getPasswordRule() {
        if (mPresenter != null) {
            mPresenter.getPasswordRule();
        }
    }
}
