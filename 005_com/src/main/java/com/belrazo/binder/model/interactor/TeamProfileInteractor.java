/*
 * Declares operations on one team's profile (rename, delete, add or remove members, transfer
 * ownership, leave), each reporting its outcome through a Callback, plus a listener interface for
 * membership and team change events.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.List;

public interface TeamProfileInteractor extends Interactor {

    /**
     * Member events carry the affected members as a list; an owner change carries a single member.
     */
    interface OnTeamProfileCallback {
        void onTeamMembersAdded(List<TeamMember> members);

        void onTeamMembersUpdated(List<TeamMember> members);

        void onTeamMembersRemoved(List<TeamMember> members);

        void onTeamOwnerChanged(TeamMember teamMember);

        void onTeamUpdated();
    }

    /**
     * Binds the team and event listener.
     */
    void init(UserTeam team, OnTeamProfileCallback l);

    void subscribe();

    void unsubscribe();

    void updateTeamName(String name, Callback<UserTeam> callback);

    void deleteTeam(Callback<UserTeam> callback);

    void addMembers(InviteesVO inviteesVO, Callback<Void> callback);

    void removeMember(TeamMember member, Callback<TeamMember> callback);

    void setAsTeamOwner(TeamMember member, Callback<TeamMember> callback);

    void leaveTeam(Callback<Void> callback);

    void subscribeTeamMembers(Callback<List<TeamMember>> callback);

    void cleanup();
}
