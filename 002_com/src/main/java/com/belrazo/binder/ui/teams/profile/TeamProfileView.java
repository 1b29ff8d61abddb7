/*
 * Lists the screen actions the team profile presenter calls: loading and incrementally updating
 * the member list, reporting rename, delete and leave outcomes with error codes, confirmations and
 * errors, call and meet progress, and navigation to a call or meet.
 */
package com.belrazo.binder.ui.teams.profile;

import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface TeamProfileView extends MvpView {
    void setListItems(List<TeamMember> members);

    void updateActionBar(UserTeam team);

    void onChangeTeamNameSuccess(UserTeam team);

    void onChangeTeamNameFailed(int errorCode);

    void showTeamNotEmptyError();

    void showDeleteTeamConfirm(UserTeam team);

    void onDeleteTeamSuccess();

    void onDeleteTeamFailed(int errorCode);

    void onLeaveTeamSuccess();

    void onLeaveTeamFailed(int errorCode);

    void notifyItemsAdded(List<TeamMember> members);

    void notifyItemsUpdated(List<TeamMember> members);

    void notifyItemsDeleted(List<TeamMember> members);

    /**
     * startAudioCall passes the TeamMember it was given here.
     */
    void navigateToCall(UserObject peer);

    void showCallFailedAlert();

    void showAudioCallProgress();

    void showStartMeetProgress();

    void navigateToMeet();
}
