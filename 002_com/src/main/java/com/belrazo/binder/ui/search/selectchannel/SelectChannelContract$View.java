/*
 * View side of the select-channel contract, which receives binder collections through
 * setListItems.
 */
package com.belrazo.binder.ui.search.selectchannel;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;

import java.util.Collection;

public interface SelectChannelContract$View extends MvpView {

    void setListItems(Collection<UserBinder> collection);

}
