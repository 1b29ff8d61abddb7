/*
 * Declares a contract, extending Interactor, for reading and changing UserTeam collections and
 * their members. Most operations report results through a Callback, while subscribeManagedTeams
 * and retrieveCollabTeams return a non-null collection directly, and team changes arrive as
 * created, deleted or updated batches through OnUserTeamCallback.
 */
package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.UserContactSearchItem;

import java.util.Collection;
import java.util.List;

public interface UserTeamsInteractor extends Interactor {

    /**
     * Constant available to every implementation; no method declared here refers to it.
     */
    int MAX_CLIENTS_COUNT = 40;

    /**
     * Each method receives the whole batch of affected teams rather than one team per call.
     */
    interface OnUserTeamCallback {
        void onTeamsCreated(Collection<UserTeam> teams);

        void onTeamsDeleted(Collection<UserTeam> teams);

        void onTeamsUpdated(Collection<UserTeam> teams);
    }

    void setOnUserTeamCallback(OnUserTeamCallback callback);

    void subscribe(Callback<Collection<UserTeam>> callback);

    void retrieveTeams(Callback<Collection<UserTeam>> callback);

    void retrieveManagedTeams(Callback<Collection<UserTeam>> callback);

    /**
     * Unlike the Callback-based retrieve methods, this takes a non-null listener and returns a
     * non-null collection.
     */
    @NonNull
    Collection<UserTeam> subscribeManagedTeams(@NonNull OnUserTeamCallback callback);

    @NonNull
    Collection<UserTeam> retrieveCollabTeams();

    void createTeam(String teamName, Callback<UserTeam> callback);

    UserObject getContactByPhoneNum(String phone);

    UserObject getContactByUserId(String id);

    void search(String name, Callback<List<UserContactSearchItem>> callback);

    /**
     * Assigning takes a list of user ids, while unAssignToClientGroup takes one UserObject, so
     * removing several users needs one call each.
     */
    void assignToClientGroup(@NonNull List<String> userIds, @NonNull UserTeam team, Callback<Void> callback);

    void retrieveClientGroupMembersAndManagers(UserTeam team, Callback<List<BizGroupMember>> callback, boolean refresh);

    void unAssignToClientGroup(@NonNull UserObject user, @NonNull UserTeam team, Callback<Void> callback);

    void cleanup();

    void downloadAvatar(@NonNull String userId, @Nullable EntityBase.OnDownloadListener listener);
}
