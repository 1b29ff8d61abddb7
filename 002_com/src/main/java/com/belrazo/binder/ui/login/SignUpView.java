/*
 * Sign-up screen contract: the login view plus a text error, new-user navigation and password
 * rules.
 */
package com.belrazo.binder.ui.login;

import com.belrazo.binder.ui.vo.PasswordRuleVo;

import java.util.List;

public interface SignUpView extends LoginView {

    void showSignUpError(String errorMsg);

    void navigateToMain(boolean isNewUser);

    void setPasswordRules(List<PasswordRuleVo> rules);
}
