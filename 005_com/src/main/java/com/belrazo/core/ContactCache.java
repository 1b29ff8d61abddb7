/*
 * Maintains a filtered view of the contacts held by a contact source. A contact is kept only when
 * the relation source has no relation for its user id and either the current user or the contact
 * is external. The view, keyed by contact id, is filled from the contact source's current objects
 * in the constructor. It is then kept in step by listening to both sources and turning their
 * events into created, updated and deleted batches for its own listeners: a new relation removes a
 * contact, and a removed relation can bring one back. release detaches from both sources and
 * empties the view.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArraySet;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the orphan contacts (those without a relation) where the current user or the contact is external
 */
final class ContactCache {
    private static final String TAG = "a";

    /**
     * Contacts currently in the view. The key is the contact's own id, not its user id, so lookups
     * by user id go through contactSource first.
     */
    private final HashMap<String/*contact id*/, UserContact> contactMap = new HashMap<>();
    private final ArraySet<MXObjectsListener2<UserContact>> listeners = new ArraySet<>();

    private final UserRelationCache relationSource;
    private final UserContactCache contactSource;

    /**
     * True from the end of initialize until release; only then does addListener send an initial
     * snapshot.
     */
    private boolean initialized = false;

    ContactCache(@NonNull UserRelationCache relationSource, @NonNull UserContactCache contactSource) {
        this.contactSource = contactSource;
        this.relationSource = relationSource;
        initialize();
    }

    /**
     * The loop runs over a copy of the listener set, and each listener gets its own copy of the
     * batch, so listeners may change either during the callback. Empty batches are dropped.
     * dispatchDeleted and dispatchUpdated follow the same pattern.
     */
    private void dispatchCreated(Collection<UserContact> objects) {
        if (CollectionUtil.isEmpty(objects)) {
            return;
        }

        ArrayList<MXObjectsListener2<UserContact>> listenersCopy = new ArrayList<>(listeners);
        for (MXObjectsListener<UserContact> l : listenersCopy) {
            l.onCreated(new ArrayList<>(objects));
        }
    }

    private void dispatchDeleted(Collection<UserContact> objects) {
        if (CollectionUtil.isEmpty(objects)) {
            return;
        }

        ArrayList<MXObjectsListener2<UserContact>> listenersCopy = new ArrayList<>(listeners);
        for (MXObjectsListener<UserContact> l : listenersCopy) {
            l.onDeleted(new ArrayList<>(objects));
        }
    }

    private void dispatchUpdated(Collection<UserContact> objects) {
        if (CollectionUtil.isEmpty(objects)) {
            return;
        }

        ArrayList<MXObjectsListener2<UserContact>> listenersCopy = new ArrayList<>(listeners);
        for (MXObjectsListener<UserContact> l : listenersCopy) {
            l.onUpdated(new ArrayList<>(objects));
        }
    }

    /**
     * Worked cases: a contact whose user has a relation is rejected whatever its type. With no
     * relation, it is kept if either side is external, so an internal contact is rejected while
     * the current user is also internal.
     */
    private boolean isEligibleContact(@NonNull UserContact contact) {
        //orphan contact has no relation
        if (relationSource.findByUserId(contact.getUserId()) != null) {
            return false;
        }
        //either the current user or the contact must be external
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isExternalUser() || contact.isExternalUser();
    }

    /**
     * Source contact events pass through isEligibleContact before reaching this cache's listeners.
     * The source's onInit is ignored because initialize reads the source's objects directly.
     */
    private final MXObjectsListener2<UserContact> contactListener = new MXObjectsListener2<UserContact>() {
        @Override
        public void onInit(Collection<UserContact> objects) {

        }

        @Override
        public void onCreated(Collection<UserContact> objects) {
            // Only eligible contacts enter the map and the outgoing created batch.
            List<UserContact> deliveredList = new ArrayList<>(objects.size());

            for (UserContact ub : objects) {
                boolean isEligible = isEligibleContact(ub);
                if (isEligible) {
                    contactMap.put(ub.getId(), ub);
                    deliveredList.add(ub);
                }
            }

            Log.d(TAG, "Contacts created, collaborators created={}", CollectionUtil.toString(deliveredList));

            dispatchCreated(deliveredList);
        }

        @Override
        public void onUpdated(Collection<UserContact> objects) {
            List<UserContact> insertedList = new ArrayList<>(objects.size());
            List<UserContact> updatedList = new ArrayList<>(objects.size());
            List<UserContact> deletedList = new ArrayList<>(objects.size());

            // Each contact falls into one of four cases. Cached and still eligible: reported as
            // updated. Cached but no longer eligible, e.g. its user now has a relation: removed
            // and reported as deleted. Not cached but now eligible: added and reported as created.
            // Not cached and still ineligible: ignored.
            for (UserContact ub : objects) {
                boolean isEligible = isEligibleContact(ub);
                // hasContact looks the contact up by user id through contactSource, then checks
                // the map by the contact id it gets back.
                if (hasContact(ub)) {
                    if (isEligible) {
                        updatedList.add(ub);
                    } else {
                        //not eligible, remove it
                        contactMap.remove(ub.getId());
                        deletedList.add(ub);
                    }
                } else {
                    //not in cached
                    if (isEligible) {
                        contactMap.put(ub.getId(), ub);
                        insertedList.add(ub);
                    }
                }
            }

            Log.d(TAG, "Contacts updated, collaborators created={}, updated={}, deleted={}",
                    CollectionUtil.toString(insertedList), CollectionUtil.toString(updatedList),
                    CollectionUtil.toString(deletedList));

            // Created, updated and deleted batches go out in that order, each only if non-empty.
            dispatchCreated(insertedList);
            dispatchUpdated(updatedList);
            dispatchDeleted(deletedList);
        }

        @Override
        public void onDeleted(Collection<UserContact> objects) {
            List<UserContact> deleteList = new ArrayList<>(objects.size());
            for (UserContact b : objects) {
                UserContact ub;
                // Only contacts that were in the view are reported, and the cached instance is
                // passed on, not the incoming one.
                if ((ub = contactMap.remove(b.getId())) != null) {
                    deleteList.add(ub);
                }
            }

            Log.d(TAG, "Contacts deleted, collaborators deleted={}",
                    CollectionUtil.toString(deleteList));

            dispatchDeleted(deleteList);
        }
    };

