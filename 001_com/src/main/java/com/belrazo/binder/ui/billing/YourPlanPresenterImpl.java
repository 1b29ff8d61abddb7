/*
 * Loads the plan package as soon as a view attaches and hands the result to it. On success the
 * view first receives the raw package JSON. It then gets the organization type, first for the plan
 * detail and then for the current plan selection. Errors are only logged and leave the view
 * unchanged.
 */
package com.belrazo.binder.ui.billing;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import org.json.JSONObject;

public class YourPlanPresenterImpl implements YourPlanPresenter {

    private static final String logTag = YourPlanPresenterImpl.class.getSimpleName();

    private YourPlanView view;

    @Override
    public void initialize(Void aVoid) {
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void onViewCreate(YourPlanView view) {
        this.view = view;
        MyProfileInteractorImpl.getInstance().fetchPlanPackage(new Interactor.Callback<JSONObject>() {
            public void onSuccess(JSONObject result) {
                Log.i(logTag, "fetchPlanPackage(), response={}", result);

                // onViewDestroy may have detached the view before the request returns, in which
                // case the result is dropped.
                if (YourPlanPresenterImpl.this.view != null) {
                    YourPlanPresenterImpl.this.view.setPackInfo(result);
                    YourPlanPresenterImpl.this.view.showPlanDetail(MyProfileInteractorImpl.getInstance().getOrgType());
                    YourPlanPresenterImpl.this.view.setCurrentPlan(MyProfileInteractorImpl.getInstance().getOrgType());
                }
            }
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "fetchPlanPackage(), errorCode={}, message={}", errorCode, errorMessage);
            }

            @Override
            public void onCompleted(JSONObject result) {
                // Completion is handled exactly like success.
                onSuccess(result);
            }
        });
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }
}
