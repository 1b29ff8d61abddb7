package com.belrazo.binder.board;

/**
 * Every method here is an empty no-op, so a subclass overrides only the events it cares about. Any
 * method added to MeetListener must also get a body here, or this class stops compiling.
 */
public class MeetListenerAdapter implements MeetListener {
    /**
     * Occurs when the session is updated. The default does nothing.
     */
    @Override
    public void onSessionUpdated() {

    }

    /**
     * Occurs when page switch. The default does nothing.
     */
    @Override
    public void onPageSwitched(PageItem page){

    }

    /**
     * Occurs when laser pointer clear.
     */
    @Override
    public void onLaserPointerCleared(){

    }

    /**
     * Occurs when laser pointer move.
     */
    @Override
    public void onLaserPointerMoved(PageItem sharePage, long x, long y){

    }

    /**
     * Occurs when user roster enter.
     */
    @Override
    public void onUserRosterEnter(BoardItem2 user){

    }

    /**
     * Occurs when user roster update.
     */
    @Override
    public void onUserRosterUpdated(BoardItem2 user){

    }

    /**
     * Occurs when user roster left.
     */
    @Override
    public void onUserRosterLeft(BoardItem2 user){

    }

    /**
     * Occurs when session ended.
     */
    @Override
    public void onSessionEnded(){

    }

    /**
     * Occurs when this client starts live meet successfully.
     */
    @Override
    public void onLiveShareStarted(String onlineFileId){

    }

    /**
     * Occurs when failed to start live meet.
     */
    @Override
    public void onLiveShareStartFailed(int reason, String onlineFileId){

    }

    /**
     * Occurs when this client joins live meet successfully.
     */
    @Override
    public void onLiveShareJoined(String message){

    }

    /**
     * Occurs when failed to join live meet.
     */
    @Override
    public void onLiveShareJoinFailed(int reason, String message){

    }


    /**
     * Occurs when this client leaves live meet.
     */
    @Override
    public void onLiveShareLeft(){

    }

    /**
     * Occurs when failed to leave live meet.
     */
    @Override
    public void onLiveShareLeaveFailed(int reason, String message){

    }


    /**
     * Occurs when audio status update successfully. The default does nothing.
     */
    @Override
    public void onUpdateAudioConfStatusSuccess(){

    }

    /**
     * Occurs when failed to update audio status. The default ignores both the reason and the
     * message.
     */
    @Override
    public void onUpdateAudioConfStatusFailed(int reason, String message){

    }

    /**
     * Occurs when invite to live meet successfully.
     */
    @Override
    public void onInviteToLiveShareSuccess(){

    }

    /**
     * Occurs when failed to invite to live meet.
     */
    @Override
    public void onInviteToLiveShareFailed(int reason, String message){

    }

    /**
     * Occurs when video status update.
     */
    @Override
    public void onVideoStatusUpdated(PageItem videoPage, BinderTypes.VideoState videoPlayState, long videoPlayPosition){

    }

    /**
     * Occurs when start audio conf.
     */
    @Override
    public void onAudioConfStarted(String confId, String dialInNumbers,  long confStartTs, String accessCode){

    }

    /**
     * Occurs when audio conf updated.
     */
    @Override
    public void onAudioConfUpdated(String confId, String dialInNumbers,  long confStartTs, String accessCode){

    }

    /**
     * Occurs when audio conf ended
     */
    @Override
    public void onAudioConfEnded(){

    }

    /**
     * Occurs when start video conf successfully.
     */
    @Override
    public void onVideoConfStarted(String confId, String dialInNumbers, long confStartTs, String accessCode){

    }

    /**
     * Occurs when video conf updated.
     */
    @Override
    public void onVideoConfUpdated(String confId, String dialInNumbers, long confStartTs, String accessCode){

    }

    /**
     * Occurs when video conf ended.
     */
    @Override
    public void onVideoConfEnded(){

    }

    /**
     * Occurs when session disconnected.
     */
    @Override
    public void onLiveShareDisconnected(){

    }

    /**
     * Occurs when session reconnected.
     */
    @Override
    public void onLiveShareReconnected(){

    }

    /**
     * Occurs when session timeout. The default does nothing, so a subclass that does not override
     * it gets no reaction to a timeout.
     */
    @Override
    public void onSessionTimeout(){

    }

    /**
     * Occurs when desktop share page created.
     */
    @Override
    public void onDesktopSharePageCreatedSuccess(PageItem desktopPage){

    }

    /**
     * Occurs when create desktop share page failed.
     */
    @Override
    public void onDesktopSharePageCreatedFailed(int reason, String message){

    }

    /**
     * Occurs when desktop share status update.
     */
    @Override
    public void onDesktopShareStatusUpdated(PageItem desktopPage, BinderTypes.DesktopShareState state){

    }

