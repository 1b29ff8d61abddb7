package com.belrazo.binder.ui.login;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LoginInteractor;
import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.util.Log;

/**
 * Presenter of the signed-out screen. It holds a LoginInteractor between initialize() and
 * cleanup(), as LoginPresenterImpl does.
 */
public class LoginParentPresenterImpl extends MvpPresenterBase<LoginView, Void> implements LoginParentPresenter {
    private static final String logTag = LoginParentPresenterImpl.class.getSimpleName();

    private LoginInteractor interactor;

    @Override
    public void initialize(Void data) {
        interactor = new LoginInteractorImpl();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        interactor = null;
    }

    @Override
    public void login(String userId, String token) {
        if (mView != null) {
            mView.showProgress();
        }
        if (interactor != null) {
            interactor.loginWithUserId(userId, token, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(logTag, "onCompleted()");
                    if (mView != null) {
                        mView.hideProgress();
                        mView.navigateToMain();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(logTag, "onError(), errorCode={}, message={}", errorCode, message);
                    if (mView != null) {
                        mView.hideProgress();
                        mView.showLoginError(errorCode);
                    }
                }
            });
        }
    }
}
