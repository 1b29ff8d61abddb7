/*
 * Presenter actions for the contacts screen: adding a contact by key, tracking invitees added or
 * removed, starting audio calls, chats or phone calls, handling custom label edits and fetching
 * bots.
 */
package com.belrazo.binder.ui.contacts;

import android.text.Editable;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.ContactInfo;

public interface ContactsPresenter extends MvpPresenter<ContactsView, Void> {

    void addContact(String key);

    void notifyInviteeAdded(ContactInfo info);

    void notifyInviteeRemoved(ContactInfo info);

    void startAudioCall(UserObject contact);

    void startChat(UserObject contact);

    void makeCall(final UserObject contact, final String phoneNumber);

    void onCustomLabelChanged(Editable text);

    void fetchAllBots();
}
