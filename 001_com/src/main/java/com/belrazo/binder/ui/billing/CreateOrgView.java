package com.belrazo.binder.ui.billing;

import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

/**
 * View of the create org screen: what its presenter asks of it.
 */
public interface CreateOrgView extends MvpView {

    void onClose();

    void setListItems(List<ContactInfo<?>> items);
}
