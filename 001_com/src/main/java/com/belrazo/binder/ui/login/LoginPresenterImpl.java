/*
 * Drives the login screen: each login method shows progress on the view, hands the credentials to
 * a login interactor, and in the interactor's callback hides progress and then either opens the
 * main screen or reports the error code. The interactor exists only between initialize and
 * cleanup. Outside that window a login call touches only the view. The view is the inherited
 * mView, and every call on it is null-checked, because a callback may come back when no view is
 * attached. loginWithAccessToken also passes the outcome on to a callback supplied by the caller.
 */
package com.belrazo.binder.ui.login;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LoginInteractor;
import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.util.Log;

public class LoginPresenterImpl extends MvpPresenterBase<LoginView, Void> implements LoginPresenter {
    private static final String logTag = LoginPresenterImpl.class.getSimpleName();

    /**
     * Null until initialize runs and again after cleanup; every login method checks it and skips
     * the request while it is null.
     */
    private LoginInteractor interactor;

    /**
     * Package-private factory called by initialize; a subclass in the same package can override it
     * to supply a different LoginInteractor.
     */
    LoginInteractor createInteractor() {
        return new LoginInteractorImpl();
    }

    @Override
    public void initialize(Void data) {
        interactor = createInteractor();
    }

    @Override
    public void cleanup() {
        // The base cleanup runs before the interactor reference is dropped; from then on, login
        // calls only update the view and send no request.
        super.cleanup();
        interactor = null;
    }

    @Override
    public void login(String email, String password, boolean showLoading) {
        // When showLoading is false the indicator is left as it is, but both callbacks still call
        // hideProgress.
        if (mView != null && showLoading) {
            mView.showProgress();
        }
        if (interactor != null) {
            interactor.loginWithEmail(email, password, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(logTag, "onCompleted()");
                    if (mView != null) {
                        // Progress is hidden before navigating, so the indicator is not left
                        // showing over the next screen.
                        mView.hideProgress();
                        mView.navigateToMain();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(logTag, "onError(), errorCode={}, message={}", errorCode, message);
                    // Code 3000 is the only code handled specially: the view is asked to retry
                    // instead of showing an error. Any other code, say 7, goes to
                    // showLoginError(7).
                    if (errorCode == 3000) {
                        if (mView != null) {
                            mView.hideProgress();
                            mView.retry();
                        }
                    } else if (mView != null) {
                        mView.hideProgress();
                        mView.showLoginError(errorCode);
                    }
                }
            });
        }
    }

    @Override
    public void loginWithFacebook(String token) {
        if (mView != null) {
            mView.showProgress();
        }
        if (interactor != null) {
            interactor.loginWithFacebookToken(token, new Interactor.Callback<Void>() {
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

    @Override
    public void loginUserWithGoogle(String token) {
        if (mView != null) {
            mView.showProgress();
        }
        if (interactor != null) {
            interactor.loginWithGoogleToken(token, new Interactor.Callback<Void>() {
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

    @Override
    public void loginWithQQ(String openId, String token, String appId) {
        if (mView != null) {
            mView.showProgress();
        }
        if (interactor != null) {
            interactor.loginWithQQ(openId, token, appId, new Interactor.Callback<Void>() {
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

    @Override
    public void loginWithWeibo(String uid, String token) {
        if (mView != null) {
            mView.showProgress();
        }
        if (interactor != null) {
            interactor.loginWithWeibo(uid, token, new Interactor.Callback<Void>() {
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

    @Override
    public void loginWithAccessToken(String accessToken, Interactor.Callback<String> callback) {
        if (mView != null) {
            mView.showProgress();
        }
        if (interactor != null) {
            interactor.loginWithAccessToken(accessToken, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(logTag, "onCompleted()");
                    // callback may be null; then only the view is updated.
                    if (callback != null) {
                        callback.onCompleted(accessToken);
                    }
                    if (mView != null) {
                        mView.hideProgress();
                        mView.navigateToMain();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(logTag, "onError(), errorCode={}, message={}", errorCode, message);
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                    if (mView != null) {
                        mView.hideProgress();
                        mView.showLoginError(errorCode);
                    }
                }
            });
        }
    }
}
