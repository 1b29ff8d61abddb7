package com.belrazo.binder.ui.base;

/**
 * The view side of a screen: what its presenter may ask of it while a request runs.
 */
public interface MvpView {

    void showProgress();

    void hideProgress();

    void showError(String message);
}
