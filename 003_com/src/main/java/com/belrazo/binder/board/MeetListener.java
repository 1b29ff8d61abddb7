package com.belrazo.binder.board;

/**
 * Callbacks for a live meet session. Requests come in Success/Failed pairs, and each Failed
 * callback passes an int reason plus a message string.
 */
public interface MeetListener {

    /**
     * Occurs when the session is updated. It takes no arguments, so the call itself says nothing
     * about what changed.
     */
    void onSessionUpdated();

    /**
     * Occurs when page switch
     */
    void onPageSwitched(PageItem page);

    /**
     * Occurs when laser pointer clear.
     */
    void onLaserPointerCleared();

    /**
     * Occurs when laser pointer move.
     */
    void onLaserPointerMoved(PageItem page, long x, long y);

    /**
     * Occurs when user roster enter.
     */
    void onUserRosterEnter(BoardItem2 user);

    /**
     * Occurs when user roster update.
     */
    void onUserRosterUpdated(BoardItem2 user);

    /**
     * Occurs when user roster left.
     */
    void onUserRosterLeft(BoardItem2 user);

    /**
     * Occurs when session ended.
     */
    void onSessionEnded();

    /**
     * Occurs when this client starts live meet successfully.
     */
    void onLiveShareStarted(String onlineFileId);

    /**
     * Occurs when failed to start live meet.
     */
    void onLiveShareStartFailed(int reason, String onlineFileId);

    /**
     * Occurs when this client joins live meet successfully.
     */
    void onLiveShareJoined(String message);

    /**
     * Occurs when failed to join live meet.
     */
    void onLiveShareJoinFailed(int reason, String message);

    /**
     * Occurs when this client leaves live meet.
     */
    void onLiveShareLeft();

    /**
     * Occurs when failed to leave live meet.
     */
    void onLiveShareLeaveFailed(int reason, String message);

    /**
     * Occurs when audio status update successfully.
     */
    void onUpdateAudioConfStatusSuccess();

    /**
     * Occurs when failed to update audio status.
     */
    void onUpdateAudioConfStatusFailed(int reason, String message);

    /**
     * Occurs when invite to live meet successfully.
     */
    void onInviteToLiveShareSuccess();

    /**
     * Occurs when failed to invite to live meet.
     */
    void onInviteToLiveShareFailed(int reason, String message);

    /**
     * Occurs when video status update.
     */
    void onVideoStatusUpdated(PageItem videoPage, BinderTypes.VideoState videoPlayState, long videoPlayPosition);

    /**
     * Occurs when start audio conf.
     */
    void onAudioConfStarted(String cutId, String dialInNumber, long currentTime, String audioAbbrNumber);

    /**
     * Occurs when audio conf updated. It takes the same argument shape as onAudioConfStarted.
     */
    void onAudioConfUpdated(String cutId, String dialInNumber,  long currentTime, String audioAbbrNumber);

    /**
     * Occurs when audio conf ended
     */
    void onAudioConfEnded();

    /**
     * Occurs when start video conf successfully.
     */
    void onVideoConfStarted(String cutId, String dialInNumber, long confStartTs, String videoNumber);

    /**
     * Occurs when video conf updated.
     */
    void onVideoConfUpdated(String cutId, String dialInNumber, long confStartTs, String videoNumber);

    /**
     * Occurs when video conf ended.
     */
    void onVideoConfEnded();

    /**
     * Occurs when session disconnected.
     */
    void onLiveShareDisconnected();

    /**
     * Occurs when session reconnected.
     */
    void onLiveShareReconnected();

    /**
     * Occurs when session timeout.
     */
    void onSessionTimeout();

    /**
     * Occurs when desktop share page created.
     */
    void onDesktopSharePageCreatedSuccess(PageItem page);

    /**
     * Occurs when create desktop share page failed.
     */
    void onDesktopSharePageCreatedFailed(int reason, String message);