    /**
     * Relation events move contacts in or out of the view: a new relation removes its user's
     * contact, and a deleted relation may add it back. Relation updates and onInit are ignored.
     */
    private final MXObjectsListener2<UserRelation> relationListener = new MXObjectsListener2<UserRelation>() {
        @Override
        public void onInit(Collection<UserRelation> objects) {

        }

        @Override
        public void onCreated(Collection<UserRelation> objects) {
            List<UserContact> deliveredList = new ArrayList<>(objects.size());

            for (UserRelation ur : objects) {
                // Example: a relation created for user U maps through contactSource to contact C.
                // If C was in the view it is removed and sent out as deleted; otherwise nothing is
                // reported.
                UserContact cache = contactSource.getByUserId(ur.getUserId());
                if (cache != null) {
                    if (contactMap.remove(cache.getId()) != null) {
                        deliveredList.add(cache);
                    }
                }
            }

            Log.d(TAG, "Relations created, collaborators deleted={}",
                    CollectionUtil.toString(deliveredList));

            dispatchDeleted(deliveredList);
        }

        @Override
        public void onUpdated(Collection<UserRelation> objects) {

        }

        @Override
        public void onDeleted(Collection<UserRelation> objects) {
            List<UserContact> deliveredList = new ArrayList<>(objects.size());
            for (UserRelation ur : objects) {
                UserContact contact = contactSource.getByUserId(ur.getUserId());
                // The contact is added only if the source knows it, it passes the eligibility
                // check now, and it is not already in the map, so repeated relation deletions do
                // not report the same contact twice.
                if (contact != null && isEligibleContact(contact) && !contactMap.containsKey(contact.getId())) {
                    //not eligible previous, now ok to put
                    contactMap.put(contact.getId(), contact);
                    deliveredList.add(contact);
                }
            }

            Log.d(TAG, "Relations deleted, collaborators created={}",
                    CollectionUtil.toString(deliveredList));

            dispatchCreated(deliveredList);
        }
    };

    /**
     * Listeners are attached before the contact snapshot is read, and every contact passing
     * isEligibleContact goes into the map. No batch is dispatched here because this runs from the
     * constructor, before anyone can be listening.
     */
    private void initialize() {
        contactSource.addListener(contactListener);
        relationSource.addListener(relationListener);

        Collection<UserContact> contacts = contactSource.getObjects();
        Collection<UserRelation> relations = relationSource.getObjects();

        for (UserContact p : contacts) {
            if (isEligibleContact(p)) {
                //not in relation source, just a orphan contact
                contactMap.put(p.getId(), p);
            }
        }

        initialized = true;
    }

    /**
     * Detaches from both sources, calls cleanup on the contact source, and empties the view and
     * the listener set. initialized turns false, so listeners added afterwards get no onInit.
     */
    void release() {
        relationSource.removeListener(relationListener);
        contactSource.removeListener(contactListener);
        contactSource.cleanup();

        contactMap.clear();
        listeners.clear();

        initialized = false;
    }

    @Nullable
    UserContact findContact(@NonNull String userId) {
        EntityBase contact = contactSource.getByUserId(userId);
        if (contact == null) {
            return null;
        }

        return contactMap.get(contact.getId());
    }

    boolean hasContact(@NonNull UserObject userObject) {
        return findContact(userObject.getUserId()) != null;
    }

    List<UserContact> getContacts() {
        // Returns a copy, so callers can change the list without touching the map.
        return new ArrayList<>(contactMap.values());
    }

    /**
     * Null and duplicate listeners are ignored. While initialized, a newly added listener receives
     * a copy of the whole view through onInit straight away.
     */
    void addListener(@Nullable MXObjectsListener2<UserContact> listener) {
        if (listener == null) return;

        if(!listeners.add(listener)) {
            return;
        }

        if(initialized) {
            listener.onInit(new ArrayList<>(contactMap.values()));
        }
    }

    void removeListener(@Nullable MXObjectsListener2<UserContact> listener) {
        listeners.remove(listener);
    }
}
