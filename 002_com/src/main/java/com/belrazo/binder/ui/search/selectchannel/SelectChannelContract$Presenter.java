/*
 * Presenter side of the select-channel contract, typed on its View and Void.
 */
package com.belrazo.binder.ui.search.selectchannel;

import com.belrazo.binder.ui.base.MvpPresenter;

public interface SelectChannelContract$Presenter extends MvpPresenter<SelectChannelContract$View, Void> {

}
