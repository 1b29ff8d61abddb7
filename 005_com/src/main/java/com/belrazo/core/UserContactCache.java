/*
 * Subscribes to the current user's contact list with a RETRIEVE_LIST request for the contacts
 * property and mirrors it in two maps, one keyed by contact id and one by user id, so getByUserId
 * answers without a request. parseObjects rebuilds both maps from a full snapshot, and
 * parseChanges applies ADD, UPDATE and DELETE entries to both maps and reports them as added,
 * updated or removed.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

final class UserContactCache extends CollectionSubscriptionBase<UserContact> {
    /**
     * Both maps are meant to hold the same contacts; parseChanges logs a warning when their sizes
     * differ.
     */
    private final HashMap<String, UserContact> contactsByUserId = new HashMap<>();
    private final HashMap<String, UserContact> contactsById = new HashMap<>();

    UserContactCache(@NonNull MxBinderSdk sdk) {
        super(sdk);

        tag = UserContactCache.class.getSimpleName();
        addListener((MXObjectsListener2) null);
    }

    private void clearCache() {
        contactsById.clear();
        contactsByUserId.clear();
    }

    @Nullable
    private static UserContact parseContact(@NonNull JsonResponseData data,
                                            @NonNull String orgId) {
        // Only the id is read from each entry, and entries without one are dropped.
        String id = data.stringValueWithKey("id");
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        return new UserContact(orgId, id);
    }

    @NonNull
    @Override
    protected JsonRequest createRequest() {
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setObjectId(sdk.getUserId());
        req.addDataItem("property", "contacts");
        req.addOptionItem("is_initall_contact", Boolean.TRUE);
        return req;
    }

    @Nullable
    UserContact getByUserId(@NonNull String userId) {
        return contactsByUserId.get(userId);
    }

    @NonNull
    @Override
    protected Collection<UserContact> fetchObjects() {
        return new ArrayList<>(contactsById.values());
    }

    @Override
    protected void clearObjects() {
        clearCache();
    }

    @NonNull
    @Override
    protected Collection<JsonResponseData> getDatas(@Nullable JsonResponseData datas) {
        Collection<JsonResponseData> objects = null;
        if (datas != null) {
            objects = datas.datasWithKey("contacts");
        }
        if (objects == null) {
            objects = Collections.emptyList();
        }
        return objects;
    }

    @NonNull
    @Override
    protected Collection<UserContact> parseObjects(@NonNull Collection<JsonResponseData> objects) {
        // A full snapshot empties both maps before refilling them.
        clearCache();
        for (JsonResponseData obj : objects) {
            UserContact contact = parseContact(obj, sdk.getUserId());
            if (contact == null) continue;
            contactsById.put(contact.getId(), contact);
            // If two contacts share a user ID, this map keeps the later one while contactsById
            // keeps both, which makes the sizes differ.
            contactsByUserId.put(contact.getUserId(), contact);
        }
        return new ArrayList<>(contactsById.values());
    }

    @Override
    protected void parseChanges(@NonNull Collection<JsonResponseData> dataChanges,
                                @NonNull Collection<UserContact> added,
                                @NonNull Collection<UserContact> updated,
                                @NonNull Collection<UserContact> removed) {
        UserContact contact, old;
        String operation, id;
        for (JsonResponseData change : dataChanges) {
            contact = parseContact(change, sdk.getUserId());
            if (contact == null) continue;
            id = contact.getId();
            old = contactsById.get(id);
            operation = change.stringValueWithKey("operation");
            // ADD and UPDATE behave alike: a new id goes into both maps and is reported as added,
            // a known id is reported in updated as the cached instance with neither map changed.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (old == null) {
                    contactsById.put(id, contact);
                    contactsByUserId.put(contact.getUserId(), contact);
                    added.add(contact);
                } else {
                    updated.add(old);
                }
            } else if ("DELETE".equals(operation)) {
                if (old != null) {
                    contactsById.remove(id);
                    // The by-user entry is removed using the cached contact's user ID, not the one
                    // parsed from the change.
                    contactsByUserId.remove(old.getUserId());
                    removed.add(old);
                }
            }

            // Checked after every change entry, so one mismatch can log several warnings.
            if (contactsByUserId.size() != contactsById.size()) {
                Log.w(tag, "Unmatched cache size: userId={}, itemId={}",
                        contactsByUserId.size(), contactsById.size());
            }
        }
    }
}
