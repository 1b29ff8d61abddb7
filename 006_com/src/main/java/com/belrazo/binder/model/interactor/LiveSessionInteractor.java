package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;

import java.util.List;
import java.util.Map;

/**
 * Contract for one live meet. It covers starting or joining, presenter and host control, and page,
 * file and screen sharing. It delivers session, roster and file/page events to registered
 * listeners.
 */
public interface LiveSessionInteractor extends Interactor {
    /**
     * The session and roster listeners are fixed here. File/page listeners are added and removed
     * separately, and the component listener is set separately.
     */
    void init(MxBinderSdk sdk, OnLiveSessionEventListener onLiveSessionEventListener,
            OnSessionRosterEventsListener onSessionRosterEventsListener);

    void cleanup();

    /**
     * @param binderId   - the binder id
     * @param callback   - the callback
     */
    void startMeet(String binderId, Callback<String> callback);

    /**
     * @param binderId   - the binder id
     * @param topic      - the meet topic
     * @param callback   - the callback
     */
    void startMeet(String binderId, String topic, Callback<String> callback);

    /**
     * @param binderId   - the binder id
     * @param topic      - the meet topic
     * @param record     - the recording
     * @param callback   - the callback
     */
    void startMeet(String binderId, String topic, boolean record, Callback<String> callback);

    /**
     * @param sessionKey - the session Key
     * @param callback   - the callback
     */
    void joinMeet(String sessionKey, Callback<String> callback);

    /**
     * Leave from a session
     *
     * @param callback - the callback
     */
    void leaveMeet(Callback<Boolean> callback);

    /**
     * End a session
     *
     * @param callback - the callback
     */
    void endMeet(Callback<Boolean> callback);

    /**
     * @param pageId     the binder page item id
     * @param callback   - the callback
     */
    void switchToPage(String pageId, Callback<Void> callback);

    /**
     * @return true if audio conf is ready, or false otherwise
     */
    boolean isAudioConfReady();

    /**
     * @return true if video conf is ready, or false otherwise
     */
    boolean isVideoConfReady();

    /**
     * @return true if screen share conf is ready, or false otherwise
     */
    boolean isScreenShareConfReady();

    /**
     * @return if the current user is the presenter of this meet
     */
    boolean isPresenter();

    /**
     * @return if the current user is a host of this meet
     */
    boolean isHost();

    /**
     * @param lSsrc - the SSRC of the Participant
     * @return the Participant representing the SSRC
     */
    Participant getParticipantBySSRC(long lSsrc);

    /**
     * Looks up a participant by roster id, alongside the SSRC lookup above.
     */
    Participant getParticipantByRosterId(String rosterId);

    /**
     * @return the shared dspage, or null
     */
    BinderPage getSharingPage();

    /**
     * Get dspage by page id
     *
     * @param pageId - the page id
     * @return the BinderPage based on page id, or null if the page doesn't exist
     */
    BinderPage getPageById(String pageId);

    /**
     * @return the recording state
     */
    int getRecordingState();

    /**
     * @return my participant in this session
     */
    Participant getMyRoster();

    /**
     * @return object list of participants
     */
    List<Participant> getParticipants();

    /**
     * @return the topic of this meet.
     */
    String getSessionTopic();

    /**
     * @return the session key of this meet.
     */
    String getSessionKey();

    /**
     * @return the binderId where this meet belongs to.
     */
    String getBinderId();

    /**
     * @return the binder where this meet belongs to.
     */
    UserBinder getUserBinder();

    /**
     * @return true if the sharing dspage's original page id is null [meaning created from Mox App],
     * or false otherwise.
     */
    boolean hasDSPage();

    /**
     * stop page sharing
     */
    void stopPageSharing(Callback<Void> callback);

    /**
     * set presenter
     */
    void setPresenterTo(Participant participant, Callback<Boolean> callback);

    /**
     * set presenter to current user
     */
    void setPresenterToSelf(Callback<Boolean> callback);

    /**
     * set host to the given participant
     */
    void setHostTo(Participant participant, Callback<Boolean> callback);

    /**
     * reclaim Host to me
     */
    void reclaimHost(Callback<Boolean> callback);

    void sameUser(SessionRoster ownerInfo, SessionRoster dbOwnerInfo, Callback<Void> callback);

