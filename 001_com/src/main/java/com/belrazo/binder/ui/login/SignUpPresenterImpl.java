/*
 * Presents the sign-up screen, offering the same login paths as the login presenter plus account
 * registration. It keeps its own view and interactor fields: initialize creates the interactor,
 * onViewCreate stores the view, and cleanup clears both, so a callback that arrives later updates
 * nothing. Each method shows progress, calls the interactor, and in the callback hides progress
 * before navigating or reporting the error. Registration sends the device's default time zone ID
 * along with the user's details, and its errors are shown as message text rather than as a code.
 */
package com.belrazo.binder.ui.login;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LoginInteractor;
import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.util.Log;

import java.util.TimeZone;

public class SignUpPresenterImpl implements SignUpPresenter {
    private static final String logTag = SignUpPresenterImpl.class.getSimpleName();

    /**
     * Set by onViewCreate and cleared by cleanup; every use is null-checked, because callbacks may
     * arrive when no view is attached.
     */
    private SignUpView view;
    /**
     * Null until initialize runs and again after cleanup; requests are skipped while it is null.
     */
    private LoginInteractor interactor;

    @Override
    public void login(String email, String password, boolean showLoading) {
        Log.d(logTag, "login()");

        if (view != null) {
            view.showProgress();
        }
        if (interactor != null) {
            // Every error here goes straight to showLoginError; unlike in the login presenter,
            // code 3000 does not lead to a retry.
            interactor.loginWithEmail(email, password, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(logTag, "onCompleted()");
                    if (view != null) {
                        view.hideProgress();
                        view.navigateToMain();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(logTag, "onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                        view.showLoginError(errorCode);
                    }
                }
            });
        }
    }

    @Override
    public void loginWithFacebook(String token) {
        Log.i(logTag, "loginWithFacebook()");

        if (view != null) {
            view.showProgress();
        }
        if (interactor != null) {
            interactor.loginWithFacebookToken(token, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(logTag, "onCompleted()");
                    if (view != null) {
                        view.hideProgress();
                        view.navigateToMain();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(logTag, "onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                        view.showLoginError(errorCode);
                    }
                }
            });
        }
    }

    @Override
    public void loginUserWithGoogle(String token) {
        // The end line is logged once the request has been handed to the interactor. Whether the
        // callback's own log line comes before or after it depends on when the interactor calls
        // back.
        Log.i(logTag, "loginUserWithGoogle() begin");
        if (view != null) {
            view.showProgress();
        }
        if (interactor != null) {
            interactor.loginWithGoogleToken(token, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(logTag, "onCompleted()");
                    if (view != null) {
                        view.hideProgress();
                        view.navigateToMain();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(logTag, "onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                        view.showLoginError(errorCode);
                    }
                }
            });
        }
        Log.i(logTag, "loginUserWithGoogle() end");
    }

    @Override
    public void loginWithQQ(String openId, String token, String appId) {
        if (view != null) {
            view.showProgress();
        }
        if (interactor != null) {
            // The QQ values are passed through unchanged, as in the login presenter.
            interactor.loginWithQQ(openId, token, appId, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(logTag, "onCompleted()");
                    if (view != null) {
                        view.hideProgress();
                        view.navigateToMain();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(logTag, "onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                        view.showLoginError(errorCode);
                    }
                }
            });
        }
    }

    @Override
    public void loginWithWeibo(String uid, String token) {
        if (view != null) {
            view.showProgress();
        }
        if (interactor != null) {
            interactor.loginWithWeibo(uid, token, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(logTag, "onCompleted()");
                    if (view != null) {
                        view.hideProgress();
                        view.navigateToMain();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(logTag, "onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                        view.showLoginError(errorCode);
                    }
                }
            });
        }
    }

    @Override
    public void loginWithAccessToken(String accessToken, Interactor.Callback<String> callback) {
        if (view != null) {
            view.showProgress();
        }
        if (interactor != null) {
            // The caller's callback is told first, with the access token on success or with the
            // code and message on failure, and then the view is updated if one is attached.
            interactor.loginWithAccessToken(accessToken, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(logTag, "onCompleted()");
                    if (callback != null) {
                        callback.onCompleted(accessToken);
                    }
                    if (view != null) {
                        view.hideProgress();
                        view.navigateToMain();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(logTag, "onError(), errorCode={}, message={}", errorCode, message);
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                    if (view != null) {
                        view.hideProgress();
                        view.showLoginError(errorCode);
                    }
                }
            });
        }
    }

    @Override
    public void signUp(String email, String firstName, String lastName, String password) {
        Log.d(logTag, "signUp()");

        // Unlike in the login methods, progress is shown only when an interactor exists, so a
        // sign-up attempted before initialize leaves the view untouched.
        if (interactor != null) {
            if (view != null) {
                view.showProgress();
            }

            // Fetch timezone ID
            String timezone = null;
            // The default zone's ID, a string such as Europe/Paris, is read at call time. If
            // getDefault returns null, timezone stays null and register receives null.
            TimeZone localTimeZone = TimeZone.getDefault();
            if (localTimeZone != null) {
                timezone = localTimeZone.getID();
            }
            // All five values go to register unchanged; nothing here checks for empty names or
            // passwords.
            interactor.register(email, firstName, lastName, password, timezone, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.hideProgress();
                        // Registration uses the boolean navigateToMain overload with true, whereas
                        // every login path here calls the no-argument form.
                        view.navigateToMain(true);
                    }
                }
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(logTag, "onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                        // Sign-up failures show the message text, while login failures pass only
                        // the numeric code.
                        view.showSignUpError(message);
                    }
                }
            });
        }
    }

    /**
     * Package-private factory called by initialize; a subclass in the same package can override it
     * to supply another LoginInteractor.
     */
    LoginInteractor createInteractor() {
        return new LoginInteractorImpl();
    }

    @Override
    public void initialize(Void data) {
        interactor = createInteractor();
    }

    @Override
    public void onViewCreate(LoginView view) {
        // The view passed in must be a SignUpView, or the cast throws ClassCastException. It
        // replaces any view stored earlier.
        this.view = (SignUpView) view;
    }

    @Override
    public void onViewDestroy() {

    }

    @Override
    public void cleanup() {
        // Once the view is cleared, any callback still outstanding finds null and makes no view
        // calls. Once the interactor is cleared, later requests send nothing.
        view = null;
        if (interactor != null) {
            interactor = null;
        }
    }
}