    /**
     * Occurs when desktop share conf started.
     */
    @Override
    public void onDesktopShareConfCreated(String confId, String dialInNumbers, String accessCode, String startUrl, long confStartTs){

    }

    /**
     * Occurs when desktop share conf updated.
     */
    @Override
    public void onDesktopShareConfUpdated(String confId, String desktopShareUrl, String dialInNumbers, String accessCode, long confStartTs){

    }

    /**
     * Occurs when desktop share conf closed.
     */
    @Override
    public void onDesktopShareConfEnded(){

    }

    /**
     * Occurs when set presenter successfully.
     */
    @Override
    public void onSetPresenterSuccess(){

    }

    /**
     * Occurs when failed to set presenter.
     */
    @Override
    public void onSetPresenterFailed(int reason, String message){

    }

    /**
     * Occurs when host set mute/unmute audio successfully.
     */
    @Override
    public void onAudioMuteUnMuteByHostSuccess(){

    }

    /**
     * Occurs when failed to host set mute/unmute audio.
     */
    @Override
    public void onAudioMuteUnMuteByHostFailed(int reason, String message){

    }

    /**
     * Occurs when the presenter changed.
     */
    @Override
    public void onPresenterChanged(){

    }

    /**
     * Occurs when I was muted by host.
     */
    @Override
    public void onAudioMuteByHost(){

    }

    /**
     * Occurs when I was unmute by host.
     */
    public void onAudioUnMuteByHost(){

    }

    /**
     * Occurs when live meet expired.
     */
    @Override
    public void onLiveShareExpired(boolean autoStartNewLiveShare){

    }

    /**
     * Occurs when page sharing stopped.
     */
    @Override
    public void onPageSharingStopped(){

    }

    /**
     * Occurs when Meet Board get details successfully.
     */
    @Override
    public void onMeetBoardQuerySuccess(BoardItem3 meetBoard){

    }

    /**
     * Occurs when failed to get Meet Board details.
     */
    @Override
    public void onMeetBoardQueryFailed(int reason, String errorMsg){

    }

    /**
     * Occurs when stop desktop page sharing success
     */
    @Override
    public void onStopPageSharingRequestSuccess(){

    }

    /**
     * Occurs when stop page sharing failed
     */
    @Override
    public void onStopPageSharingRequestFailed(int reason, String message){

    }

    /**
     * Occurs when switch page to other user is successful
     */
    @Override
    public void onSwitchPageRequestSuccess(){

    }

    /**
     * Occurs when switch page to other user is failed
     */
    @Override
    public void onSwitchPageRequestFailed(int reason, String message){

    }

    /**
     * Occurs when set recording status request succeeds
     */
    @Override
    public void onSetRecordingStatusSuccess(){

    }

    /**
     * Occurs when set recording status request fails
     */
    @Override
    public void onSetRecordingStatusFailed(int reason, String message){

    }

    /**
     * Occurs when save recording request succeeds
     */
    @Override
    public void onSaveRecordingRequestSuccess(){

    }

    /**
     * Occurs when save recording request fails
     */
    @Override
    public void onSaveRecordingRequestFailed(int reason, String message){

    }

    /**
     * Occurs when recording status updated
     */
    @Override
    public void onRecordingStatusUpdated(BinderTypes.RecordingState recordingState){

    }

    /**
     * Occurs when DS annotation status is switched on.
     */
    @Override
    public void onDSAnnotationEnabled(){

    }

    /**
     * Occurs when DS annotation status is switched off.
     */
    @Override
    public void onDSAnnotationDisabled(){

    }

    /**
     * Occurs when stop Video broadcast is successful
     */
    @Override
    public void onVideoConftStopBroadcastByHostSuccess(){

    }

    /**
     * Occurs when failed to stop video broadcast.
     */
    @Override
    public void onVideoConftStopBroadcastByHostFailed(int reason, String errorMsg){

    }

    /**
     * Occurs when update video conf status successfully.
     */
    @Override
    public void onUpdateVideoConfStatusSuccess(){

    }

    /**
     * Occurs when failed update video conf status
     */
    @Override
    public void onUpdateVideoConfStatusFailed(int reason, String message){

    }

    /**
     * Occurs when get live share status failed.
     */
    @Override
    public void onRequestSessionStatusFailed(int reason, String message){

    }

    /**
     * Occurs when get live share status successfully.
     */
    @Override
    public void onRequestSessionStatusSuccess(BinderTypes.SessionState sessionState){

    }

    /**
     * Occurs when reclaim host successfully.
     */
    @Override
    public void onReclaimHostSuccess(){

    }

    /**
     * Occurs when failed to reclaim host.
     */
    @Override
    public void onReclaimHostFailed(int reason, String message){

    }

}
