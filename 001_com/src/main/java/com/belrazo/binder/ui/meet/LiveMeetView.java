/*
 * Declares the callbacks a live meeting presenter uses to drive the meeting screen. They cover
 * meet identity and links, host and presenter changes, audio, video and camera state, and screen
 * and file sharing. They also cover annotation and bubble menus, recording state, invites, snaps,
 * and error and toast reporting. Through Chronometer.OnChronometerTickListener the same view also
 * receives timer ticks. setChatBadge is the only method that declares a checked exception, the
 * nested ChatWindowAlreadyShownException, which callers must catch or rethrow.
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

/**
 * LiveMeetPresenter is typed on this interface through MvpPresenter<LiveMeetView, Void>, so its
 * implementations reach the screen through these methods.
 */
public interface LiveMeetView extends MvpView, Chronometer.OnChronometerTickListener {

    void setMeetId(String meetID);

    void setAudioButtonStatus(SessionRoster myself);

    void onMeetLeft();

    void onMeetLeftFailed(int errorCode, String errorMessage);

    void setLeaveButton(boolean isHost);

    void switchToPanel(int panelType);

    void onMeetEnded();

    void onPresenterChanged(SessionRoster presenter);

    void onHostChanged(boolean iAmHost);

    void onReclaimHostSuccess();

    void onReclaimHostFailed(int errorCode, String errorMessage);

    void onVideoSessionJoinSuccess();

    void onVideoSessionJoinFailed(int errorCode, String errorMessage);

    void onVideoSessionLeaveSuccess();

    void onCameraOpened();

    void onCameraClosed();

    void onScreenShareStarted();

    void onScreenShareEnded();

    void onFileShareStarted();

    void onFileShareEnded();

    void onPickImage();

    void onEditSignature();

    void onShowAnnotContextMenu(RectF bound, ShapeDrawStyle shapeStyle, boolean toBeAdded);

    void onHideAnnotSelectContextMenu();

    void onCreateBubble(Object bubble);

    void onEditBubble(Object bubble);

    void onShowBubblePlayIndicator(boolean show, RectF bound);

    void onSharingPageSwitched();

    void onUndoRedoChanged(boolean canUndo, boolean canRedo);

    void setChatBadge(int unreadCount) throws ChatWindowAlreadyShownException;

    void setMeetLink(String meetID);

    void setRecordingState(MxSession.RecordingStatus state);

    void setSharingButton(boolean sharing);

    void setSharingButtonSelected(boolean sharing);

    void onInviteDone();

    void onInviteFailed(int errCode, String errMsg);

    void switchToFloating();

    void showVoiceOptionDialog(boolean show);

    void setSpeakerButtonChecked(boolean checked);

    void copyCurrentPageTo(EntityBase target);

    void copyCurrentScreenTo(String displayName, String filePath);

    void onSnapSuccess();

    void onSnapFailed(int errorCode, String name);

    void toggleAutoScreenOff(boolean enabled);

    void enableVoice(boolean enabled);

    void onSoundDevReleased();

    void showFileConvertFailed();

    void onAudioLeft(SessionError error);

    void showAudioProgress();

    void hideAudioProgress();

    void onSessionError(SessionError error);

    void showToastMessage(int messageResId);

    /**
     * As a class nested in an interface it is implicitly public and static. Being a checked
     * Exception, it forces every setChatBadge caller to handle it.
     */
    class ChatWindowAlreadyShownException extends Exception {
        public ChatWindowAlreadyShownException() {
        }

        public ChatWindowAlreadyShownException(String detailMessage) {
            super(detailMessage);
        }
    }
}
