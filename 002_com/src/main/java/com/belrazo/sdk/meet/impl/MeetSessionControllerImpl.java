/*
 * Holds the host app's hooks for one meeting session: action listeners for invite, profile, leave,
 * view switching, file sharing and two-factor prompts, callbacks that receive the audio and
 * speaker buttons, and an optional session config. When a session is given, the constructor
 * registers the controller in ActionListenerManager, keyed by the current live meet's ID. The
 * public getters return whatever was last set, or null if nothing was. createMeetFragment picks
 * the screen to show for the session, and cleanup clears every hook and unregisters, but only once
 * no meeting is in progress.
 */
package com.belrazo.sdk.meet.impl;

import android.support.v4.app.Fragment;
import android.widget.ImageButton;

import com.belrazo.binder.ui.call.mxaudio.AudioCallFragment;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.meet.LiveMeetFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;
import com.belrazo.sdk.meet.controller.MeetSessionController;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

public class MeetSessionControllerImpl implements MeetSessionController {

    private static final String TAG = "MeetSessionControllerImpl";

    /**
     * May be null; createMeetFragment, cleanup and checkup each check for that before using it.
     */
    private final MeetSession meetSession;
    private ActionListener<Void> inviteMemberActionListener;
    private ActionListener<User> memberProfileActionListener;
    private ActionListener<Void> endOrLeaveMeetActionListener;
    private ActionListener<Void> switchToNormalViewActionListener;
    private ActionListener<Void> switchToFloatingViewActionListener;
    private ActionListener<Void> addSharingFilesActionListener;
    private ActionListener<Void> moreFilesActionListener;

    private ActionListener<ApiCallback<Boolean>> twoFactorActionListener;

    private ApiCallback<ImageButton> onAudioButtonCreatedCallback;
    private ApiCallback<ImageButton> onSpeakerButtonCreatedCallback;

    private MeetSessionConfig meetSessionConfig;

    public MeetSessionControllerImpl(MeetSession meetSession) {
        this.meetSession = meetSession;
        if (meetSession != null) {
            // The key is the meet ID held by LiveMeetManager at this moment, not one read from
            // meetSession. cleanup removes the entry under meetSession.getMeet().getID(), so the
            // two must be the same ID for the registration to be removed.
            ActionListenerManager.getInstance().putObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController", this);
        }
    }

    @Override
    public Fragment createMeetFragment() {
        Log.i(TAG, "createMeetFragment() called");

        if (meetSession == null) {
            Log.e(TAG, "meetSession can not be null, maybe you create MeetSessionController with null!!!");
            return null;
        }

        // An existing audio call session takes precedence: whenever MXAudioCallManager has one,
        // the audio call screen is returned instead of the live meet screen.
        if (MXAudioCallManager.getInstance().getCallSession() != null) {
            Log.i(TAG, "createMeetFragment: it is audio call");
            return new AudioCallFragment();
        } else {
            return new LiveMeetFragment();
        }
    }

    @Override
    public MeetSession getMeetSession() {
        return meetSession;
    }

    @Override
    public void setMeetSessionConfig(MeetSessionConfig config) {
        this.meetSessionConfig = config;
    }

    @Override
    public void setInviteMemberActionListener(ActionListener<Void> inviteMemberActionListener) {
        this.inviteMemberActionListener = inviteMemberActionListener;
    }

    @Override
    public void setMemberProfileActionListener(ActionListener<User> actionListener) {
        this.memberProfileActionListener = actionListener;
    }

    @Override
    public void setEndOrLeaveMeetActionListener(ActionListener<Void> listener) {
        this.endOrLeaveMeetActionListener = listener;
    }

    @Override
    public void setSwitchToNormalViewActionListener(ActionListener<Void> listener) {
        this.switchToNormalViewActionListener = listener;
    }

    @Override
    public void setSwitchToFloatingViewActionListener(ActionListener<Void> listener) {
        this.switchToFloatingViewActionListener = listener;
    }

    @Override
    public void setAddSharingFilesActionListener(ActionListener<Void> actionListener) {
        this.addSharingFilesActionListener = actionListener;
    }

    @Override
    public void set2FAActionListener(ActionListener<ApiCallback<Boolean>> actionListener) {
        this.twoFactorActionListener = actionListener;
    }

    @Override
    public void setMoreFilesActionListener(ActionListener<Void> moreFilesActionListener) {
        this.moreFilesActionListener = moreFilesActionListener;
    }

    @Override
    public void setOnAudioButtonCreatedCallback(ApiCallback<ImageButton> callback) {
        this.onAudioButtonCreatedCallback = callback;
    }

    @Override
    public void setOnSpeakerButtonCreatedCallback(ApiCallback<ImageButton> callback) {
        this.onSpeakerButtonCreatedCallback = callback;
    }

    @Override
    public void cleanup() {
        // While a meeting is in progress, cleanup returns at once and leaves every listener, the
        // config and the registration in place. It must be called again after the meeting ends to
        // release them.
        if (LiveMeetManager.isMeetInProgress()) {
            return;
        }
        setEndOrLeaveMeetActionListener(null);
        setInviteMemberActionListener(null);
        setMemberProfileActionListener(null);
        setSwitchToNormalViewActionListener(null);
        setSwitchToFloatingViewActionListener(null);
        setMeetSessionConfig(null);
        setAddSharingFilesActionListener(null);
        set2FAActionListener(null);
        setOnAudioButtonCreatedCallback(null);
        setOnSpeakerButtonCreatedCallback(null);
        setMoreFilesActionListener(null);
        // Unregisters only after the hooks are cleared; with a null session the constructor
        // registered nothing, so nothing is removed.
        if (meetSession != null) {
            ActionListenerManager.getInstance().removeObject(meetSession.getMeet().getID(), "MeetSessionController");
        }
    }

    public void checkup() {
        if (meetSession != null) {
            // The cast requires the session passed to the constructor to be a MeetSessionImpl; any
            // other implementation throws ClassCastException here.
            MeetSessionImpl meetSession = (MeetSessionImpl) this.meetSession;
            meetSession.checkup();
        }
    }

    public ActionListener<Void> getInviteMemberActionListener() {
        return inviteMemberActionListener;
    }

    public ActionListener<User> getMemberProfileActionListener() {
        return memberProfileActionListener;
    }

    public ActionListener<Void> getEndOrLeaveMeetActionListener() {
        return endOrLeaveMeetActionListener;
    }

    public ActionListener<Void> getSwitchToNormalViewActionListener() {
        return switchToNormalViewActionListener;
    }

    public ActionListener<Void> getSwitchToFloatingViewActionListener() {
        return switchToFloatingViewActionListener;
    }

    public MeetSessionConfig getMeetSessionConfig() {
        // With no config set, a new default MeetSessionConfig is built on each call and not
        // stored, so changes made to the returned object are lost; to keep changes, set a config
        // through setMeetSessionConfig.
        if (meetSessionConfig == null) {
            return new MeetSessionConfig();
        }
        return meetSessionConfig;
    }

    public ActionListener<Void> getAddSharingFilesActionListener() {
        return addSharingFilesActionListener;
    }

    public ActionListener<ApiCallback<Boolean>> get2FAActionListener() {
        return twoFactorActionListener;
    }

    public ApiCallback<ImageButton> getOnAudioButtonCreatedCallback() {
        return onAudioButtonCreatedCallback;
    }

    public ApiCallback<ImageButton> getOnSpeakerButtonCreatedCallback() {
        return onSpeakerButtonCreatedCallback;
    }

    public ActionListener<Void> getMoreFilesActionListener() {
        return moreFilesActionListener;
    }
}
