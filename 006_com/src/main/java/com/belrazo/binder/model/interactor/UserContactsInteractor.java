package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.vo.UserContactVO;
import com.belrazo.isdk.MxBinderSdk;

import java.util.Collection;
import java.util.List;

/**
 * Contacts of the current user. The SDK and the change listener are supplied through init; results
 * go to each Callback, and server-side changes go to OnUserContactCallback.
 */
public interface UserContactsInteractor extends Interactor {

    void init(MxBinderSdk sdk, OnUserContactCallback listener);

    /**
     * Results are delivered as a Collection rather than a List.
     */
    void subscribe(Callback<Collection<UserContact>> callback);

    void retrieveContacts(Callback<Collection<UserContact>> callback);

    void addContact(UserContactVO vo, Callback<UserContact> callback);

    void cleanup();

    interface OnUserContactCallback {

        /**
         * Invoked when contacts are been created
         *
         * @param contacts - newly created UserContact list
         */
        void onContactsCreated(List<UserContact> contacts);

        /**
         * Invoked when the specified contacts are been updated
         *
         * @param contacts the updated contacts
         */
        void onContactsUpdated(List<UserContact> contacts);

        /**
         * Invoked when the specified contacts are been deleted
         *
         * @param contacts the deleted contacts
         */
        void onContactsDeleted(List<UserContact> contacts);
    }
}
