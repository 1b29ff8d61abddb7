/*
 * Keeps a live set of collaborator contacts by combining two other repositories: every contact
 * change and every relation change is re-checked against the collaborator rule, and the local map
 * is adjusted. Each such change is passed on to this repository's own listeners as created,
 * updated or deleted batches. The constructor subscribes to both sources and loads the current
 * contacts, so listeners added later get an onInit snapshot. After cleanup the map is empty, no
 * listener is held and nothing re-subscribes.
 */
package com.belrazo.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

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
 * The repository for collaborator list. A contact is a collaborator when it has no user relation and:
 * - The current user is an external user OR
 * - The contact is an external user
 */
final class CollaboratorRepository {
    private static final String TAG = CollaboratorRepository.class.getSimpleName();
    /**
     * Keyed by the contact id from getId(), not the user id; find bridges the two through the
     * contact repository.
     */
    private final HashMap<String, UserContact> mItemIdCollaborators = new HashMap<>();
    /**
     * ArraySet, so adding the same listener twice has no effect.
     */
    private final ArraySet<MXObjectsListener2<UserContact>> mListeners = new ArraySet<>();
    /**
     * Set only after the initial load in subscribe(); until then, and again after cleanup, new
     * listeners get no onInit snapshot.
     */
    private boolean mIsSubscribed = false;

    private final UserContactRepository mUserContactRepository;
    private final UserRelationRepository mUserRelationRepository;

    // The user local contacts
    private final MXObjectsListener2<UserContact> mUserContactsListener =
            new MXObjectsListener2<UserContact>() {
                @Override
                public void onInit(Collection<UserContact> objects) {

                }

                @Override
                public void onCreated(Collection<UserContact> userContacts) {
                    // Only contacts that pass the collaborator rule are stored and reported; the
                    // rest are ignored.
                    List<UserContact> createdObjects = new ArrayList<>(userContacts.size());
                    for (UserContact userContact : userContacts) {
                        if (shouldBeCollaborator(userContact)) {
                            mItemIdCollaborators.put(userContact.getId(), userContact);

                            createdObjects.add(userContact);
                        }
                    }

                    Log.d(TAG, "Contacts created, collaborators created={}",
                            CollectionUtil.toString(createdObjects));

                    notifyCreated(createdObjects);
                }

                @Override
                public void onUpdated(Collection<UserContact> userContacts) {
                    List<UserContact> createdObjects = new ArrayList<>(userContacts.size());
                    List<UserContact> updatedObjects = new ArrayList<>(userContacts.size());
                    List<UserContact> deletedObjects = new ArrayList<>(userContacts.size());
                    for (UserContact userContact : userContacts) {
                        // Four cases per contact: was and still is a collaborator gives an update;
                        // was but no longer is gives a removal; was not but now is gives an
                        // addition; neither is ignored.
                        boolean shouldBeCollaborator = shouldBeCollaborator(userContact);
                        if (isCollaborator(userContact)) {
                            if (shouldBeCollaborator) {
                                updatedObjects.add(userContact);
                            } else {
                                mItemIdCollaborators.remove(userContact.getId());

                                deletedObjects.add(userContact);
                            }
                        } else if (shouldBeCollaborator) {
                            mItemIdCollaborators.put(userContact.getId(), userContact);

                            createdObjects.add(userContact);
                        }
                    }

                    Log.d(TAG, "Contacts updated, collaborators created={}, updated={}, deleted={}",
                            CollectionUtil.toString(createdObjects),
                            CollectionUtil.toString(updatedObjects),
                            CollectionUtil.toString(deletedObjects));

                    // Created, then updated, then deleted; each call returns at once when its list
                    // is empty.
                    notifyCreated(createdObjects);
                    notifyUpdated(updatedObjects);
                    notifyDeleted(deletedObjects);
                }

                @Override
                public void onDeleted(Collection<UserContact> userContacts) {
                    List<UserContact> deletedObjects = new ArrayList<>(userContacts.size());
                    for (UserContact userContact : userContacts) {
                        // Reports the stored object rather than the incoming one, and only for
                        // contacts that were actually collaborators.
                        UserContact oldObject =
                                mItemIdCollaborators.remove(userContact.getId());
                        if (oldObject != null) {
                            deletedObjects.add(oldObject);
                        }
                    }

                    Log.d(TAG, "Contacts deleted, collaborators deleted={}",
                            CollectionUtil.toString(deletedObjects));

                    notifyDeleted(deletedObjects);
                }
            };

