/*
 * Keeps a local cache of the current user's contacts, filled from "RETRIEVE_LIST" replies on the
 * "contacts" property and kept current by a subscription whose later pushes carry ADD, UPDATE and
 * DELETE operations. init must run first, since every request reads the SDK, and subscribe and
 * retrieveContacts throw IllegalStateException without it. Add and invite calls send "ADD_CONTACT"
 * or "INVITE_EXTERNAL_USER" and report the reply to the caller's callback, with added contacts
 * also put into the cache. Lookups by keyword, phone number or user id read only the cache and the
 * current user's profile and send no request.
 */
package com.belrazo.binder.model.interactor;

import android.telephony.PhoneNumberUtils;

import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.UserContactSearchItem;
import com.belrazo.binder.model.vo.UserContactVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserContactsInteractorImpl implements UserContactsInteractor {
    private static final String logTag = UserContactsInteractorImpl.class.getSimpleName();
    private MxBinderSdk sdk;
    /**
     * Contacts keyed by item id, the "id" of list and push items or the "item_id" of add replies.
     * Entries made here carry only the owner object id and item id, and lookups and callbacks hand
     * out these same instances.
     */
    private Map<String, UserContact> contactsById = new HashMap<String, UserContact>();
    /**
     * Id of the live subscription, also used as its request id; null when there is none, so
     * unsubscribe is a no-op the second time.
     */
    private String subscriptionId;
    /**
     * Receives created, updated and deleted batches from pushes; when null, pushes still change
     * the cache but nobody is told.
     */
    private OnUserContactCallback contactCallback;

    @Override
    public void init(final MxBinderSdk sdk,
            final OnUserContactCallback callback) {
        this.sdk = sdk;
        this.contactCallback = callback;
    }

    @Override
    public void subscribe(final Interactor.Callback<Collection<UserContact>> callback) {
        if (sdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        // Drops any earlier subscription first, so calling subscribe twice leaves only the new
        // listener registered.
        unsubscribe();
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        subscriptionId = UUID.randomUUID().toString();
        // The listener is registered before the request goes out. onExecute results feed the full
        // list to the caller's callback, while onResponse results are treated as incremental
        // changes.
        sdk.registerSubscribeListener(subscriptionId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(final JsonResponse response, final String subscription) {
                handleContactsResponse(response, callback);
            }

            @Override
            public void onResponse(final JsonResponse response, final String subscription) {
                handleContactsUpdated(response);
            }
        });
        // Reuses the id the listener was registered under, so the request and the listener share
        // one key.
        req.setRequestId(subscriptionId);
        req.setObjectId(sdk.getUserId());
        req.addDataItem("property", "contacts");
        req.setSubscribe(true);
        sdk.sendLongRequest(req);
    }

    @Override
    public void retrieveContacts(final Interactor.Callback<Collection<UserContact>> callback) {
        if (sdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // Same query as subscribe but with a fresh id and no subscribe flag. The reply goes
        // through handleContactsResponse, but no listener is set up for change pushes.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.addDataItem("property", "contacts");
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleContactsResponse(response, callback);
            }
        });
    }

    @Override
    public void addContact(UserContactVO contact, final Interactor.Callback<UserContact> callback) {
        JsonRequest req = new JsonRequest("ADD_CONTACT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        // Only non-empty fields are sent, so with all three empty the request carries no contact
        // data at all.
        if (!StringUtils.isEmpty(contact.getEmail())) {
            req.addDataItem("email", contact.getEmail());
        }
        if (!StringUtils.isEmpty(contact.getFirstName())) {
            req.addDataItem("first_name", contact.getFirstName());
        }
        if (!StringUtils.isEmpty(contact.getLastName())) {
            req.addDataItem("last_name", contact.getLastName());
        }
        Log.i(logTag, "addContact(), request={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleAddContactResponse(response, callback);
            }
        });
    }

    @Override
    public void inviteExternalUser(String email, String caller, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("INVITE_EXTERNAL_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        // The email is sent even when empty, while the caller is added only when non-empty. On
        // success the callback gets null, and the cache is left untouched.
        req.addDataItem("email", email);
        if (!StringUtils.isEmpty(caller)) {
            req.addDataItem("caller", caller);
        }
        Log.i(logTag, "inviteExternalUser(), request={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void addContactWithUserId(final String userId, final Interactor.Callback<UserContact> callback) {
        // An empty id returns without calling the callback, so the caller receives neither
        // onCompleted nor onError.
        if (StringUtils.isEmpty(userId)) {
            Log.w(logTag, "addContactWithUserId(), <userId> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("ADD_CONTACT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());

        req.addDataItem("contact_user_id", userId);
        Log.i(logTag, "addContactWithUserId(), request={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleAddContactResponse(response, callback);
            }
        });
    }

    /**
     * Plain substring search over the cached contacts' extension, work and main numbers, in that
     * order. A contact yields one item per matching field: keyword "55" with work "555-1" and
     * phone "5501" gives two items, work-flagged first, then phone-flagged. An empty keyword
     * matches every non-empty number, because indexOf("") is 0.
     */
    @Override
    public synchronized void search(final String keyword,
            final Interactor.Callback<List<UserContactSearchItem>> callback) {
        List<UserContactSearchItem> results = new ArrayList<UserContactSearchItem>();


        if (contactsById != null) {
            Collection<UserContact> allContacts = contactsById.values();
            for (UserContact c : allContacts) {
                String num = c.getPhoneNum();
                String extNum = c.getExtPhoneNum();
                String workNum = c.getWorkPhoneNum();

                if (!StringUtils.isEmpty(extNum) && extNum.indexOf(keyword) != -1) {
                    UserContactSearchItem item = new UserContactSearchItem(c);
                    item.setIsExtPhoneNumMatched(true);
                    results.add(item);
                }
                if (!StringUtils.isEmpty(workNum) && workNum.indexOf(keyword) != -1) {
                    UserContactSearchItem item = new UserContactSearchItem(c);
                    item.setIsWorkPhoneNumMatched(true);
                    results.add(item);
                }
                if (!StringUtils.isEmpty(num) && num.indexOf(keyword) != -1) {
                    UserContactSearchItem item = new UserContactSearchItem(c);
                    item.setIsPhoneNumMatched(true);
                    results.add(item);
                }
            }
        }
        // Results are delivered on the calling thread before search returns; the list is empty
        // when nothing matches.
        if (callback != null) {
            callback.onCompleted(results);
        }
    }

    @Override
    public synchronized UserObject getContactByPhoneNum(final String phoneNumber) {
        if (StringUtils.isEmpty(phoneNumber)) {
            return null;
        }

        // The current user is checked before contacts, so a number shared with a contact resolves
        // to the user's own profile.
        UserObject self = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (self != null) {
            if (PhoneNumberUtils.compare(phoneNumber, self.getPhoneNum()) ||
                    PhoneNumberUtils.compare(phoneNumber, self.getWorkPhoneNum()) ||
                    PhoneNumberUtils.compare(phoneNumber, self.getExtPhoneNum())
                    ) {
                return self;
            }
        }

        synchronized (contactsById) {
            if (contactsById != null) {
                Collection<UserContact> allContacts = contactsById.values();
                // Returns the first contact whose main, work or extension number matches; with
                // several matches, the winner depends on HashMap iteration order.
                for (UserContact contact : allContacts) {

                    if (PhoneNumberUtils.compare(phoneNumber, contact.getPhoneNum()) ||
                            PhoneNumberUtils.compare(phoneNumber, contact.getWorkPhoneNum()) ||
                            PhoneNumberUtils.compare(phoneNumber, contact.getExtPhoneNum())
                            ) {
                        return contact;
                    }
                }

            }
        }


        return null;
    }

    @Override
    public UserObject getContactByUserId(final String userId) {
        if (StringUtils.isEmpty(userId)) {
            return null;
        }
        // The user's own id returns the profile object, which is never an entry of the contact
        // cache.
        if (StringUtils.equals(sdk.getUserId(), userId)) {
            return MyProfileInteractorImpl.getInstance().getCurrentUser();
        }

        synchronized (contactsById) {
            // Linear scan comparing each contact's user id, which differs from the map key (the
            // item id), so no direct get is possible.
            Collection<UserContact> allContacts = contactsById.values();
            for (UserContact contact : allContacts) {

                if (StringUtils.equals(contact.getUserId(), userId)) {
                    return contact;
                }
            }

        }
        return null;
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }

    /**
     * Only removes the local listener and clears the id; no request is sent from here.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            sdk.unregisterSubscribeListener(subscriptionId);
            subscriptionId = null;
        }
    }

    /**
     * Applies a subscription push to the cache. ADD creates a placeholder unless the id is cached,
     * UPDATE reports only ids already cached, DELETE removes and reports only ids that were
     * present, and any other operation is ignored.
     */
    private void handleContactsUpdated(final JsonResponse response) {
        if (response == null) {
            Log.w(logTag, "handleContactsUpdated(), no response content!!");
            return;
        }
        // Failed pushes are dropped without logging or callbacks.
        if (response.isRequestSuccess()) {
            JsonResponseData data = response.getDatas();
            List<JsonResponseData> dataContacts = data.datasWithKey("contacts");
            List<UserContact> updatedContacts = null;
            List<UserContact> addedContacts = null;
            List<UserContact> deletedContacts = null;
            if (dataContacts != null) {
                for (JsonResponseData item : dataContacts) {
                    String item_id = item.stringValueWithKey("id");
                    String operation = item.stringValueWithKey("operation");
                    // Remember to get updated/added contacts and inform contact callback.
                    if ("ADD".equals(operation)) {
                        // An ADD for an id that is already cached is still reported as created,
                        // with the existing object.
                        UserContact contact = contactsById.get(item_id);
                        if (contact == null) {
                            contact = new UserContact();
                            contact.setId(item_id);
                            contact.setObjectId(sdk.getUserId());
                            contactsById.put(item_id, contact);
                        }
                        if (addedContacts == null) {
                            addedContacts = new ArrayList<UserContact>();
                        }
                        addedContacts.add(contact);
                    } else if ("UPDATE".equals(operation)) {
                        UserContact contact = contactsById.get(item_id);
                        if (contact != null) {
                            if (updatedContacts == null) {
                                updatedContacts = new ArrayList<UserContact>();
                            }
                            updatedContacts.add(contact);
                        }
                    } else if ("DELETE".equals(operation)) {
                        UserContact contact = contactsById.remove(item_id);
                        if (contact != null) {
                            if (deletedContacts == null) {
                                deletedContacts = new ArrayList<UserContact>();
                            }
                            deletedContacts.add(contact);
                        }
                    }
                }
                // Finally got the added/updated/deleted contacts, inform
                // contact callback.
                if (contactCallback != null) {
                    // Batches fire in a fixed order: created, updated, deleted, each only when
                    // non-empty. A push with one ADD and one UPDATE for an unknown id fires only
                    // onContactsCreated.
                    if (addedContacts != null && !addedContacts.isEmpty()) {
                        contactCallback.onContactsCreated(addedContacts);
                    }
                    if (updatedContacts != null && !updatedContacts.isEmpty()) {
                        contactCallback.onContactsUpdated(updatedContacts);
                    }
                    if (deletedContacts != null && !deletedContacts.isEmpty()) {
                        contactCallback.onContactsDeleted(deletedContacts);
                    }
                }
            }
        }
    }

    /**
     * Merges the listed ids into the cache but never removes ids missing from the reply, so the
     * cache holds the union of every list seen.
     */
    private void handleContactsResponse(final JsonResponse response,
            final Interactor.Callback<Collection<UserContact>> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("contacts");
                for (JsonResponseData item : values) {
                    String item_id = item.stringValueWithKey("id");
                    UserContact contact = contactsById.get(item_id);
                    if (contact == null) {
                        contact = new UserContact(sdk.getUserId(), item_id);
                        contactsById.put(item_id, contact);
                    }
                }
            }

            if (callback != null) {
                // values() is a live view of the map, so later pushes that add or remove contacts
                // show up in the collection the caller holds.
                callback.onCompleted(contactsById.values());
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    private void handleAddContactResponse(final JsonResponse response,
            final Interactor.Callback<UserContact> callback) {
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            // Add replies carry the new id under "item_id", not "id".
            String item_id = data.stringValueWithKey("item_id");
            // find existing contact
            UserContact userContact = contactsById.get(item_id);
            // If a push has already created this entry, it is reused, so the caller and
            // subscribers share one object.
            if (userContact == null) {
                userContact = new UserContact();
                userContact.setObjectId(sdk.getUserId());
                userContact.setId(item_id);
                contactsById.put(item_id, userContact);
            }

            if (callback != null) {
                callback.onCompleted(userContact);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
}
