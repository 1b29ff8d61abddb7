package com.belrazo.binder.ui.meet.telephony;

import com.belrazo.binder.model.entity.PhoneNumberInfo;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the select region screen: what its presenter asks of it.
 */
public interface SelectRegionView extends MvpView {

    void setListItems(List<PhoneNumberInfo> items);
}