    // The user relations
    private final MXObjectsListener2<UserRelation> mUserRelationsListener =
            new MXObjectsListener2<UserRelation>() {
                @Override
                public void onInit(Collection<UserRelation> objects) {

                }

                @Override
                public void onCreated(Collection<UserRelation> userRelations) {
                    List<UserContact> deletedObjects = new ArrayList<>(userRelations.size());
                    for (UserRelation r : userRelations) {
                        // A new relation makes the contact fail the collaborator rule, so it is
                        // dropped; relations whose user has no local contact are skipped.
                        UserContact object = mUserContactRepository.find(r.getUserId());
                        if (object == null) {
                            continue;
                        }

                        UserObject deleted = mItemIdCollaborators.remove(object.getId());
                        if (deleted != null) {
                            deletedObjects.add(object);
                        }
                    }

                    Log.d(TAG, "Relations created, collaborators deleted={}",
                            CollectionUtil.toString(deletedObjects));

                    notifyDeleted(deletedObjects);
                }

                // Relation updates are not acted on; only creation and deletion change the
                // collaborator set.
                @Override
                public void onUpdated(Collection<UserRelation> userRelations) {

                }

                @Override
                public void onDeleted(Collection<UserRelation> deletedRelations) {
                    List<UserContact> createdObjects = new ArrayList<>(deletedRelations.size());
                    for (UserRelation r : deletedRelations) {
                        UserContact object = mUserContactRepository.find(r.getUserId());
                        if (object == null) {
                            continue;
                        }

                        // With the relation gone the contact may qualify again; the containsKey
                        // check stops a contact that is already present from being reported as
                        // created twice.
                        if (shouldBeCollaborator(object)
                                && !mItemIdCollaborators.containsKey(object.getId())) {
                            mItemIdCollaborators.put(object.getId(), object);
                            createdObjects.add(object);
                        }
                    }

                    Log.d(TAG, "Relations deleted, collaborators created={}",
                            CollectionUtil.toString(createdObjects));

                    notifyCreated(createdObjects);
                }
            };

    /**
     * Subscribes straight away, so the collaborator map is filled as soon as construction returns.
     */
    CollaboratorRepository(@NonNull UserRelationRepository userRelationRepository,
             @NonNull UserContactRepository userContactRepository) {
        mUserContactRepository = userContactRepository;
        mUserRelationRepository = userRelationRepository;

        subscribe();
    }

    /**
     * Stops listening to both sources, clears the contact repository as well, and drops all
     * listeners without telling them; nothing here subscribes again.
     */
    void cleanup() {
        mUserRelationRepository.unsubscribe(mUserRelationsListener);
        mUserContactRepository.unsubscribe(mUserContactsListener);
        mUserContactRepository.clearAndUnsubscribe();
        mItemIdCollaborators.clear();
        mListeners.clear();
        mIsSubscribed = false;
    }

    /**
     * Two lookups: user id to contact through the contact repository, then contact id to the
     * collaborator map. Returns null when the user has no contact or the contact is not a
     * collaborator.
     */
    @Nullable
    UserContact find(@NonNull String userId) {
        UserContact userContact = mUserContactRepository.find(userId);
        return userContact == null ? null : mItemIdCollaborators.get(userContact.getId());
    }

    boolean isCollaborator(@NonNull UserObject userObject) {
        return find(userObject.getUserId()) != null;
    }

    /**
     * A fresh copy, so callers can change it without touching the map.
     */
    List<UserContact> retrieve() {
        return new ArrayList<>(mItemIdCollaborators.values());
    }

    /**
     * Null and duplicate listeners return early, so a listener already held does not receive a
     * second onInit.
     */
    void subscribe(@Nullable MXObjectsListener2<UserContact> listener) {
        if (listener == null) {
            return;
        }

        if (!mListeners.add(listener)) {
            return;
        }

        if (mIsSubscribed) {
            listener.onInit(new ArrayList<>(mItemIdCollaborators.values()));
        }
    }

    void unsubscribe(@Nullable MXObjectsListener2<UserContact> listener) {
        mListeners.remove(listener);
    }

    /**
     * Iterates over a copy of the listeners so one can unsubscribe during its callback, and gives
     * each listener its own copy of the list.
     */
    private void notifyCreated(Collection<UserContact> collaborators) {
        if (CollectionUtil.isEmpty(collaborators)) {
            return;
        }

        for (MXObjectsListener<UserContact> listener : new ArrayList<>(mListeners)) {
            listener.onCreated(new ArrayList<>(collaborators));
        }
    }

    private void notifyDeleted(Collection<UserContact> collaborators) {
        if (CollectionUtil.isEmpty(collaborators)) {
            return;
        }

        for (MXObjectsListener<UserContact> listener : new ArrayList<>(mListeners)) {
            listener.onDeleted(new ArrayList<>(collaborators));
        }
    }

    private void notifyUpdated(Collection<UserContact> collaborators) {
        if (CollectionUtil.isEmpty(collaborators)) {
            return;
        }

        for (MXObjectsListener<UserContact> listener : new ArrayList<>(mListeners)) {
            listener.onUpdated(new ArrayList<>(collaborators));
        }
    }

    /**
     * Example: a contact with a relation is never a collaborator; with no relation, an external
     * contact qualifies even for an internal current user, and when the current user is external
     * every contact without a relation qualifies.
     */
    private boolean shouldBeCollaborator(@NonNull UserContact userObject) {
        if (mUserRelationRepository.find(userObject.getUserId()) != null) {
            return false;
        }

        return MyProfileInteractorImpl.getInstance().getCurrentUser().isExternalUser()
                || userObject.isExternalUser();
    }

    /**
     * Registers both change listeners before loading the existing contacts, then marks the
     * repository subscribed so later listeners get a snapshot.
     */
    private void subscribe() {
        mUserContactRepository.subscribe(mUserContactsListener);
        mUserRelationRepository.subscribe(mUserRelationsListener);

        Collection<UserContact> userContacts = mUserContactRepository.retrieve();
        for (UserContact userContact : userContacts) {
            if (shouldBeCollaborator(userContact)) {
                mItemIdCollaborators.put(userContact.getId(), userContact);
            }
        }

        mIsSubscribed = true;
    }
}
