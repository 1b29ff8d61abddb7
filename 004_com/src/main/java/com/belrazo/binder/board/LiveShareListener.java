package com.belrazo.binder.board;

import com.belrazo.binder.board.BinderTypes.RecordingState;

/**
 * Callbacks of a live share session run by {@link LiveShareController}: the session, its rosters,
 * the shared page, audio, video and desktop share conferences, and the replies to its requests.
 * Failures carry the result code and the server's message.
 */
public interface LiveShareListener {
    void onSessionUpdated();
    void onPageSwitched(Page page);
    void onLaserPointerCleared();
    void onLaserPointerMoved(Page page, long x, long y);
    void onUserRosterEnter(Participant user);
    void onUserRosterUpdated(Participant user);
    void onUserRosterLeft(Participant user);
    void onSessionEnded();
    void onLiveShareStarted(String sessionKey);
    void onLiveShareStartFailed(int reason, String message);
    void onLiveShareJoined(String sessionKey);
    void onLiveShareJoinFailed(int reason, String message);
    void onLiveShareLeft();
    void onLiveShareLeaveFailed(int reason, String message);
    void onUpdateAudioConfStatusSuccess();
    void onUpdateAudioConfStatusFailed(int reason, String message);
    void onInviteToLiveShareSuccess();
    void onInviteToLiveShareFailed(int reason, String message);
    void onAudioConfEnded();
    void onVideoConfEnded();
    void onLiveShareDisconnected();
    void onLiveShareReconnected();
    void onSessionTimeout();
    void onDesktopSharePageCreatedSuccess(Page page);
    void onDesktopSharePageCreatedFailed(int reason, String message);
    void onDesktopShareConfEnded();
    void onSetPresenterSuccess();
    void onSetPresenterFailed(int reason, String message);
    void onAudioMuteUnMuteByHostSuccess();
    void onAudioMuteUnMuteByHostFailed(int reason, String message);
    void onPresenterChanged();
    void onAudioMuteByHost();
    void onLiveShareExpired(boolean expired);
    void onPageSharingStopped();
    void onMeetBoardQuerySuccess(BoardItem board);
    void onMeetBoardQueryFailed(int reason, String message);
    void onStopPageSharingRequestSuccess();
    void onStopPageSharingRequestFailed(int reason, String message);
    void onSwitchPageRequestSuccess();
    void onSwitchPageRequestFailed(int reason, String message);
    void onSetRecordingStatusSuccess();
    void onSetRecordingStatusFailed(int reason, String message);
    void onSaveRecordingRequestSuccess();
    void onSaveRecordingRequestFailed(int reason, String message);
    void onRecordingStatusUpdated(RecordingState recordingState);
    void onDSAnnotationEnabled();
    void onDSAnnotationDisabled();
    void onVideoConftStopBroadcastByHostSuccess();
    void onVideoConftStopBroadcastByHostFailed(int reason, String message);
    void onUpdateVideoConfStatusSuccess();
    void onUpdateVideoConfStatusFailed(int reason, String message);
    void onRequestSessionStatusFailed(int reason, String message);
    void onVideoStatusUpdated(Page videoPage, BinderTypes.VideoState videoPlayState, long videoPlayPosition);
    void onAudioConfStarted(String confId, String confKey, long startTime, String topic);
    void onAudioConfUpdated(String confId, String confKey, long startTime, String topic);
    void onVideoConfStarted(String confId, String confKey, long startTime, String topic);
    void onVideoConfUpdated(String confId, String confKey, long startTime, String topic);
    void onDesktopShareStatusUpdated(Page desktopPage, BinderTypes.DesktopShareState state);
    void onDesktopShareConfCreated(String confId, String hostId, String confKey, String topic, long startTime);
    void onDesktopShareConfUpdated(String confId, String hostId, String confKey, String topic, long startTime);
    void onRequestSessionStatusSuccess(BinderTypes.SessionState sessionState);
}