    /**
     * @return true if app has started screen share, or false otherwise
     */
    boolean isScreenShareStarted();

    /**
     * @return true if app has started file share, or false otherwise
     */
    boolean isFileShareStarted();

    /**
     * @return true if app has started video, or false otherwise
     */
    boolean isVideoStarted();

    /**
     * @return true if app has started audio, or false otherwise
     */
    boolean isAudioStarted();

    /**
     * @return true if app has started chat, or false otherwise
     */
    boolean isChatStarted();

    /**
     * @return true if app has switched to a new ds page, or false otherwise
     */
    boolean isPageSwitched();

    /**
     * To invite people in a meet
     */
    void inviteToMeet(final List<String> inviteUserIds, final List<String> inviteEmails, final List<String> invitePhoneNumbers,final List<String> groupIds,
                      final Map<String, List<String>> inviteChannelIds, String cuurentMessage, Callback<Void> callback);

    /**
     * Update desktop sharing status
     */
    void setDesktopShareStatus(MxScreenShareProvider.ScreenShareStatus status, Callback<Void> callback);

    /**
     * Stop desktop sharing
     */
    void stopScreenSharing(Callback<Void> callback);

    /**
     * Reports completion only; the callback carries no value.
     */
    void deletePage(BinderPage pageItem, Callback<Void> callback);

    /**
     * @return a list containing all the shared pages
     */
    List<EntityBase> getAllPages();

    /**
     * @return a list containing all the shared file
     */
    List<BinderFile> getAllFiles();

    /**
     * Removes every shared file in one call, the same set that getAllFiles lists.
     */
    void deleteAllFiles(Callback<Void> callback);

    /**
     * Pairs with removeOnFilePageEventListener; pass the same instance to stop receiving file and
     * page events.
     */
    void addOnFilePageEventListener(OnFilePageEventListener listener);

    void removeOnFilePageEventListener(OnFilePageEventListener listener);

    void postServerLog(String tag, String message);

    /**
     * @return binder object
     */
    BinderObject getBinderObject();

    /***
     * @param lsn - the listener
     */
    void setOnComponentStatusListener(OnComponentStartedListener lsn);

    /**
     * the listener to notify client about the started/stopped events
     */
    interface OnComponentStartedListener {
        /**
         * Tells the client which component started, as an MxSession.ComponentType. Only one
         * listener is held, set through setOnComponentStatusListener.
         */
        void onComponentStarted(MxSession.ComponentType type);
    }

    /**
     * The listener to monitor the events for the participants
     */
    interface OnSessionRosterEventsListener {
        /**
         * Handle to notify a new Participant entered in the SESSION
         *
         * @param participant - the participant
         */
        void onRosterEnter(Participant participant);

        /**
         * Handle to notify the Participant updated
         *
         * @param participant   - the participant
         */
        void onRosterUpdate(Participant participant);

        /**
         * Handle to notify the Participant left from the SESSION
         *
         * @param participant - the participant
         */
        void onRosterLeft(Participant participant);

        /**
         * Notify the presenter of this meet has changed.
         */
        void onPresenterChanged();

        /**
         * Notify the host of this meet has changed.
         */
        void onHostChanged();
    }

    /**
     * Listener callbacks to get subscribed events
     */
    interface OnLiveSessionEventListener {
        /**
         * @param elapsedTime the elapsed time of the session
         */
        void onSessionTimeElapsed(long elapsedTime);

        void onSessionUpdated();

        void onSessionExpired();

        /**
         * Disconnection is reported apart from onSessionEnded. It may be followed by
         * onSessionReconnected.
         */
        void onSessionDisconnected();

        void onSessionReconnected();

        /**
         * @param status updated recording state
         */
        void onSessionRecordStateChanged(int status);

        void onSessionEnded();

    }

    /**
     * Listener to get notified when the FILE/PAGE has been created/deleted
     */
    interface OnFilePageEventListener {
        /**
         * @param file - the file
         */
        void onFileCreated(BinderFile file);

        /**
         * @param file - the file
         */
        void onFileDeleted(BinderFile file);

        /**
         * @param page - the page
         */
        void onPageCreated(BinderPage page);

        /**
         * @param page - the page
         */
        void onPageDeleted(BinderPage page);
    }
}
