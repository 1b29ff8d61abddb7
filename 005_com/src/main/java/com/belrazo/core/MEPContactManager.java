/*
 * Gives one entry point to the user's contacts. It builds a relation cache, a contact cache, a
 * collaborator cache over both of them, a relation manager and an organization-member searcher,
 * and hands lookups, paging, server search and listener subscriptions to them. A team subscription
 * started in the constructor keeps the team list that isMyTeam checks. Local keyword searches scan
 * the cached lists and match the query case-insensitively against nine user fields.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserTeamsInteractor;
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.isdk.MxBinderSdk;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class MEPContactManager {
    /**
     * Serves paging, cached pages and server-side search; it shares relationStore with the other
     * components.
     */
    private final OrgMemberManager contactSearcher;

    private final UserRelationCache relationStore;
    private final UserContactCache contactStore;
    /**
     * Built from relationStore and contactStore, so both must exist first; the constructor creates
     * them in that order.
     */
    private final ContactCache collaboratorStore;

    private final RelationManager relationManager;
    private final UserTeamsInteractor userTeamsInteractor = new UserTeamsInteractorImpl();
    /**
     * Empty until the first subscription result, after which each result replaces the whole
     * collection.
     */
    private Collection<UserTeam> myTeams = Collections.emptyList();

    /**
     * relationStore and contactStore are created first because every later component takes one or
     * both of them.
     */
    MEPContactManager(@NonNull MxBinderSdk sdk, ConversationManager conversationManager) {
        this.relationStore = new UserRelationCache(sdk);
        this.contactStore = new UserContactCache(sdk);
        this.collaboratorStore = new ContactCache(relationStore, contactStore);

        this.relationManager = new RelationManager(conversationManager, relationStore);

        this.contactSearcher = new OrgMemberManager(sdk, relationStore);

        // Subscribe to user teams right away; the results are kept for isMyTeam.
        userTeamsInteractor.subscribe(new Interactor.Callback<Collection<UserTeam>>() {
            @Override
            public void onCompleted(Collection<UserTeam> result) {
                myTeams = result;
            }

            // Errors leave myTeams unchanged, so isMyTeam keeps using the last known teams.
            @Override
            public void onError(int errCode, String message) {

            }
        });
    }

    /**
     * Releases the searcher, the relation manager and the collaborator cache, cleans up the
     * relation cache and ends the team subscription.
     */
    void cleanup() {
        contactSearcher.release();
        relationManager.release();
        collaboratorStore.release();
        relationStore.cleanup();
        userTeamsInteractor.cleanup();
    }

    /**
     * Looks in the combined collaborator cache, whereas findContact reads only the contact cache
     * and findRelation only the relation cache.
     */
    @Nullable
    public UserContact findCollaborator(@NonNull final String byId) {
        return collaboratorStore.findContact(byId);
    }

    @Nullable
    public UserContact findContact(@NonNull final String byId) {
        return contactStore.getByUserId(byId);
    }

    @Nullable
    public UserRelation findRelation(@NonNull final String byId) {
        return relationStore.findByUserId(byId);
    }

    RelationManager getRelationManager() {
        return relationManager;
    }

    /**
     * Scans the teams linearly and returns false before the first subscription result arrives.
     */
    public boolean isMyTeam(String teamId) {
        for (UserTeam team : myTeams) {
            if (team.getTeamId().equals(teamId)) {
                return true;
            }
        }
        return false;
    }

    public boolean isCollaborator(@NonNull final UserObject user) {
        return collaboratorStore.hasContact(user);
    }

    public boolean isMyRelationConversation(@NonNull final UserBinder binder) {
        return RelationManager.isMyRelationConversation(binder);
    }

    public boolean isMyRelationConversation(@NonNull final BinderObject binder) {
        return RelationManager.isMyRelationConversation(binder);
    }

    /**
     * Passes every argument unchanged to the member searcher; pages arrive through callback.
     */
    public void retrieve(@Nullable final Filter filter,
                         final long start,
                         final boolean forward,
                         final boolean includeInactive,
                         @NonNull final PagingCallback callback) {
        contactSearcher.loadPage(filter, start, forward, includeInactive, callback);
    }

    public void retrieveCache(@Nullable final Filter filter,
                              @NonNull final PagingCallback callback) {
        contactSearcher.getCachedUsers(filter, callback);
    }

    /**
     * Returns a copy, so callers can change the list without touching the cache.
     */
    public List<UserRelation> retrieveUnSortedRelations() {
        return new ArrayList<>(relationStore.getObjects());
    }

    public List<UserContact> retrieveUnsortedCollaborators() {
        return new ArrayList<>(collaboratorStore.getContacts());
    }

    public void search(@NonNull final String query,
                       @Nullable final Filter filter,
                       final long start,
                       final boolean forward,
                       final boolean includeInactive,
                       @NonNull final PagingCallback callback) {
        contactSearcher.searchUsers(query, filter, start, forward, includeInactive, callback);
    }

    /**
     * Wraps the id as a one-element list and completes with null when nothing is found, or with
     * the first member otherwise.
     */
    public void search(@NonNull final String userId,
                       @NonNull final Interactor.Callback<BizGroupMember> callback) {
        search(Collections.singletonList(userId),
                new Interactor.Callback<List<BizGroupMember>>() {
                    @Override
                    public void onCompleted(List<BizGroupMember> result) {
                        if (CollectionUtil.isEmpty(result)) {
                            callback.onCompleted(null);
                        } else {
                            callback.onCompleted(result.get(0));
                        }
                    }

                    @Override
                    public void onError(int errCode, String message) {
                        callback.onError(errCode, message);
                    }
                });
    }

    public void search(@NonNull final List<String> userIds,
                       @NonNull final Interactor.Callback<List<BizGroupMember>> callback) {
        contactSearcher.findUsersByIds(userIds, callback);
    }

    /**
     * Keeps the cache's order. StringUtils.containsIgnoreCase is true for an empty query on any
     * non-null text, so an empty keyword matches every contact that has at least one non-null
     * field.
     */
    public List<UserContact> searchUnsortedCollaborators(@NonNull final String keyword) {
        List<UserContact> contacts = collaboratorStore.getContacts();
        List<UserContact> matchedContacts = new ArrayList<>(contacts.size());
        for (UserContact contact : contacts) {
            if (matchesKeyword(keyword, contact)) {
                matchedContacts.add(contact);
            }
        }

        return matchedContacts;
    }

    public List<UserRelation> searchUnsortedRelations(@NonNull final String keyword) {
        // Works on a copy of the relation cache, in its order.
        List<UserRelation> relations = retrieveUnSortedRelations();
        List<UserRelation> matchedRelations = new ArrayList<>(relations.size());
        for (UserRelation relation : relations) {
            if (matchesKeyword(keyword, relation)) {
                matchedRelations.add(relation);
            }
        }

        return matchedRelations;
    }

    public void subscribeCollaborators(@NonNull final MXObjectsListener2<UserContact> listener) {
        collaboratorStore.addListener(listener);
    }

    public void subscribeRelations(@NonNull final MXObjectsListener2<UserRelation> listener) {
        relationStore.addListener(listener);
    }

    public void unsubscribeCollaborators(@NonNull final MXObjectsListener2<UserContact> listener) {
        collaboratorStore.removeListener(listener);
    }

    public void unsubscribeRelations(@NonNull final MXObjectsListener2<UserRelation> listener) {
        relationStore.removeListener(listener);
    }

    public interface Filter {
        boolean isMatched(@NonNull final UserObject user);
    }

    /**
     * Each call delivers one page; hasMore and total describe the rest of the result set.
     */
    public interface PagingCallback {
        void onSuccess(@NonNull final List<UserObject> partialResults,
                       final boolean hasMore,
                       final long total);

        void onFailure(final int errCode, final String errMsg);
    }

    /**
     * Checks the fields in order and stops at the first match; a null field never matches, because
     * containsIgnoreCase returns false for null.
     */
    private static boolean matchesKeyword(@NonNull final String query, @NonNull final UserObject user) {
        if (StringUtils.containsIgnoreCase(user.getFirstName(), query)) {
            return true;
        }

        if (StringUtils.containsIgnoreCase(user.getLastName(), query)) {
            return true;
        }

        if (StringUtils.containsIgnoreCase(user.getName(), query)) {
            return true;
        }

        if (StringUtils.containsIgnoreCase(user.getDisplayId(), query)) {
            return true;
        }

        if (StringUtils.containsIgnoreCase(user.getEmail(), query)) {
            return true;
        }

        if (StringUtils.containsIgnoreCase(user.getJobTitle(), query)) {
            return true;
        }

        if (StringUtils.containsIgnoreCase(user.getPhoneNum(), query)) {
            return true;
        }

        if (StringUtils.containsIgnoreCase(user.getExtPhoneNum(), query)) {
            return true;
        }

        if (StringUtils.containsIgnoreCase(user.getWorkPhoneNum(), query)) {
            return true;
        }

        return false;
    }
}
