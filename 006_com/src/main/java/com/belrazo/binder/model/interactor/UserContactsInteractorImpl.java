/*
 * Keeps a cache of the current user's contacts, keyed by contact id, and keeps it in step with the
 * server through the binder SDK set by init. subscribe, retrieveContacts and addContact each send
 * a request for the user's "contacts" property or an ADD_CONTACT action, and their reply handlers
 * add entries to the shared map and report through the per-call callback. subscribe also registers
 * a listener under a fresh request id, so later replies reach handleContactsUpdated, which applies
 * ADD, UPDATE and DELETE items to the map and reports them to the callback given to init.
 * subscribe and retrieveContacts throw IllegalStateException until init supplies an SDK, and
 * cleanup removes the listener.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.vo.UserContactVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * User contacts interactor
 */

public class UserContactsInteractorImpl implements UserContactsInteractor {
    private static final Logger logger = LoggerFactory.getLogger(UserContactsInteractorImpl.class);

    private MxBinderSdk mBinderSdk;
    /**
     * Receives pushed contact changes; when null, updates still change the cache but nothing is
     * reported.
     */
    private OnUserContactCallback mOnUserContactCallback;
    /**
     * Id of the live subscription, non-null only between subscribe and unsubscribe, and the key
     * used to unregister its listener.
     */
    private String mRequestId;

    /**
     * Shared by every handler: an entry is created the first time an id is seen and then reused,
     * so callers get the same instance for an id across calls, and only a DELETE update removes
     * one.
     */
    private Map<String, UserContact> mContacts = new HashMap<String, UserContact>();

    @Override
    public void init(MxBinderSdk binderSdk, OnUserContactCallback onUserContactCallback) {
        mBinderSdk = binderSdk;
        mOnUserContactCallback = onUserContactCallback;
    }

