package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.UserContactSearchItem;
import com.belrazo.binder.model.vo.UserContactVO;
import com.belrazo.isdk.MxBinderSdk;

import java.util.Collection;
import java.util.List;

/**
 * Service interface for user contacts
 *
 */
public interface UserContactsInteractor extends Interactor {

    /**
     * Listener for contact changes pushed after subscribe(). It is kept apart from the per-call
     * Callback, which receives only the result of one request. Each method receives the contacts
     * affected by one change event as a list, and the three methods separate created, updated and
     * deleted contacts. The listener is supplied through init() together with the MxBinderSdk
     * instance the interactor works with. cleanup() is documented to release the resources the
     * interactor holds.
     */
    interface OnUserContactCallback {
        /**
         * Notifies when new contacts were created.
         *
         * @param contacts the list of {@link UserContact}
         */
        void onContactsCreated(List<UserContact> contacts);

        /**
         * Notifies when contacts were updated.
         *
         * @param contacts the list of {@link UserContact}
         */
        void onContactsUpdated(List<UserContact> contacts);

        /**
         * Notifies when the user contacts are deleted.
         *
         * @param contacts the list of {@link UserContact}
         */
        void onContactsDeleted(List<UserContact> contacts);
    }

    /**
     * Initializes this interactor with a user contact callback
     *
     * @param callback the callback to handle user contact operation events.
     */
    void init(MxBinderSdk binderSdk, OnUserContactCallback callback);

    /**
     * Subscribes the user contacts.
     *
     * @param callback The operation callback
     */
    void subscribe(Callback<Collection<UserContact>> callback);


    /**
     * Retrieve user contact list.
     * @param callback The loading result. On success, the parameter will be the list of {@link UserContact}
     */
    void retrieveContacts(Callback<Collection<UserContact>> callback);

    /**
     * Add an user contact
     * @param user The user value object which to be added as a contact
     * @param callback The operation result callback
     */
    void addContact(UserContactVO user, Callback<UserContact> callback);

    /**
     * Add an user contact with specified user id.
     * @param userId Specify the user id to be added
     * @param callback The operation result callback
     */
    void addContactWithUserId(String userId, Callback<UserContact> callback);

    /**
     * Search contacts and teams by a keyword.
     * @param keyword The search keyword
     * @param callback The search result. On completion, the parameter will be the list of {@link UserContactSearchItem}.
     */
    void search(String keyword, Callback<List<UserContactSearchItem>> callback);

    /**
     * Get the user contact by its phone number.
     *
     * @param number the phone number of user contact.
     * @return The contact as a {@link UserObject}.
     */
    UserObject getContactByPhoneNum(String number);

    /**
     * Get the user contact by its user id.
     *
     * @param userId the user id of user contact.
     * @return The contact as a {@link UserObject}.
     */
    UserObject getContactByUserId(String userId);

    /**
     * Invites a external user by user's email address.
     * @param email The email address of the user who is to be invited as an external user.
     * @param caller The caller's name which is to be shown.
     * @param callback The operation callback
     */
    void inviteExternalUser(String email, String caller, Callback<Void> callback);

    /**
     * Cleans up this models and releases resources.
     */
    void cleanup();
}
