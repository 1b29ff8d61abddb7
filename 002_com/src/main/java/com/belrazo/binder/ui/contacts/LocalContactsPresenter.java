package com.belrazo.binder.ui.contacts;

import android.support.v4.app.LoaderManager;

import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.ContactInfo;

/**
 * Presenter of the device contacts list: what LocalContactsFragment and MobileContactsFragment
 * ask of it.
 */
public interface LocalContactsPresenter extends MvpPresenter<LocalContactsView, LoaderManager> {

    void readContacts();

    void addContact(String email, String firstName, String lastName);

    void notifyInviteeAdded(ContactInfo item);

    void notifyInviteeRemoved(ContactInfo item);
}
