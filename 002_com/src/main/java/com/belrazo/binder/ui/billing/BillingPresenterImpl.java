/*
 * Drives a billing screen: it fetches the plan package through the profile interactor singleton,
 * hands the response and the user's current plan code to the attached view, and maps a selected
 * plan to an upgrade prompt or a more-info prompt. initialize registers this object as a profile
 * callback and cleanup unregisters it, while onViewCreate attaches the view and starts the first
 * load and onViewDestroy detaches it. Every asynchronous result checks the view for null, since it
 * may arrive after the view is gone. Of the profile callbacks, only onUserOrgUpdated does
 * anything: it reloads the package.
 */
package com.belrazo.binder.ui.billing;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class BillingPresenterImpl implements MyProfileInteractor.OnMyProfileCallback, BillingPresenter {

    private static final String TAG = BillingPresenterImpl.class.getSimpleName();
    /**
     * Set by initialize and cleared by cleanup, so cleanup must follow initialize or it throws on
     * a null field.
     */
    private MyProfileInteractor profileInteractor;

    /**
     * Null before onViewCreate and after onViewDestroy.
     */
    private BillingView view;

    @Override
    public void initialize(Void aVoid) {
        profileInteractor = MyProfileInteractorImpl.getInstance();
        profileInteractor.addMyProfileCallback(this);
    }

    @Override
    public void cleanup() {
        profileInteractor.removeMyProfileCallback(this);
        profileInteractor = null;
    }

    @Override
    public void onViewCreate(BillingView o) {
        view = o;
        // The view must be assigned first, because loadPlanPackage calls showProgress on it
        // without a null check.
        loadPlanPackage();
    }

    private void loadPlanPackage() {
        view.showProgress();
        MyProfileInteractorImpl.getInstance()
                .fetchPlanPackage(new Interactor.Callback<JSONObject>() {
                    @Override
                    public void onCompleted(JSONObject jsonObject) {
                        Log.i(TAG, "fetchPlanPackage(), response={}", jsonObject);
                        if (view != null) {
                            view.hideProgress();
                            view.setPackInfo(jsonObject);
                            // The current plan is taken from the interactor's org type, not from
                            // the fetched JSON.
                            String planCode = MyProfileInteractorImpl.getInstance().getOrgType();
                            // The free-business option shows only when that is the current plan;
                            // any other code, or null, hides it.
                            if ("belrazo-business-free".equals(planCode)) {
                                view.showBusinessFreeOption(true);
                            } else {
                                view.showBusinessFreeOption(false);
                            }
                            view.showPlanDetail(planCode);
                            view.setCurrentPlan(planCode);
                            view.hideCreateButton();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "fetchPlanPackage(), errorCode={}, message={}", errorCode, errorMsg);
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    @Override
    public void onPlanChanged(String code) {

        Log.i(TAG, "onPlanChanged(), selected plan code: {}", code);

        String currentPlanCode = MyProfileInteractorImpl.getInstance().getOrgType();
        Log.i(TAG, "createOrg(), current user plan code: {}", currentPlanCode);

        String orgId = MyProfileInteractorImpl.getInstance().getOrgId();


        // Business-free needs an upgrade prompt only when the org id is null or empty.
        // Business-pro-monthly asks for more info when the current plan is business-single, or
        // when an org owner is on business-free. Every other case does nothing, such as
        // pro-monthly chosen by a non-owner on business-free.
        if ("belrazo-business-free".equals(code)
                && StringUtils.isEmpty(orgId)) {
            //a free business plan without an org needs an upgrade first

            if (view != null) {
                view.setUpgrade();
            }
        } else if ("belrazo-business-pro-monthly".equals(code)
                && ("belrazo-business-single".equals(currentPlanCode) ||
                ((MyProfileInteractorImpl.getInstance().isOrgOwner()
                && "belrazo-business-free".equals(currentPlanCode))))){
            if (view != null) {
                view.setMoreInfo();
            }
        }

    }

    @Override
    public void sendMoreInfo() {
        // The outcome reaches the view only through its success or failure hook, and it is dropped
        // if the view has been detached.
        MyProfileInteractorImpl.getInstance().sendBusinessProInfo(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {

                Log.i(TAG, "sendBusinessProInfo(), success");
                if (view != null) {
                    view.onSendBusinessProInfoSuccess();
                }

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.i(TAG, "sendBusinessProInfo(), errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.onSendBusinessProInfoFailed();
                }
            }
        });
    }

    @Override
    public void isEmailVerified() {
        if (view != null){
            // The flag is read when this is called and passed straight to the view.
            view.isEmailVerified(MyProfileInteractorImpl.getInstance().getCurrentUser().isEmailVerified());
        }
    }

    /**
     * These callbacks are left empty because the screen does not react to those profile events.
     */
    @Override
    public void onProfileUpdated() {

    }

    @Override
    public void onEmailVerified() {

    }

    @Override
    public void onUserOrgUpdated() {
        // The shown plan comes from the org type, so an org change reloads the package and
        // refreshes the plan display.
        loadPlanPackage();
    }

    public void onTagUpdated(MxTag mxTag) {

    }

    @Override
    public void onMeetRoomUpdated(BinderObject binderObject) {

    }

    @Override
    public void onUserUpgrading() {

    }

    @Override
    public void onUserUpgradeCompleted() {

    }

    @Override
    public void onOrgUpToDate() {

    }

    @Override
    public void onUserLoading() {
    }

    @Override
    public void onUserLoadCompleted() {
    }
}
