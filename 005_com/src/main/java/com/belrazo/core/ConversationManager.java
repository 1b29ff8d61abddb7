package com.belrazo.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArraySet;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The current user's conversations, as the user binder cache holds them: hands their changes on
 * to subscribers and finds the conversation held with another user.
 */
public final class ConversationManager {

    private final UserBinderCache binderCache;

    private final ArraySet<MXObjectsListener<UserBinder>> listeners = new ArraySet<>();

    /**
     * The initial set is not handed on: subscribers hear of conversations created, updated or
     * deleted after they subscribe.
     */
    private final MXObjectsListener2<UserBinder> cacheListener = new MXObjectsListener2<UserBinder>() {
        @Override
        public void onInit(Collection<UserBinder> objects) {
        }

        @Override
        public void onCreated(Collection<UserBinder> objects) {
            for (MXObjectsListener<UserBinder> l : new ArrayList<>(listeners)) {
                l.onCreated(objects);
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> objects) {
            for (MXObjectsListener<UserBinder> l : new ArrayList<>(listeners)) {
                l.onUpdated(objects);
            }
        }

        @Override
        public void onDeleted(Collection<UserBinder> objects) {
            for (MXObjectsListener<UserBinder> l : new ArrayList<>(listeners)) {
                l.onDeleted(objects);
            }
        }
    };

    ConversationManager(@NonNull UserBinderCache binderCache, SRManager srManager, ACDManager acdManager, Context context) {
        this.binderCache = binderCache;
        this.binderCache.addListener(cacheListener);
    }

    public static boolean isMyRelationConversation(@NonNull UserBinder binder) {
        return RelationManager.isMyRelationConversation(binder.getInnerBinder());
    }

    public void subscribeConversations(@NonNull MXObjectsListener<UserBinder> listener) {
        listeners.add(listener);
    }

    public void unsubscribeConversations(@NonNull MXObjectsListener<UserBinder> listener) {
        listeners.remove(listener);
    }

    /**
     * The relation conversation of the current user in which the given user is a member.
     */
    @Nullable
    public UserBinder findMyRelationConversation(@NonNull String userId) {
        for (UserBinder binder : binderCache.getObjects()) {
            if (binder.isRelation() && isMyRelationConversation(binder) && hasMember(binder, userId)) {
                return binder;
            }
        }
        return null;
    }

    /**
     * The direct conversation (not a relation one) between the current user and the given user:
     * the two of them are its only members.
     */
    @Nullable
    public UserBinder findPrivateConversation(@NonNull String userId) {
        for (UserBinder binder : binderCache.getObjects()) {
            if (!binder.isConversation() || binder.isRelation()) {
                continue;
            }
            List<BinderMember> members = binder.getInnerBinder().getMembers();
            if (members.size() == 2 && hasMember(binder, userId)) {
                return binder;
            }
        }
        return null;
    }

    private static boolean hasMember(@NonNull UserBinder binder, @NonNull String userId) {
        for (BinderMember member : binder.getInnerBinder().getMembers()) {
            if (userId.equals(member.getUserId())) {
                return true;
            }
        }
        return false;
    }

    void release() {
        listeners.clear();
        binderCache.removeListener(cacheListener);
    }
}
