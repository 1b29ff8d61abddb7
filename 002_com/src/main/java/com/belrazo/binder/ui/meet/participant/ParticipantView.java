/*
 * Declares the callbacks ParticipantPresenterImpl drives on the participant screen: the initial
 * list, roster and presenter changes, alerts and toasts, invite results, footer state, audio
 * quality and the waiting-room user list.
 */
package com.belrazo.binder.ui.meet.participant;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.VoipProvider;

import java.util.List;

public interface ParticipantView extends MvpView {

    /**
     * When the rosters have been initialized
     */
    void setListItems(List<Participant> participants);


    void onUserRosterEnter(SessionRoster roster);

    void onUserRosterUpdated(SessionRoster roster);

    void onUserRosterLeft(SessionRoster roster);

    void onPresenterChanged();

    void showAlert(int resId);

    void showInviteSuccess();

    /**
     * Receives true only when IsSameUser succeeds for the host and the current user.
     */
    void updateFooterView(boolean enable);

    void notifyAudioQualityUpdated(List<VoipProvider.VoipQualityData> qualityDatas);

    void showToastMessage(int resId);

    void onRoomUsersCreated(List<SessionRoster> rosters);

    void onRoomUsersUpdate(List<SessionRoster> rosters);

    void onRoomUsersDeleted(List<SessionRoster> rosters);

    void setRoomUsers(List<SessionRoster> rosters);

    /**
     * Receives the unboxed flag from self event 267.
     */
    void canInviteMember(boolean canInvite);
}
