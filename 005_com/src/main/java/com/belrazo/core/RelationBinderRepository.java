/*
 * Keeps a cached subset of the user binders from a UserBinderRepository, namely those that
 * RelationManager.isMyRelationConversation accepts, and rebroadcasts changes to that subset to its
 * own listeners. The constructor fills the cache from retrieve() and subscribes an inner listener.
 * Each upstream init, create, update or delete event is then checked against the cache, and the
 * cache is updated before listeners are told. A caller ends use with cleanup(), which detaches
 * from the upstream repository and empties both the listener set and the cache.
 */
package com.belrazo.core;

import android.support.v4.util.ArraySet;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

final class RelationBinderRepository {

    private static final String TAG = RelationBinderRepository.class.getSimpleName();

    /**
     * Upstream source of all binders; this class only reads from it and subscribes to it.
     */
    private final UserBinderRepository mUserBinderManager;
    private final Set<UserBindersInteractor.OnUserBinderCallback> mListeners = new ArraySet<>(4);
    /**
     * Binders currently classed as relation binders; whether a binder is in this set decides if an
     * upstream change is reported as created, updated or deleted.
     */
    private final Set<UserBinder> mRelationBinders;

    /**
     * Constructor for RelationBinderRepository.
     *
     * @param userBinderManager The repository providing all user binders
     */
    RelationBinderRepository(UserBinderRepository userBinderManager) {
        mUserBinderManager = userBinderManager;

        // put all relation binders to cache
        // list could be small, capacity N*2+1
        Collection<UserBinder> relationBinders = filter(mUserBinderManager.retrieve());
        // Capacity is twice the seed count plus one, so 3 seeded binders give 7, leaving room for
        // a few later additions without regrowing.
        mRelationBinders = new ArraySet<>(relationBinders.size() * 2 + 1);
        mRelationBinders.addAll(relationBinders);

        // Subscribing only after the cache is filled means events reaching mInnerListener are
        // compared against the seeded contents.
        mUserBinderManager.subscribe(mInnerListener);
    }

    /**
     * Null listeners are ignored, and adding the same listener twice keeps one entry because the
     * store is a set.
     */
    void subscribe(UserBindersInteractor.OnUserBinderCallback listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    void unsubscribe(UserBindersInteractor.OnUserBinderCallback listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    Collection<UserBinder> retrieve() {
        // Returns a copy, so callers cannot change the cache, and later cache changes do not alter
        // the returned list.
        return new ArrayList<>(mRelationBinders);
    }

    void cleanup() {
        // Detaching first stops upstream events from refilling the cache after it is cleared
        // below.
        mUserBinderManager.unsubscribe(mInnerListener);

        mListeners.clear();
        mRelationBinders.clear();
    }

    /**
     * Turns upstream events into events about relation binders only. onInit, onCreated and
     * onUpdated all go through the same sorting step, while onDeleted reports only binders that
     * were cached.
     */
    private final MXObjectsListener2<UserBinder> mInnerListener =
            new MXObjectsListener2<UserBinder>() {
                @Override
                public void onInit(Collection<UserBinder> userBinders) {
                    handleCreatedAndUpdated(userBinders);
                }

                @Override
                public void onCreated(Collection<UserBinder> userBinders) {
                    handleCreatedAndUpdated(userBinders);
                }

                @Override
                public void onUpdated(Collection<UserBinder> userBinders) {
                    handleCreatedAndUpdated(userBinders);
                }

                @Override
                public void onDeleted(Collection<UserBinder> userBinders) {
                    List<UserBinder> deletedList = new ArrayList<>(4);
                    for (UserBinder userBinder : userBinders) {
                        if (mRelationBinders.contains(userBinder)) {
                            // update cache
                            mRelationBinders.remove(userBinder);

                            // Bypass non-relation binders
                            deletedList.add(userBinder);
                        }
                    }

                    if (!deletedList.isEmpty()) {
                        // Iterates over a snapshot of the listeners, so a callback that subscribes
                        // or unsubscribes does not disturb the loop.
                        List<UserBindersInteractor.OnUserBinderCallback> listeners = new ArrayList<>(mListeners);
                        for (UserBindersInteractor.OnUserBinderCallback listener : listeners) {
                            listener.onUserBindersDeleted(deletedList);
                        }

                        Log.d(TAG, "subscribe update, deleted={}", deletedList.toArray());
                    }
                }

                // A relation binder that is already cached is reported as updated. A relation
                // binder not yet cached is added and reported as created. A cached binder that is
                // no longer a relation is removed and reported as deleted. Non-relation binders
                // that are not cached are ignored. For example, a new relation binder A and a
                // cached binder B that no longer qualifies give created=[A] and deleted=[B].
                private void handleCreatedAndUpdated(Collection<UserBinder> userBinders) {
                    List<UserBinder> createdList = new ArrayList<>(4);
                    List<UserBinder> updatedList = new ArrayList<>(4);
                    List<UserBinder> deletedList = new ArrayList<>(4);

                    for (UserBinder userBinder : userBinders) {
                        boolean isMyRelationBinder = RelationManager.isMyRelationConversation(userBinder);
                        boolean contained = mRelationBinders.contains(userBinder);
                        if (isMyRelationBinder) {
                            if (contained) {
                                updatedList.add(userBinder);
                            } else {
                                // update cache
                                mRelationBinders.add(userBinder);

                                createdList.add(userBinder);
                            }
                        } else {
                            if (contained) {
                                // update cache
                                mRelationBinders.remove(userBinder);

                                deletedList.add(userBinder);
                            }
                        }
                    }

                    // Each non-empty list goes to every listener in the order deleted, updated,
                    // created; an empty list produces no callback.
                    List<UserBindersInteractor.OnUserBinderCallback> listeners = new ArrayList<>(mListeners);
                    // callback in deleted -> updated -> created order.
                    if (!deletedList.isEmpty()) {
                        for (UserBindersInteractor.OnUserBinderCallback listener : listeners) {
                            listener.onUserBindersDeleted(deletedList);
                        }

                        Log.d(TAG, "subscribe update, deleted={}", deletedList.toArray());
                    }

                    if (!updatedList.isEmpty()) {
                        for (UserBindersInteractor.OnUserBinderCallback listener : listeners) {
                            listener.onUserBindersUpdated(updatedList);
                        }

                        Log.d(TAG, "subscribe update, updated={}", updatedList.toArray());
                    }

                    if (!createdList.isEmpty()) {
                        for (UserBindersInteractor.OnUserBinderCallback listener : listeners) {
                            listener.onUserBindersCreated(createdList);
                        }

                        Log.d(TAG, "subscribe update, created={}", createdList.toArray());
                    }
                }
            };

    /**
     * Returns a new list holding only the binders that RelationManager.isMyRelationConversation
     * accepts, in input order; an empty input gives an empty list.
     */
    private Collection<UserBinder> filter(Collection<UserBinder> userBinders) {
        Collection<UserBinder> relationBinders = new ArrayList<>(userBinders.size());
        for (UserBinder userBinder : userBinders) {
            if (RelationManager.isMyRelationConversation(userBinder)) {
                relationBinders.add(userBinder);
            }
        }

        return relationBinders;
    }
}
