package com.belrazo.binder.ui.login;

import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the signed-out screen: logs in with the user id and token an SSO login returns.
 */
public interface LoginParentPresenter extends MvpPresenter<LoginView, Void> {

    void login(String userId, String token);
}
