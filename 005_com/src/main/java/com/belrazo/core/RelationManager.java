package com.belrazo.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.ArraySet;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;

/**
 * RelationManager, use to query (a user)'s relation ({@link UserRelation}).
 * A {@link UserRelation} is the relation between current user and another user(User). For
 * example, There are three users: A, B, and C(current user). A's UserRelation is about
 * the relation between C and A and B's UserRelation is about the relation between C and B.
 */
public final class RelationManager {
    private static final String TAG = "RelationManager";

    /**
     * RelationChangeListener, triggered when the relation data changed.
     */
    public interface OnRelationListener {
        /**
         * Callback triggered when the relation data changed.
         *
         * @param relation the updated relation.
         */
        void onRelationUpdated(UserRelation relation);

        /**
         * Callback triggered when the relation data removed.
         *
         * @param relation the deleted relation.
         */
        void onRelationDeleted(UserRelation relation);
    }

    public static BinderMember findClientMember(@NonNull UserBinder binder) {
        return findClientMember(binder.getInnerBinder());
    }

    /**
     * Returns the first external member, checking active members before deleted ones. Returns null
     * when the binder has neither.
     */
    public static BinderMember findClientMember(@NonNull BinderObject binder) {
        // Check active members
        for (BinderMember user : binder.getMembers()) {
            if (user.isExternalUser()) {
                return user;
            }
        }

        // If the client has been removed from the binder, the binder have no
        // client member any more. So we have to check the deleted member in
        // the binder.
        for (BinderMember user : binder.getDeletedMembers()) {
            if (user.isExternalUser()) {
                return user;
            }
        }
        // If the binder has no client, still can't find it...
        return null;
    }

    public static boolean isMyRelationConversation(@NonNull UserBinder binder) {
        return ConversationManager.isMyRelationConversation(binder);
    }

    /**
     * A binder that is not a relation never qualifies. Otherwise an external current user
     * qualifies by membership and an internal one by ownership.
     */
    public static boolean isMyRelationConversation(@NonNull BinderObject binder) {
        if (!binder.isRelation()) {
            return false;
        }

        // An external current user must be a member of the relation conversation.
        Me currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (currentUser.isExternalUser()) {
            return hasMember(binder, currentUser);
        }

        // Otherwise the relation conversation must be owned by the current user.
        BinderMember owner = binder.getOwner();
        return owner != null && owner.isMyself();
    }

    /**
     * Members are matched by user id only.
     */
    private static boolean hasMember(@NonNull BinderObject binder, @NonNull UserObject userObject) {
        for (BinderMember user : binder.getMembers()) {
            if (user.getUserId().equals(userObject.getUserId())) {
                return true;
            }
        }
        return false;
    }

    private final ConversationManager conversationManager;

    private final UserRelationCache relationStore;

    /**
     * Listeners are grouped per relation, and ArrayMap finds keys by hashCode and equals. A
     * relation object reported by the store reaches listeners registered under another instance
     * only if the two compare equal.
     */
    private final ArrayMap<UserRelation, ArraySet<OnRelationListener>> listenersByRelation = new ArrayMap<>();

    private final MXObjectsListener2<UserRelation> relationListener
            = new MXObjectsListener2<UserRelation>() {
        // Initial and newly created relations are not dispatched to listeners. Created ones are
        // only logged.
        @Override
        public void onInit(Collection<UserRelation> usersInfo) {
        }

        @Override
        public void onCreated(Collection<UserRelation> usersInfo) {
            Log.d(TAG, "onRelationsCreated, " + CollectionUtil.toString(usersInfo));
        }

        @Override
        public void onUpdated(Collection<UserRelation> usersInfo) {
            Log.d(TAG, "onRelationsUpdated, " + CollectionUtil.toString(usersInfo));

            for (UserRelation userRelation : usersInfo) {
                ArraySet<OnRelationListener> listeners = listenersByRelation.get(userRelation);
                if (listeners == null) {
                    // The relation was not be subscribed by any listener.
                    continue;
                }

                for (OnRelationListener listener : new ArrayList<>(listeners)) {
                    listener.onRelationUpdated(userRelation);
                }
            }
        }

        @Override
        public void onDeleted(Collection<UserRelation> usersInfo) {
            Log.d(TAG, "onRelationsDeleted, " + CollectionUtil.toString(usersInfo));

            for (UserRelation userRelation : usersInfo) {
                ArraySet<OnRelationListener> listeners = listenersByRelation.get(userRelation);
                if (listeners == null) {
                    // The relation was not be subscribed any listener.
                    continue;
                }

                for (OnRelationListener listener : new ArrayList<>(listeners)) {
                    listener.onRelationDeleted(userRelation);
                }

                // After notifying, the relation's listener set is dropped, so listeners must
                // subscribe again if the relation reappears.
                listenersByRelation.remove(userRelation);
            }
        }
    };

    RelationManager(ConversationManager conversationManager, UserRelationCache relationStore) {
        this.conversationManager = conversationManager;
        this.relationStore = relationStore;

        this.relationStore.addListener(relationListener);
    }

    /**
     * Clears all subscriptions and detaches from the store listener.
     */
    void release() {
        listenersByRelation.clear();

        relationStore.removeListener(relationListener);
    }

    /**
     * Find cached data of relation
     * @param userId target userId
     */
    @Deprecated
    public @Nullable UserRelation findRelation(@NonNull String userId) {
        return relationStore.findByUserId(userId);
    }

    /**
     * For an internal current user the other party is the client member, otherwise it is the
     * binder owner. Returns null when the binder is not my relation conversation or no such user
     * is found.
     */
    public UserRelation findRelation(@NonNull UserBinder conversation) {
        if(!isMyRelationConversation(conversation)) {
            return null;
        }

        UserObject user;
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser()) {
            user = findClientMember(conversation);
        } else {
            user = conversation.getOwner();
        }

        if (null == user) {
            return null; // No target user found.
        }

        return findRelation(user.getUserId());
    }

    /**
     * Same resolution as the UserBinder overload, applied to a BinderObject.
     */
    public UserRelation findRelation(@NonNull BinderObject binder) {
        if(!isMyRelationConversation(binder)) {
            return null;
        }

        UserObject user;
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser()) {
            user = findClientMember(binder);
        } else {
            user = binder.getOwner();
        }

        if (null == user) {
            return null; // No target user found.
        }

        return findRelation(user.getUserId());
    }

    /**
     * Subscribe the relation update events.
     * @param relation the relation to watch.
     * @param listener the target listener.
     */
    public void subscribeRelationUpdated(UserRelation relation,
                                         OnRelationListener listener) {
        Log.d(TAG, "subscribeRelationUpdated(), userRelation: {}",
                relation == null ? "null" : relation.toString());

        // A null relation is accepted and used as a key like any other. A listener set is created
        // on the first subscription, with capacity 4.
        ArraySet<OnRelationListener> listeners = listenersByRelation.get(relation);
        if (listeners == null) {
            listeners = new ArraySet<>(4);
            listenersByRelation.put(relation, listeners);
        }

        listeners.add(listener);
    }

    /**
     * Unsubscribe the relation update events.
     * @param relation the watched relation.
     * @param listener the target listener.
     */
    public void unsubscribeRelationUpdated(UserRelation relation,
                                           OnRelationListener listener) {
        ArraySet<OnRelationListener> listeners = listenersByRelation.get(relation);
        if (listeners != null) {
            listeners.remove(listener);
            // Empty sets are removed, so the map holds only relations that have at least one
            // listener.
            if (listeners.isEmpty()) {
                listenersByRelation.remove(relation);
            }
        }
    }
}
