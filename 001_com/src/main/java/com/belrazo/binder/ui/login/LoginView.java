/*
 * Screen actions a login presenter invokes to report login outcomes to the user.
 */
package com.belrazo.binder.ui.login;

import com.belrazo.binder.ui.base.MvpView;

public interface LoginView extends MvpView {

    void showLoginError(int errorCode);

    void navigateToMain();

    void navigateToEmailVerification();

    void retry();
}
