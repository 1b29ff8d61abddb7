/*
 * Callbacks the splash presenter uses to report initialization results.
 */
package com.belrazo.binder.ui.splash;

import com.belrazo.binder.ui.base.MvpView;

public interface SplashView extends MvpView {
    void onFinish();
    void onAppInitialized(boolean isLoggedIn);
}
