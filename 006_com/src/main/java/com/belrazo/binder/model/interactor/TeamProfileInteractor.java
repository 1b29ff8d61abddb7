/*
 * Declares the contract for viewing and managing one user team. init binds the team and an
 * OnTeamProfileCallback; subscribe and unsubscribe control pushed changes to that team. The
 * rename, delete, membership, ownership and leave operations report their results through per-call
 * Callbacks. Pushed member and team changes arrive through the profile callback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.List;

public interface TeamProfileInteractor extends Interactor {

    /**
     * Init the interactor
     * @param userTeam
     * @param callback
     */
    void init(UserTeam userTeam, OnTeamProfileCallback callback);

    /**
     * Subscribe the user team
     */
    void subscribe();

    void unsubscribe();

    void updateTeamName(String teamName, Callback<UserTeam> callback);

    void deleteTeam(Callback<UserTeam> callback);

    void addMembers(InviteesVO inviteesVO, Callback<Void> callback);

    /**
     * Takes a TeamMember entity despite the VO-style parameter name, and completes with a
     * TeamMember.
     */
    void removeMember(TeamMember teamMemberVO, Callback<TeamMember> callback);

    void setAsTeamOwner(TeamMember teamMemberVO, Callback<TeamMember> callback);

    void leaveTeam(Callback<Void> callback);

    void retrieveTeamMembers(Callback<List<TeamMember>> callback);

    void cleanup();

    /**
     * Team profile callback
     */
    public interface OnTeamProfileCallback {

        void onTeamMembersAdded(List<TeamMember> teamMembers);

        void onTeamMembersUpdated(List<TeamMember> teamMembers);

        void onTeamMembersRemoved(List<TeamMember> teamMembers);

        /**
         * Receives the owner being replaced, not the new one.
         */
        void onTeamOwnerChanged(TeamMember oldOwner);

        void onTeamUpdated();
    }
}
