package com.belrazo.binder.ui.provider;

import android.support.v4.app.Fragment;

import com.belrazo.binder.ui.base.UIDelegate;
import com.belrazo.binder.ui.login.LoginPresenter;

/**
 * A partner's login (social sign-in) on the login and sign-up screens, and its logout.
 */
public interface LoginServiceProvider extends UIDelegate<LoginPresenter, Fragment> {

    void onLogout();
}
