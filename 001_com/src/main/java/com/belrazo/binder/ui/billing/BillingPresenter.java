package com.belrazo.binder.ui.billing;

import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the billing screen.
 */
public interface BillingPresenter extends MvpPresenter<BillingView, Void> {

    void onPlanChanged(String code);

    void sendMoreInfo();

    void isEmailVerified();
}
