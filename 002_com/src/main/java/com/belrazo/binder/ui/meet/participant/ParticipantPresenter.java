/*
 * Declares the operations the participant list view hands to its presenter: audio control, role
 * changes, re-invites, waiting-room approval and removal, room-user subscription and the
 * meeting-lock query.
 */
package com.belrazo.binder.ui.meet.participant;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * ParticipantView is the view type and Void the initialize argument, which the fragment passes as
 * null.
 */
public interface ParticipantPresenter extends MvpPresenter<ParticipantView, Void> {
    void mute(SessionRoster roster);

    void muteMyself();

    void unmuteMyself();

    void unmute(SessionRoster selRoster);

    void setHostTo(SessionRoster participants);

    void setPresenterTo(SessionRoster participants);

    void reInvite(SessionRoster roster);

    void reclaimHost();

    void muteAll();

    void leaveVoip();

    void sameUserWithHost(SessionRoster asHost);

    void sameUserWithHost();

    void onApproved(SessionRoster roster);

    void onDenied(SessionRoster roster);

    void onRemoveParticipant(SessionRoster roster);

    void onRemoveApproveRoster(SessionRoster roster);

    void subscribeRoomUsers();

    boolean isMeetLocked();
}
