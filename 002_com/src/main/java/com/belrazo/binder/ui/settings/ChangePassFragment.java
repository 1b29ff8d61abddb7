/*
 * Drives a change-password screen made of three text fields, a Done button in the action bar, and
 * a list of password rules fetched through the presenter. The fragment creates its own presenter
 * in onCreate, attaches itself as the view in onViewCreated, and then asks for the rules, which
 * arrive through setPasswordRules into the shared adapter. While the new password is typed or
 * focused, the adapter checks it against those rules, and the result toggles the Done button, the
 * field styling and the rules panel. Submitting runs local checks, then hands both passwords to
 * the presenter, whose outcome returns through onSuccess or showAlert.
 */
package com.belrazo.binder.ui.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.login.PasswordRuleAdapter;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.PasswordRuleVo;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXListView;

import java.util.List;

public class ChangePassFragment extends MvpFragment<ChangePassContract.Presenter> 
    implements TextWatcher, View.OnClickListener,
                    View.OnFocusChangeListener, SimpleBarConfigurationFactory, ChangePassContract.View {
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText newPasswordConfirmEdit;

    /**
     * Holds the dialog most recently built by showMessageDialog; each call replaces it.
     */
    private AlertDialogFragment alertDialog;
    private LinearLayout passwordRulesLayout;
    private MXListView passwordRulesList;
    /**
     * Shared by setPasswordRules, which loads the rules into it, and by the text and focus
     * callbacks, which ask it whether the current new password satisfies them.
     */
    private PasswordRuleAdapter passwordRuleAdapter;
    /**
     * Captured when the bar configuration is applied and null until then, so the text watcher
     * checks it before toggling Done.
     */
    private ActionBarView actionBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPresenter = new ChangePassPresenterImpl();
        // The presenter's initialization data type is Void, so null is the only argument it takes.
        mPresenter.initialize(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView=inflater.inflate(R.layout.fragment_change_pass, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        oldPasswordEdit = (EditText) view.findViewById(R.id.et_old_pwd);
        newPasswordEdit = (EditText) view.findViewById(R.id.et_new_pwd);
        // Starts the new-password field with the neutral background; the text and focus callbacks
        // later swap in the right or error drawable.
        newPasswordEdit.setBackgroundResource(R.drawable.edittext_password_rule_normal);
        newPasswordConfirmEdit = (EditText) view.findViewById(R.id.et_new_pwd_confirm);
        passwordRulesLayout = (LinearLayout) view.findViewById(R.id.password_rules_layout);
        // The rules panel stays hidden until a typed or focused new password fails the rules.
        passwordRulesLayout.setVisibility(View.GONE);
        passwordRulesList = (MXListView) view.findViewById(R.id.password_rules);
        passwordRuleAdapter = new PasswordRuleAdapter(ApplicationDelegate.getContext());
        passwordRulesList.setAdapter(passwordRuleAdapter);
        // Only the new-password field is watched; the old and confirm fields are checked only on
        // submit.
        newPasswordEdit.addTextChangedListener(this);
        newPasswordEdit.setOnFocusChangeListener(this);
        // The view must be attached before the rules are requested, because the rules callback
        // delivers to the view only when it is non-null.
        mPresenter.onViewCreate(this);
        mPresenter.getPasswordRule();
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionBar = actionbar;
                actionbar.setTitle(R.string.Change_Password);
                actionbar.showDefaultBackButton(R.string.Back);
                actionbar.showRightButtonAsNormal(R.string.Done);
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left_text:
                close();
                break;
            case R.id.btn_right_text:
                submit();
                break;
            default:
                break;
        }
    }
    @Override
    public void showAlert(int errCode, String message) {
        // Code 400 shows a fixed password-mismatch dialog instead of the server message, 3000
        // closes the screen with no message, and any other code shows the server message through
        // showError.
        if(errCode == 400) {
            showMessageDialog(getString(R.string.Failed), getString(R.string.Failed_Password_Not_Match));
        }else if ( errCode == 3000 ) {
            close();
        }else {
            showError(message);
        }
    }

    @Override
    public void onSuccess() {
        close();
    }

    /**
     * In two-pane layouts only this fragment is popped; otherwise the adaptive UI hosting it is
     * torn down.
     */
    private void close() {
        if(AndroidUtils.isTwoPaneMode(getContext())){
            UIDevice.popFragment(getActivity());
        }else {
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    /**
     * Checks run in order and stop at the first failure: an empty field gets focus, then a new
     * password shorter than 6 characters, then a mismatch with the confirm field shows an error
     * dialog. For example, "abc12" with a matching confirm fails the length check and never
     * reaches the presenter.
     */
    private void submit() {
        UIDevice.hideSoftKeyboard(getActivity());
        String oldPass = oldPasswordEdit.getText().toString();
        if(TextUtils.isEmpty(oldPass)){
            oldPasswordEdit.requestFocus();
            return;
        }

        final String newPass = newPasswordEdit.getText().toString();
        if(TextUtils.isEmpty(newPass)){
            newPasswordEdit.requestFocus();
            return;
        }
        final String newPassConfirm = newPasswordConfirmEdit.getText().toString();
        if(TextUtils.isEmpty(newPassConfirm)){
            newPasswordConfirmEdit.requestFocus();
            return;
        }

        // Validate the new password
        if(newPass.length() < 6){
            showMessageDialog(getString(R.string.Error), getString(R.string.Err_Password_Min));
            return;
        }

        if(!TextUtils.equals(newPass, newPassConfirm)) {
            showMessageDialog(getString(R.string.Error), getString(R.string.Err_Password_Not_Match));
            return;
        }
        if (mPresenter != null) {
            mPresenter.save(oldPass, newPass);
        }
    }

    /**
     * Builds a one-button dialog with this fragment as the button listener and an empty extras
     * bundle, shown under the tag "alert_dlg".
     */
    private void showMessageDialog(String title, String msg) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(msg);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.OK, this);
        Bundle bundle = new Bundle();
        builder.setExtras(bundle);
        alertDialog = builder.create();
        super.showDialog(alertDialog, "alert_dlg");
    }

    @Override
    public void setPasswordRules(List<PasswordRuleVo> passwordRuleVos) {
        // The adapter gets the new list first and is then told to redraw, so the list shows the
        // rules from the latest response.
        passwordRuleAdapter.setPasswordRuleVos(passwordRuleVos);
        passwordRuleAdapter.notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Re-evaluates the rules on every edit: when updatePassword reports a pass, Done is enabled,
     * the focused field gets the right color and background, and the rules panel hides; otherwise
     * Done is disabled, the focused field gets the error style, and the panel is shown.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (null == passwordRuleAdapter) {
            return;
        }

        if (passwordRuleAdapter.updatePassword(charSequence.toString())) {
            if (actionBar != null) {
                actionBar.setRightButtonTextEnable(true);
            }

            // Color and background change only while the field has focus; without focus only the
            // Done button and the panel follow the result.
            if (newPasswordEdit.hasFocus()) {
                newPasswordEdit.setTextColor(ApplicationDelegate.getColor(R.color.password_rule_right));
                newPasswordEdit.setBackgroundResource(R.drawable.edittext_password_rule_right);
            }

            if (passwordRulesLayout != null) {
                passwordRulesLayout.setVisibility(View.GONE);
            }
        } else {
            if (actionBar != null) {
                actionBar.setRightButtonTextEnable(false);
            }

            if (newPasswordEdit.hasFocus()) {
                newPasswordEdit.setTextColor(ApplicationDelegate.getColor(R.color.gray_dark));
                newPasswordEdit.setBackgroundResource(R.drawable.edittext_password_rule_error);
            }

            if (passwordRulesLayout != null && passwordRulesLayout.getVisibility() != View.VISIBLE) {
                passwordRulesLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * When the new-password field gains focus, its current text is checked again so its background
     * and the rules panel match it; unlike onTextChanged this leaves the Done button and the text
     * color alone, and losing focus changes nothing.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && null != passwordRuleAdapter) {
            String str = ((EditText) v).getText().toString();
            if (passwordRuleAdapter.updatePassword(str)) {

                v.setBackgroundResource(R.drawable.edittext_password_rule_right);
                if (passwordRulesLayout != null) {
                    passwordRulesLayout.setVisibility(View.GONE);
                }
            } else {
                v.setBackgroundResource(R.drawable.edittext_password_rule_error);
                if (passwordRulesLayout != null) {
                    passwordRulesLayout.setVisibility(View.VISIBLE);
                }
            }


        }
    }
}