    @Override
    public void subscribe(final Interactor.Callback<Collection<UserContact>> callback) {
        if (mBinderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // Drops any earlier subscription first, so calling subscribe twice leaves only the newest
        // listener registered under mRequestId.
        this.unsubscribe();

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        mRequestId = UUID.randomUUID().toString();
        // onExecute results go through handleContactsResponse to this call's callback, while
        // onResponse results go through handleContactsUpdated to the callback from init.
        mBinderSdk.registerSubscribeListener(mRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String jTemplate) {
                handleContactsUpdated(response);
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleContactsResponse(response, callback);
            }
        });
        request.setRequestId(mRequestId);
        request.setObjectId(mBinderSdk.getUserId());
        request.addDataItem("property", "contacts");
        // Flags the request as a subscription and sends it with sendLongRequest, unlike the
        // one-shot request in retrieveContacts.
        request.setSubscribe(true);
        mBinderSdk.sendLongRequest(request);
    }

    @Override
    public void retrieveContacts(final Interactor.Callback<Collection<UserContact>> callback) {
        if (mBinderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // Same contacts query as subscribe, but with no listener and no change to mRequestId, so
        // it answers once.
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mBinderSdk.getUserId());
        request.addDataItem("property", "contacts");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String jTemplate) {
                handleContactsResponse(response, callback);
            }
        });
    }

    @Override
    public void addContact(UserContactVO contact, final Interactor.Callback<UserContact> callback) {
        JsonRequest req = new JsonRequest("ADD_CONTACT");
        req.setRequestId(UUID.randomUUID().toString());
        // mBinderSdk is used here without a check, so init must already have run.
        req.setObjectId(mBinderSdk.getUserId());
        // StringUtils.isEmpty treats null and "" alike, so blank fields are left out of the
        // request; a contact with only an email sends just the email item.
        if (!StringUtils.isEmpty(contact.getEmail())) {
            req.addDataItem("email", contact.getEmail());
        }

        if (!StringUtils.isEmpty(contact.getFirstName())) {
            req.addDataItem("first_name", contact.getFirstName());
        }

        if (!StringUtils.isEmpty(contact.getLastName())) {
            req.addDataItem("last_name", contact.getLastName());
        }

        logger.info("addContact(), request={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String jTemplate) {
                handleAddContactResponse(response, callback);
            }
        });
    }

    @Override
    public void cleanup() {
        this.unsubscribe();
    }

    private void unsubscribe() {
        // Clearing mRequestId after unregistering makes later calls, such as cleanup after
        // cleanup, do nothing.
        if (!StringUtils.isEmpty(mRequestId)) {
            mBinderSdk.unregisterSubscribeListener(mRequestId);
            mRequestId = null;
        }
    }

    private void handleContactsUpdated(JsonResponse response) {
        if (response == null) {
            logger.warn("handleContactsUpdated(), no response content!!");

            return;
        }

        // A failed reply changes nothing in the cache and fires no callback.
        if (response.isRequestSuccess()) {
            JsonResponseData data = response.getDatas();
            List<JsonResponseData> dataContacts = data.datasWithKey("contacts");
            // The three lists are created only when first needed, so a kind with no items stays
            // null and its callback is skipped below.
            List<UserContact> updatedArray = null;
            List<UserContact> addedArray = null;
            List<UserContact> deletedArray = null;
            if (dataContacts != null) {
                for (JsonResponseData item : dataContacts) {
                    String id = item.stringValueWithKey("id");
                    String operation = item.stringValueWithKey("operation");
                    // ADD reuses a cached entry when there is one, so a contact already loaded by
                    // a retrieve is reported as created without being duplicated.
                    if ("ADD".equals(operation)) {
                        UserContact contact = mContacts.get(id);
                        if (contact == null) {
                            contact = new UserContact();
                            contact.setId(id);
                            contact.setObjectId(mBinderSdk.getUserId());
                            mContacts.put(id, contact);
                        }

                        if (addedArray == null) {
                            addedArray = new ArrayList<UserContact>();
                        }
                        addedArray.add(contact);
                    } else if ("UPDATE".equals(operation)) {
                        UserContact contact = mContacts.get(id);
                        if (contact != null) {
                            if (updatedArray == null) {
                                updatedArray = new ArrayList<UserContact>();
                            }

                            updatedArray.add(contact);
                        }
                    } else if ("DELETE".equals(operation)) {
                        // DELETE removes the entry and reports the removed instance; an unknown id
                        // is ignored.
                        UserContact contact = mContacts.remove(id);
                        if (contact != null) {
                            if (deletedArray == null) {
                                deletedArray = new ArrayList<UserContact>();
                            }
                            deletedArray.add(contact);
                        }
                    }
                }

                // Callbacks fire only after the whole batch is applied, in the order created,
                // updated, deleted; one ADD plus one DELETE of a cached id yields two calls.
                if (mOnUserContactCallback != null) {
                    if (addedArray != null && !addedArray.isEmpty()) {
                        mOnUserContactCallback.onContactsCreated(addedArray);
                    }

                    if (updatedArray != null && !updatedArray.isEmpty()) {
                        mOnUserContactCallback.onContactsUpdated(updatedArray);
                    }

                    if (deletedArray != null && !deletedArray.isEmpty()) {
                        mOnUserContactCallback.onContactsDeleted(deletedArray);
                    }
                }
            }
        }
    }

    private void handleContactsResponse(JsonResponse response, Interactor.Callback<Collection<UserContact>> callback) {
        // On success, ids not yet cached are added, but cached ids missing from the reply are
        // kept.
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("contacts");
                for (JsonResponseData item : values) {
                    String id = item.stringValueWithKey("id");
                    UserContact contact = mContacts.get(id);
                    if (contact == null) {
                        contact = new UserContact(mBinderSdk.getUserId(), id);
                        mContacts.put(id, contact);
                    }
                }
            }

            if (callback != null) {
                // Passes the map's live values view, which also holds contacts cached by earlier
                // calls, not just those in this reply.
                callback.onCompleted(mContacts.values());
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    private void handleAddContactResponse(JsonResponse response, Interactor.Callback<UserContact> callback) {
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            // The new contact's id is read from item_id; if it is already cached, that instance is
            // returned, so callers share one object per id.
            String id = data.stringValueWithKey("item_id");
            UserContact userContact = mContacts.get(id);
            if (userContact == null) {
                userContact = new UserContact();
                userContact.setObjectId(mBinderSdk.getUserId());
                userContact.setId(id);
                mContacts.put(id, userContact);
            }

            if (callback != null) {
                callback.onCompleted(userContact);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }
}
