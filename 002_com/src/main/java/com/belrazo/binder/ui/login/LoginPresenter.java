package com.belrazo.binder.ui.login;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Login presenter: email and password, and the social and token logins.
 */
public interface LoginPresenter extends MvpPresenter<LoginView, Void> {

    void login(String email, String password, boolean showLoading);

    void loginWithFacebook(String token);

    void loginUserWithGoogle(String token);

    void loginWithQQ(String openId, String token, String appId);

    void loginWithWeibo(String uid, String token);

    void loginWithAccessToken(String accessToken, Interactor.Callback<String> callback);
}
