/*
 * Presenter base that holds the attached view from onViewCreate until onViewDestroy or cleanup.
 * Each helper checks the view for null first, so calls made after the view is gone do nothing. It
 * also builds interactor callbacks that log the result, can hide progress, and show the error
 * message on failure.
 */
package com.belrazo.binder.ui.base;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.util.Log;

public abstract class MvpPresenterBase<T extends MvpView, V> implements MvpPresenter<T, V> {

    /**
     * Null before onViewCreate and after onViewDestroy or cleanup; every helper below checks it
     * before use.
     */
    public T mView;

    @Override
    public void onViewCreate(T view) {
        mView = view;
    }

    @Override
    public void onViewDestroy() {
        mView = null;
    }

    @Override
    public void cleanup() {
        mView = null;
    }

    protected void showProgress() {
        if (mView != null) {
            mView.showProgress();
        }
    }

    public void hideProgress() {
        if (mView != null) {
            mView.hideProgress();
        }
    }

    public void showError(String message) {
        if (mView != null) {
            mView.showError(message);
        }
    }

    protected void showError(int resId) {
        if (mView != null) {
            // The resource id is turned into text through ApplicationDelegate, and only when a
            // view is attached.
            mView.showError(ApplicationDelegate.getString(resId));
        }
    }

    protected <M> Interactor.Callback<M> getCallbackWithHideProgressOnly(final Class<M> clazz, final String tag) {
        // Defaults to hiding progress on both completion and error.
        return getCallbackWithHideProgressOnly(clazz, tag, true);
    }

    /**
     * The callback logs under the given tag. On error it hides progress when asked to, then shows
     * the message, which does nothing if the view has already been detached.
     */
    protected <M> Interactor.Callback<M> getCallbackWithHideProgressOnly(final Class<M> clazz, final String tag, final boolean hideProgress) {
        Interactor.Callback<M> callback = new Interactor.Callback<M>() {

            @Override
            public void onCompleted(M response) {
                Log.i(tag, "onCompleted called with: response = {}", response);
                if (hideProgress) {
                    MvpPresenterBase.this.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(tag, "onError called with: errorCode = {}, message = {}", errorCode, message);
                if (hideProgress) {
                    MvpPresenterBase.this.hideProgress();
                }
                MvpPresenterBase.this.showError(message);
            }
        };

        return callback;
    }

}
