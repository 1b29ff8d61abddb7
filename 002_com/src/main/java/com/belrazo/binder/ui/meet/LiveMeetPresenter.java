/*
 * Declares what a live-meet screen asks of its presenter. This covers leaving the meet, audio,
 * telephony and DTMF, and sharing files, whiteboards, web notes, URLs, locations, videos and the
 * screen. It also covers recording, the camera, chat, invitations and locking. MvpPresenter binds
 * it to LiveMeetView as its view type, with Void as the second type argument. Most methods return
 * nothing to the caller. LiveMeetView declares matching success and failure callbacks, such as
 * onMeetLeft and onMeetLeftFailed or onInviteDone and onInviteFailed. The boolean queries answer
 * directly.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.internal.MxSessionProvider;

import java.util.List;

/**
 * Presenter layer of live meet
 *
 */
public interface LiveMeetPresenter<T> extends MvpPresenter<LiveMeetView, Void> {


    /****************************Meet********************************/
    void leaveMeet();

    /****************************Audio********************************/
    void muteMyself();

    void unmuteMyself();

    void muteAll();

    void turnonSpeaker(boolean isOn);

    SessionRoster getMyself();

    void joinAudioConf(boolean muted);

    void leaveAudioConf();

    boolean isAudioStarted();

    boolean isVoIPSupported();

    void inviteToMeet(List<ContactInfo> selectedContacts);

    void startShareExistFiles();

    void startWhiteBoard(String whiteboardId);

    void startShareFile(String fileId);

    void startShareUrlFile(String id, String url);

    void startShareAgentFiles(XeAgent agent, Entry entry);

    void startShareBinderFiles(String binderId, List<BinderFile> nextFileList);

    void startShareWebNote(String id, String url);

    void startScreenSharing(Object mediaProjection);

    boolean isFileShareStarted();

    boolean isScreenShareStarted();

    void pauseScreenShare(boolean isScreenshare);

    void resumeScreenShare(boolean isScreenshare);

    void stopSharing(boolean isEndAction);

    /****************************Presenter********************************/
    void forceEndScreenSharing(ApiCallback<Void> callback);

    /**
     * forceEndScreenSharing above and this call report completion through the given ApiCallback.
     * The other sharing calls return nothing and take no callback.
     */
    void forceEndFilePresenting(ApiCallback<Void> callback);

    boolean isHost();

    boolean isPresenter();

    /****************************Record********************************/
    MxSessionProvider.MxRecordingStatus getRecordingStatus();

    /**
     * These three calls drive recording, and getRecordingStatus above reads its state. That method
     * returns the SDK provider's MxRecordingStatus, while LiveMeetView.setRecordingState takes the
     * separate MxSession.RecordingStatus type.
     */
    void startRecording();

    void pauseRecording();

    void stopRecording();

    /****************************Video********************************/
    void turnOnCamera(int cameraFacing);

    void turnoffCamera();

    /****************************Message********************************/
    void checkVideoStatus();

    void markChatMessagesAsRead();

    boolean hasFileToSave();

    void startShareGeoLocation(ImageProcessor.BitmapInfo bitmapInfo, String placeName);

    void startShareVideoFile(ImageProcessor.VideoInfo info);

    void startSnap(EntityBase entityBase);

    boolean isInAudio();

    void endCall();

    void sendDtmfCode(String code);

    boolean isSharingSupported();

    boolean isVideoSupported();

    boolean isSessionInfoReady();

    /****************************Lock Meet********************************/
    void lockMeet();
    /**
     * Locking uses separate lock and unlock calls, and isMeetLocked reads the state. LiveMeetView
     * declares showLockIndication, which takes the same locked flag.
     */
    void unLockMeet();
    boolean isMeetLocked();

    boolean isAllowDeny();
}
