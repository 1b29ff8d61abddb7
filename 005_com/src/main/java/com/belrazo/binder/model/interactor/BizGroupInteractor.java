/*
 * Declares business-group operations: browsing group units and their members, searching by tag or
 * by a list of emails, checking whether an email or phone number is registered, and reading public
 * teams with their members and shared binders. Each query returns void and hands its result to an
 * Interactor.Callback argument. Team changes go instead to the listener set through
 * setOnPublicTeamCallback.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BizGroupUnit;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;

import java.util.Collection;
import java.util.List;

public interface BizGroupInteractor extends Interactor {
    /**
     * Receives public team changes in separate created, deleted and updated batches.
     */
    interface OnPublicTeamCallback {
        void onTeamsCreated(Collection<UserTeam> teams);

        void onTeamsDeleted(Collection<UserTeam> teams);

        void onTeamsUpdated(Collection<UserTeam> teams);
    }

    void setOnPublicTeamCallback(OnPublicTeamCallback listener);

    void retrieveRootGroupUnits(Interactor.Callback<Collection<BizGroupUnit>> callback);

    /**
     * The start and limit arguments page through a unit's members; the same pair appears on the
     * unit-scoped member search.
     */
    void retrieveGroupMembers(BizGroupUnit unit, int start, int limit, Callback<List<BizGroupMember>> callback);

    void searchGroupUnits(BizGroupUnit unit, String tag, Callback<List<BizGroupUnit>> callback);

    void searchGroupMembers(List<String> emails, Callback<List<BizGroupMember>> callback);

    void searchGroupMembers(BizGroupUnit unit, String tag, int start, int limit, Callback<List<BizGroupMember>> callback);

    void fetchInternalGroupMembers(String tag, Callback<List<BizGroupMember>> callback);

    void checkEmailRegistered(@NonNull String tag, Callback<BizGroupMember> callback);

    void checkPhoneNumberRegistered(String tag, Callback<BizGroupMember>  callback);

    void subscribePublicTeam(Interactor.Callback<Collection<UserTeam>> callback);

    void retrievePublicTeam(Interactor.Callback<Collection<UserTeam>> callback);

    /**
     * groupId may be null according to its annotation, while the email and the callback are
     * required.
     */
    void retrieveGroupMember(@Nullable String groupId,
                             @NonNull String userEmail,
                             @NonNull Callback<BizGroupMember> callback);

    void updateGroupMember(String groupId, String userId, String corpUserId, Callback<Void> callback);

    void fetchTeamMembers(UserTeam team, Callback<List<BizGroupMember>> callback);

    void fetchSharedBinders(UserTeam team, Callback<List<UserBinder>> callback);

    void cleanup();
}
