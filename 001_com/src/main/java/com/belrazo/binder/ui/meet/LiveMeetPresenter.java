package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.internal.MxSessionProvider;

import java.util.List;

/**
 * Presenter contract for the live meet screen, bound to a LiveMeetView.
 */
public interface LiveMeetPresenter extends MvpPresenter<LiveMeetView, Void> {
    /**
     * Call to leave the meet.
     */
    void leaveMeet();

    /**
     * mute myself
     */
    void muteMyself();

    /**
     * unmute myself
     */
    void unmuteMyself();

    /**
     * mute all
     */
    void muteAll();

    /**
     * turn on speaker
     */
    void turnonSpeaker(boolean on);

    /**
     * get the myself
     */
    SessionRoster getMyself();

    /**
     * join audio conference
     */
    void joinAudioConf(boolean audioOnly);

    /**
     * leave audio conference
     */
    void leaveAudioConf();

    /**
     * check if current user is talking in audio conference
     */
    boolean isAudioStarted();

    /**
     * check if current user is presenting a file
     */
    boolean isFileShareStarted();

    /**
     * check if current user is presenting a screen
     */
    boolean isScreenShareStarted();

    /**
     * start share existing files
     */
    void startShareExistFiles();

    /**
     * start whiteboard with title
     */
    void startWhiteBoard(String title);

    /**
     * start present file
     */
    void startShareFile(String fileId);

    /**
     * start present url file
     */
    void startShareUrlFile(String url, String title);

    /**
     * start sharing  agent files
     */
    void startShareAgentFiles(final XeAgent agent, final Entry entries,
                              final UserBinder binder);

    /**
     * start shareing  binder files
     */
    void startShareBinderFiles(String binderId, List<BinderFile> files);

    /**
     * start web note
     */
    void startShareWebNote(String webNoteId, String title);

    /**
     * start screen share
     */
    void startScreenSharing();

    /**
     * pause screen sharing
     */
    void pauseScreenShare(boolean pause);

    /**
     * resume screen sharing
     */
    void resumeScreenShare(boolean show);

    /**
     * stop any present/share
     */
    void stopSharing(boolean notify);

    /**
     * force end current sharing screen
     */
    void forceEndScreenSharing(final ApiCallback<Void> callback);

    /**
     * force end present file
     */
    void forceEndFilePresenting(final ApiCallback<Void> callback);

    /**
     * check if I'm the session host
     */
    boolean isHost();

    /**
     * check if I'm the presenter.
     */
    boolean isPresenter();

    /**
     * return the recording status.
     */
    MxSessionProvider.MxRecordingStatus getRecordingStatus();

    /**
     * start recording a meet.
     */
    void startRecording();

    /**
     * pause recording a meet.
     */
    void pauseRecording();

    /**
     * Counterpart of startRecording and pauseRecording. The resulting state is read through
     * getRecordingStatus.
     */
    void stopRecording();

    /**
     * turn on camera
     */
    void turnOnCamera(int cameraId);

    /**
     * turn off camera
     */
    void turnoffCamera();

    /**
     * check video status
     */
    void checkVideoStatus();

    /**
     * mark all chat unread messages as read
     */
    void markChatMessagesAsRead();

    /**
     * if the current meet has annotations to be saved.
     */
    boolean hasFileToSave();

    /**
     * Share Geo-location
     *
     * @param bitmapInfo Thumbnail info
     */
    void startShareGeoLocation(ImageProcessor.BitmapInfo bitmapInfo, final String locStr);

    /**
     * Share the given video to meet
     */
    void startShareVideoFile(ImageProcessor.VideoInfo videoInfo);

    /**
     * snap to the given target
     */
    void startSnap(EntityBase target);


    UserBinder getUserBinder();

    /**
     * This is a separate query from isAudioStarted, which is documented as whether the current
     * user is talking.
     */
    boolean isInAudio();

    boolean isSessionInfoReady();
}
