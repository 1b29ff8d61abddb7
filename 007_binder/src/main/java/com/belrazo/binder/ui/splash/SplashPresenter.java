/*
 * Ties the splash view to a presenter initialized with the Application.
 */
package com.belrazo.binder.ui.splash;

import android.app.Application;

import com.belrazo.binder.ui.base.MvpPresenter;

public interface SplashPresenter extends MvpPresenter<SplashView, Application> {

}
