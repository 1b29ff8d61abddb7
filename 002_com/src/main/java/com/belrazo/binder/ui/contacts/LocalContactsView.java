package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.LocalContact;

import java.util.List;

/**
 * View of the device contacts list: what its presenter asks of it.
 */
public interface LocalContactsView extends MvpView {

    void setListItems(List<ContactInfo<LocalContact>> localContacts);

    void onInviteeStateChanged(ContactInfo contactInfo);

    void onAddContactSuccess(UserContact contact);

    void onAddContactFailed(int errorCode);
}
