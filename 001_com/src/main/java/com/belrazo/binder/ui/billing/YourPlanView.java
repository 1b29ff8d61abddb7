package com.belrazo.binder.ui.billing;

import com.belrazo.binder.ui.base.MvpView;
import org.json.JSONObject;

/**
 * View of the your plan screen: what its presenter asks of it.
 */
public interface YourPlanView extends MvpView {

    void setPackInfo(JSONObject packInfo);

    void showPlanDetail(String orgType);

    void setCurrentPlan(String orgType);
}
