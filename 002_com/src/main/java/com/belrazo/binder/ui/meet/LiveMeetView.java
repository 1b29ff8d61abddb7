/*
 * Declares the callbacks through which a live-meet presenter drives its screen. They cover meet
 * identity and leave or end results, host and presenter changes, video and camera events, and
 * screen and file sharing with annotation and bubble menus. They also cover the chat badge,
 * invitations, recording state, speaker and audio routing, call state, locking and peer details.
 * It extends both MvpView and Chronometer.OnChronometerTickListener, so an implementation also
 * receives timer ticks. Most outcomes come as a pair: a success method and a failure method
 * carrying an error code and message.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.RectF;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.util.Chronometer;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.call.model.CallState;

/**
 * View layer of live meet.
 *
 */
public interface LiveMeetView extends MvpView, Chronometer.OnChronometerTickListener {

    void setMeetId(String meetId);

    void setAudioButtonStatus(SessionRoster myself);

    void onMeetLeft();

    void onMeetLeftFailed(int errCode, String errMsg);

    void setLeaveButton(boolean show);

    void switchToPanel(int panel);

    void onMeetEnded();

    void onPresenterChanged(SessionRoster presenter);

    void onHostChanged(boolean localIsHost);

    /****************************Video********************************/
    void onReclaimHostSuccess();

    void onReclaimHostFailed(int errCode, String errString);

    void onVideoSessionJoinSuccess();

    void onVideoSessionJoinFailed(int err, String errString);

    void onVideoSessionLeaveSuccess();

    void onCameraOpened();

    void onCameraClosed();

    /****************************Sharing********************************/

    void onScreenShareStarted();

    void onScreenShareEnded();

    void onFileShareStarted();

    void onFileShareEnded();

    void onPickImage();

    void onEditSignature();

    /**
     * Passes the bounds of the selected content, its draw style and an active flag.
     * onHideAnnotSelectContextMenu is the matching hide call.
     */
    void onShowAnnotContextMenu(RectF contentRect, ShapeDrawStyle style, boolean activeFlag);

    void onHideAnnotSelectContextMenu();

    /**
     * onCreateBubble and onEditBubble take plain Object arguments, so the interface itself does
     * not constrain what point or bubble value is passed.
     */
    void onCreateBubble(Object point);

    void onEditBubble(Object bubble);

    void onShowBubblePlayIndicator(boolean show, RectF bubbleRect);

    void onSharingPageSwitched();

    void onUndoRedoChanged(boolean undoEnabled, boolean redoEnabled);

    /****************************Message********************************/
    void setChatBadge(int unreadNumber) throws ChatWindowAlreadyShownException;

    /****************************Dialog********************************/
    class ChatWindowAlreadyShownException extends Exception {

        /**
         * The checked exception is nested here so setChatBadge can declare it. This no-argument
         * form leaves the detail message null.
         */
        public ChatWindowAlreadyShownException() {
            super();
        }

        /**
         * Carries a detail message that callers can read through getMessage.
         */
        public ChatWindowAlreadyShownException(String detailMessage) {
            super(detailMessage);
        }
    }

    /****************************Invite********************************/
    void setMeetLink(String url);

    void setRecordingState(MxSession.RecordingStatus status);

    void setSharingButton(boolean enabled);

    void setSharingButtonSelected(boolean selected);

    void onInviteDone();

    void onInviteFailed(int errCode, String errMsg);

    void switchToFloating();

    void showVoiceOptionDialog(boolean showVoiceOptionDialog);

    /**
     * Reports three separate flags, and the interface sets no order of priority among speaker,
     * Bluetooth and wired headset.
     */
    void onSpeakerStateUpdated(boolean isSpeakerOn, boolean isBluetoothOn, boolean isHeadsetPlugged);

    void copyCurrentPageTo(EntityBase entityBase);

    void copyCurrentScreenTo(String meetId, String orgId);

    void onSnapSuccess();

    void onSnapFailed(int errorCode, String errorMessage);

    void toggleAutoScreenOff(boolean isOn);

    void enableVoice(boolean isOn);

    void onSoundDevReleased();

    void showFileConvertFailed();

    void onAudioLeft(SessionError error);

    void showAudioProgress();

    void hideAudioProgress();

    void onCallStateChanged(CallState newState);

    /****************************Lock Meet********************************/
    void showLockIndication(boolean isLocked);

    void onSessionError(SessionError sessionError);

    void showToastMessage(int resId);

    void showPeerName(String peerName);

    void showPeerAvatar(String peerName, String peerAvatarUrl);

    void onCallUserExceed();

    void selectTelephony();

    void selectVoIP();

    void showUploadFileErrorDialog(int errorCode, String errorMessage);

    void setOrgId(String orgId);

    /**
     * Pairs with hideUserUnavailable below, which takes no arguments.
     */
    void showUserUnavailable(String showUserUnavailable, int error);
    void hideUserUnavailable();
}
