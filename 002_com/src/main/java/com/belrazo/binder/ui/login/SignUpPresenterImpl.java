/*
 * Presenter for the login and sign-up screen. Each login path (email, Facebook, Google, QQ, Weibo,
 * access token) shows progress on the attached view and passes the credentials to the interactor.
 * Its callback then hides progress and either navigates to the main screen or shows the error
 * code. The interactor exists only after initialize and the view only after onViewCreate, and
 * cleanup clears both. Sign-up also sends the device time zone and may create a personal room.
 * getPasswordRule turns the server's rule response into a list for the view. Every view call is
 * null-checked, so a callback that arrives after cleanup leaves the view alone.
 */
package com.belrazo.binder.ui.login;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LoginInteractor;
import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.binder.ui.vo.PasswordRuleVo;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class SignUpPresenterImpl implements SignUpPresenter {

    private final static String TAG
            = SignUpPresenterImpl.class.getSimpleName();

    /**
     * Set by onViewCreate and cleared by cleanup; every callback checks it for null before use.
     */
    private SignUpView view;
    /**
     * Built in initialize through createInteractor and dropped by cleanup; while it is null, no
     * request is sent.
     */
    private LoginInteractor interactor;

    @Override
    public void login(String loginName, String password, boolean isRemember) {
        Log.d(TAG, "login()");
        if (view != null) {
            view.showProgress();
        }
        if (interactor != null) {
            interactor.loginWithEmail(loginName, password, new Interactor.Callback<Void>() {


                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "onCompleted()");
                    if (view != null) {
                        view.hideProgress();
                        view.navigateToMain();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.i(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        view.hideProgress();
                        view.showLoginError(errorCode);
                    }
                }
            });
        }
    }

    @Override
    public void loginWithFacebook(String accessToken) {
        Log.i(TAG, "loginWithFacebook()");
        if (view != null) {
            view.showProgress();
        }
        if (interactor != null) {
            interactor.loginWithFacebookToken(accessToken, new Interactor.Callback<Void>() {

                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "onCompleted()");
                    if (view != null) {
                        view.hideProgress();
                        view.navigateToMain();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.i(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        view.hideProgress();
                        view.showLoginError(errorCode);
                    }
                }
            });
        }
    }

    @Override
    public void loginUserWithGoogle(String accessToken) {
        Log.i(TAG, "loginUserWithGoogle() begin");
        if (view != null) {
            view.showProgress();
        }
        if (interactor != null) {
            interactor.loginWithGoogleToken(accessToken, new Interactor.Callback<Void>() {

                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "onCompleted()");
                    if (view != null) {
                        view.hideProgress();
                        view.navigateToMain();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        view.hideProgress();
                        view.showLoginError(errorCode);
                    }
                }
            });
        }
        Log.i(TAG, "loginUserWithGoogle() end");
    }

    @Override
    public void loginWithQQ(String openId, String accessToken, String expiresIn) {
        if (view != null) {
            view.showProgress();
        }
        if (interactor != null) {
            interactor.loginWithQQ(openId, accessToken, expiresIn, new Interactor.Callback<Void>() {

                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "onCompleted()");
                    if (view != null) {
                        view.hideProgress();
                        view.navigateToMain();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        view.hideProgress();
                        view.showLoginError(errorCode);
                    }
                }
            });
        }
    }

    @Override
    public void loginWithWeibo(String userId, String accessToken) {
        if (view != null) {
            view.showProgress();
        }
        if (interactor != null) {
            interactor.loginWithWeibo(userId, accessToken, new Interactor.Callback<Void>() {

                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "onCompleted()");
                    if (view != null) {
                        view.hideProgress();
                        view.navigateToMain();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        view.hideProgress();
                        view.showLoginError(errorCode);
                    }
                }
            });
        }
    }

    /**
     * Besides updating the view, this reports to the caller's optional callback: on success it
     * gets back the same access token it passed in, and on failure it gets the error code and
     * message.
     */
    @Override
    public void loginWithAccessToken(String accessToken, Interactor.Callback<String> callback) {
        if (view != null) {
            view.showProgress();
        }
        if (interactor != null) {
            interactor.loginWithAccessToken(accessToken, new Interactor.Callback<Void>() {

                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "onCompleted()");
                    // The caller's callback runs before the view hides progress and navigates, so
                    // the caller sees the outcome first.
                    if (callback != null) {
                        callback.onCompleted(accessToken);
                    }

                    if (view != null) {
                        view.hideProgress();
                        view.navigateToMain();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                    if (view != null) {
                        view.hideProgress();
                        view.showLoginError(errorCode);
                    }
                }
            });
        }
    }

    /**
     * Unlike the login paths, progress is shown only once an interactor exists. Errors reach the
     * view as the server's message text, not as a code.
     */
    @Override
    public void signUp(String email, final String first_name, final String last_name, String password, final String topic) {
        Log.d(TAG, "signUp()");
        if (interactor != null) {
            if (view != null) {
                view.showProgress();
            }
            // Stays null when no default time zone is returned; otherwise it holds the zone ID,
            // such as "Europe/Paris", which goes to register with the account details.
            String timezone = null;
            TimeZone tz = TimeZone.getDefault();
            if (tz != null) {
                timezone = tz.getID();
            }
            interactor.register(email, first_name, last_name, password, timezone, new Interactor.Callback<Void>() {

                @Override
                public void onCompleted(Void result) {
                    // A personal room is created only when a topic is given and the now-current
                    // user has a non-empty name. The topic is a format pattern filled with that
                    // name: topic "Room of %s" with name "Admin" gives "Room of Admin".
                    if (!TextUtils.isEmpty(topic) && MyProfileInteractorImpl.getInstance().getCurrentUser() != null
                            && !StringUtils.isEmpty(MyProfileInteractorImpl.getInstance().getCurrentUser().getName())) {
                        MyProfileInteractorImpl.getInstance().createPersonalRoom(null,
                                String.format(topic, MyProfileInteractorImpl.getInstance().getCurrentUser().getName()));
                    }
                    if (view != null) {
                        view.hideProgress();
                        // Passes true to mark a newly registered user; the login paths use the
                        // no-argument overload.
                        view.navigateToMain(true);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        view.hideProgress();
                        view.showSignUpError(errorMsg);
                    }
                }
            });
        }
    }

    /**
     * Package-private factory used by initialize; a subclass in the same package can override it
     * to supply another interactor.
     */
    LoginInteractor createInteractor() {
        return new LoginInteractorImpl();
    }

    @Override
    public void initialize(Void arguments) {
        // Must run before any request method, because each of them skips its request while the
        // interactor is null.
        interactor = createInteractor();
    }

    /**
     * The cast requires a SignUpView; any other LoginView throws ClassCastException here.
     */
    @Override
    public void onViewCreate(LoginView view) {
        this.view = (SignUpView) view;
    }

    /**
     * Leaves the view attached; only cleanup clears it.
     */
    @Override
    public void onViewDestroy() {
    }

    /**
     * Clears both references, so pending callbacks skip the view and later requests send nothing
     * until initialize runs again.
     */
    @Override
    public void cleanup() {
        view = null;
        if (interactor != null) {
            interactor = null;
        }
    }

    /**
     * Requests the rules with a null first argument and shows no progress. On error the view's
     * rules stay as they were.
     */
    @Override
    public void getPasswordRule() {
        if(interactor != null) {
            interactor.getPasswordRule(null, new Interactor.Callback<JsonResponseData>() {
                @Override
                public void onCompleted(JsonResponseData result) {
                    if(result != null) {
                        // Rules are added in the fixed order character, lowercase, uppercase,
                        // digit, special. Each is added only if its key is present and carries its
                        // integer value: a response with only digit=1 and special=2 gives two
                        // entries, digit then special.
                        List<PasswordRuleVo> rules = new ArrayList<>();
                        if (result.hasKey("character")) {
                            PasswordRuleVo rule = new PasswordRuleVo("character", result.intValueWithKey("character"));
                            rules.add(rule);
                        }
                        if (result.hasKey("lowercase")) {
                            PasswordRuleVo rule = new PasswordRuleVo("lowercase", result.intValueWithKey("lowercase"));
                            rules.add(rule);
                        }
                        if (result.hasKey("uppercase")) {
                            PasswordRuleVo rule = new PasswordRuleVo("uppercase", result.intValueWithKey("uppercase"));
                            rules.add(rule);
                        }
                        if (result.hasKey("digit")) {
                            PasswordRuleVo rule = new PasswordRuleVo("digit", result.intValueWithKey("digit"));
                            rules.add(rule);
                        }
                        // The special rule also carries the allowed-character string when
                        // special_characters is present; otherwise the two-argument constructor is
                        // used.
                        if (result.hasKey("special")) {
                            PasswordRuleVo rule;
                            if(result.hasKey("special_characters")) {
                                rule = new PasswordRuleVo("special", result.intValueWithKey("special"), result.stringValueWithKey("special_characters"));
                            } else {
                                rule = new PasswordRuleVo("special", result.intValueWithKey("special"));
                            }
                            rules.add(rule);
                        }
                        // An empty list is still sent when no key matches; a null result sends
                        // nothing at all.
                        if(view != null) {
                            view.setPasswordRules(rules);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        }
    }
}