    /**
     * Occurs when desktop share status update.
     */
    void onDesktopShareStatusUpdated(PageItem desktopPage, BinderTypes.DesktopShareState state);

    /**
     * Occurs when desktop share conf started.
     */
    void onDesktopShareConfCreated(String coverUrl, String callInNumber, String token, String prefix, long currentTime);

    /**
     * Occurs when desktop share conf updated.
     */
    void onDesktopShareConfUpdated(String coverUrl, String callInNumber, String token, String passCode, long time);

    /**
     * Occurs when desktop share conf closed.
     */
    void onDesktopShareConfEnded();

    /**
     * Occurs when set presenter successfully.
     */
    void onSetPresenterSuccess();

    /**
     * Occurs when failed to set presenter.
     */
    void onSetPresenterFailed(int reason, String message);

    /**
     * Occurs when host set mute/unmute audio successfully.
     */
    void onAudioMuteUnMuteByHostSuccess();

    /**
     * Occurs when failed to host set mute/unmute audio.
     */
    void onAudioMuteUnMuteByHostFailed(int reason, String message);

    /**
     * Occurs when the presenter changed.
     */
    void onPresenterChanged();

    /**
     * Occurs when I was muted by host.
     */
    void onAudioMuteByHost();

    /**
     * Occurs when live meet expired.
     */
    void onLiveShareExpired(boolean expired);

    /**
     * Occurs when page sharing stopped.
     */
    void onPageSharingStopped();

    /**
     * Occurs when Meet Board get details successfully.
     */
    void onMeetBoardQuerySuccess(BoardItem3 board);

    /**
     * Occurs when failed to get Meet Board details.
     */
    void onMeetBoardQueryFailed(int reason, String errorMsg);

    /**
     * Occurs when stop desktop page sharing success
     */
    void onStopPageSharingRequestSuccess();

    /**
     * Occurs when stop page sharing failed
     */
    void onStopPageSharingRequestFailed(int reason, String message);

    /**
     * Occurs when switch page to other user is successful
     */
    void onSwitchPageRequestSuccess();

    /**
     * Occurs when switch page to other user is failed
     */
    void onSwitchPageRequestFailed(int reason, String message);

    /**
     * Occurs when set recording status request succeeds
     */
    void onSetRecordingStatusSuccess();

    /**
     * Occurs when set recording status request fails
     */
    void onSetRecordingStatusFailed(int reason, String message);

    /**
     * Occurs when save recording request succeeds
     */
    void onSaveRecordingRequestSuccess();

    /**
     * Occurs when save recording request fails
     */
    void onSaveRecordingRequestFailed(int reason, String message);

    /**
     * Occurs when recording status updated
     */
    void onRecordingStatusUpdated(BinderTypes.RecordingState recordingState);

    /**
     * Occurs when DS annotation status is switched on.
     */
    void onDSAnnotationEnabled();

    /**
     * Occurs when DS annotation status is switched off.
     */
    void onDSAnnotationDisabled();

    /**
     * Occurs when stop Video broadcast is successful
     */
    void onVideoConftStopBroadcastByHostSuccess();

    /**
     * Occurs when failed to stop video broadcast.
     */
    void onVideoConftStopBroadcastByHostFailed(int errortype, String message);

    /**
     * Occurs when update video conf status successfully.
     */
    void onUpdateVideoConfStatusSuccess();

    /**
     * Occurs when failed update video conf status
     */
    void onUpdateVideoConfStatusFailed(int errorType, String message);

    /**
     * Occurs when get live share status failed.
     */
    void onRequestSessionStatusFailed(int reason, String message);

    /**
     * Occurs when get live share status successfully.
     */
    void onRequestSessionStatusSuccess(BinderTypes.SessionState sessionState);

    /**
     * Occurs when reclaim host successfully.
     */
    void onReclaimHostSuccess();

    /**
     * Occurs when failed to reclaim host.
     */
    void onReclaimHostFailed(int reason, String message);


}
