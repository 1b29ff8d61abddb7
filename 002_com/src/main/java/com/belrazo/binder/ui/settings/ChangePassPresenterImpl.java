/*
 * Connects the change-password screen to the model layer. It holds the attached view between
 * onViewCreate and onViewDestroy, sends password changes through the profile interactor singleton,
 * and fetches the server's password rules through a login interactor created on first use, turning
 * the response into rule objects for the view. Results arrive through callbacks that report to the
 * view only while it is attached.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LoginInteractor;
import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.vo.PasswordRuleVo;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ChangePassPresenterImpl implements ChangePassContract.Presenter {
    private static final String TAG = ChangePassPresenterImpl.class.getSimpleName();

    /**
     * Set by onViewCreate and cleared by onViewDestroy, so a callback that arrives after the
     * screen is gone finds it null.
     */
    private ChangePassContract.View view;
    /**
     * Created on the first getPasswordRule call, reused after that, and dropped by cleanup.
     */
    private LoginInteractor loginInteractor;

    @Override
    public void initialize(Void data) {

    }

    @Override
    public void cleanup() {
        if (loginInteractor != null) {
            loginInteractor = null;
        }
    }

    @Override
    public void onViewCreate(ChangePassContract.View view) {
        this.view = view;
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void save(String oldPass, String newPass) {
        // The callbacks below check the view for null, like the rules request.
        view.showProgress();
        // Success arrives through onCompleted, which forwards to onChangePasswordSuccess to hide
        // progress and report success; errors hide progress and pass the code and message on for
        // the view to interpret.
        MyProfileInteractor interactor = MyProfileInteractorImpl.getInstance();
        if (interactor != null) {
            interactor.changePassword(oldPass, newPass, new Interactor.Callback<Void>() {

                public void onChangePasswordSuccess(Void rsp) {
                    if (null != view) {
                        view.hideProgress();
                        view.onSuccess();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "save: errorCode={}, message={}", errorCode, message);
                    if (null != view) {
                        view.hideProgress();
                        view.showAlert(errorCode, message);
                    }
                }

                @Override
                public void onCompleted(Void response) {
                    onChangePasswordSuccess(response);
                }
            });
        }
    }

    @Override
    public void getPasswordRule() {
        // Created lazily so that a repeated rules request reuses the same interactor.
        if (loginInteractor == null) {
            loginInteractor = new LoginInteractorImpl();
        }

        loginInteractor.getPasswordRule(null, new Interactor.Callback<JsonResponseData>() {
            public void onPasswordRulesReceived(JsonResponseData rsp) {
                // A null response leaves the view's current rules unchanged.
                if (null != rsp) {
                    List<PasswordRuleVo> vos = new ArrayList<>();
                    // Each known key present in the response becomes one rule, added in the fixed
                    // order character, lowercase, uppercase, digit, special; absent keys are
                    // skipped, so a response with only "digit" and "special" yields a two-item
                    // list.
                    if (rsp.hasKey("character")) {
                        PasswordRuleVo vo = new PasswordRuleVo("character", rsp.intValueWithKey("character"));
                        vos.add(vo);
                    }

                    if (rsp.hasKey("lowercase")) {
                        PasswordRuleVo vo = new PasswordRuleVo("lowercase", rsp.intValueWithKey("lowercase"));
                        vos.add(vo);
                    }

                    if (rsp.hasKey("uppercase")) {
                        PasswordRuleVo vo = new PasswordRuleVo("uppercase", rsp.intValueWithKey("uppercase"));
                        vos.add(vo);
                    }

                    if (rsp.hasKey("digit")) {
                        PasswordRuleVo vo = new PasswordRuleVo("digit", rsp.intValueWithKey("digit"));
                        vos.add(vo);
                    }

                    if (rsp.hasKey("special")) {
                        PasswordRuleVo vo;
                        // The special rule carries the allowed character set only when the
                        // response includes it.
                        if (rsp.hasKey("special_characters")) {
                            vo = new PasswordRuleVo("special", rsp.intValueWithKey("special"), rsp.stringValueWithKey("special_characters"));
                        } else {
                            vo = new PasswordRuleVo("special", rsp.intValueWithKey("special"));
                        }
                        vos.add(vo);
                    }

                    if (null != view) {
                        view.setPasswordRules(vos);
                    }
                }
            }

            // Errors are dropped, so the view keeps whatever rules it already had.
            @Override
            public void onError(int errorCode, String message) {
            }

            @Override
            public void onCompleted(JsonResponseData response) {
                onPasswordRulesReceived(response);
            }
        });

    }

}
