package com.belrazo.binder.ui.billing;

import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the your plan screen.
 */
public interface YourPlanPresenter extends MvpPresenter<YourPlanView, Void> {
}
