/*
 * Adds sign-up and password-rule requests to the login presenter contract.
 */
package com.belrazo.binder.ui.login;

public interface SignUpPresenter extends LoginPresenter{
    void signUp(String firstName,String lastName,String email,String company,String password);

    void getPasswordRule();
}
