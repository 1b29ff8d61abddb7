package com.belrazo.binder.ui.meet.telephony;

import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the select region screen: what SelectRegionFragment asks of it.
 */
public interface SelectRegionPresenter extends MvpPresenter<SelectRegionView, Void> {
}
