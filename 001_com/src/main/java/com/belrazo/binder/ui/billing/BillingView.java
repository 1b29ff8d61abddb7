package com.belrazo.binder.ui.billing;

import com.belrazo.binder.ui.base.MvpView;

import org.json.JSONObject;

/**
 * View of the billing screen: what {@link BillingPresenter} asks of it.
 */
public interface BillingView extends MvpView {

    void setPackInfo(JSONObject packInfo);

    void showBusinessFreeOption(boolean show);

    void showPlanDetail(String planCode);

    void setCurrentPlan(String planCode);

    void hideCreateButton();

    void setUpgrade();

    void setMoreInfo();

    void onSendBusinessProInfoSuccess();

    void onSendBusinessProInfoFailed();

    void isEmailVerified(boolean verified);
}
