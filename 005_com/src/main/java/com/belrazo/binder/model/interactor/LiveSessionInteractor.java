/*
 * Contract for one live meeting: start, join, leave and end it, pass presenter and host roles,
 * share pages, files and screens, and handle recording, invites, locking and expelling. Callers
 * hand in listeners through init and setters. Most work is asynchronous and reports through
 * Interactor.Callback, whose type parameter carries the result (Void when only success matters).
 * Queries such as isHost or getParticipants return at once. Session end can route through
 * OnSaveMeetFilesListener, and in the shown session-event path the end event reaches
 * OnLiveSessionEventListener only after the handler answers true.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;

import java.util.List;
import java.util.Map;

public interface LiveSessionInteractor extends Interactor {

    /**
     * Reports start and stop per MxSession.ComponentType, and is registered with
     * setOnComponentStatusListener.
     */
    interface ComponentStatusListener {
        void onComponentStarted(MxSession.ComponentType type);

        void onComponentStopped(MxSession.ComponentType type);

    }

    /**
     * Session-wide events. In the shown bridge, onSessionReady receives the meet key, and
     * onSessionTimeElapsed receives the elapsed seconds unchanged.
     */
    interface OnLiveSessionEventListener {
        void onSessionTimeElapsed(long timeInSeconds);

        void onSessionUpdated();

        void onSessionExpired();

        void onSessionDisconnected();

        void onSessionReconnected();

        void onSessionReconnectingTimeout();

        void onSessionRecordStateChanged(int state);

        void onSessionEnded();

        void onSessionLockStateChange();

        void onSessionReady(String key);
    }

    /**
     * Roster events carry a Participant. The shown bridge updates its server-log policy with the
     * current presenter or host flag before calling onPresenterChanged or onHostChanged.
     */
    interface OnSessionRosterEventsListener {
        void onRosterEnter(Participant roster);

        void onRosterUpdate(Participant roster);

        void onRosterLeft(Participant roster);

        void onPresenterChanged();

        void onHostChanged();
    }

    /**
     * Gets the session key and a handler when the session ends. Calling handle(true) lets
     * onSessionEnded reach the session listener; handle(false) holds it back.
     */
    interface OnSaveMeetFilesListener {
        void onSaveMeetFiles(String sessionKey, SaveMeetFilesHandler listener);
    }

    /**
     * The answer to a save-files prompt; SaveFilesResultHandler is the shown implementation.
     */
    interface SaveMeetFilesHandler {
        void handle(boolean bHandle);
    }

    /**
     * Page events carry lists of pages, so one event can cover several pages, while file events
     * carry a single BinderFile.
     */
    interface OnFilePageEventListener {
        void onFileCreated(BinderFile binderFile);

        void onFileUpdated(BinderFile binderFile);

        void onFileDeleted(BinderFile binderFile);

        void onPageCreated(List<BinderPage> pages);

        void onPageDeleted(List<BinderPage> pages);

        void onFileConvertFailed(BinderFile binderFil);
    }

    /**
     * Takes the SDK and the session and roster listeners in one call, so those two listeners are
     * set together.
     */
    void init(MxBinderSdk sdk, OnLiveSessionEventListener sessionEventListener, OnSessionRosterEventsListener rosterEventsListener);

    void cleanup();

    boolean isMeetEndPassively();

    void setSaveMeetFilesListener(OnSaveMeetFilesListener l);

    /**
     * Takes the same boolean that SaveMeetFilesHandler.handle expects.
     */
    void notifySaveMeetFilesHandler(boolean handle);

    void startMeet(final MxSessionProvider.MxSessionConfig sessionConfig, final Callback<String> callback);

    /**
     * Only encryptClientInfo is marked nullable; the result arrives as a String.
     */
    void joinMeet(final String topic, final String displayName, final String key,
                  @Nullable final String encryptClientInfo, final Callback<String> callback);

    void leaveMeet(final Callback<Boolean> callback);

    void endMeet(final Callback<Boolean> callback);

    void switchToMeet(final Callback<Void> callback);

    void switchToPage(final String pageId, final Callback<Void> callback);

    void setPresenterTo(final Participant roster, final Callback<Boolean> callback);

    /**
     * Unlike setPresenterTo, this takes no roster; instead a privilegeOnly flag controls the
     * request.
     */
    void setPresenterToSelf(final boolean privilegeOnly, final Callback<Boolean> callback);

    void setHostTo(final Participant roster, final Callback<Boolean> callback);

    void reclaimHost(final Callback<Boolean> callback);

    void sameUser(final SessionRoster sourceRoster, final SessionRoster targetRoster, final Callback<Void> callback);

    boolean isAudioConfReady();

    boolean isVideoConfReady();

    boolean isScreenShareConfReady();

    boolean isPresenter();

    boolean isHost();

    boolean isFlexible();

    boolean isUCMeet();

    Participant getPresenter();

    Participant getParticipantBySSRC(long ssrc);

    Participant getParticipantByRosterId(String rosterId);

    BinderPage getLastSharedPage();

    BinderPage getSharingPage();

    BinderPage getPageById(String pageId);

    /*
        Meet Recording
     */

    int getRecordingState();

    /**
     * The fully qualified type is the same Interactor.Callback used elsewhere, here delivering the
     * recording URL as a String.
     */
    void fetchRecordingUrl(com.belrazo.binder.model.interactor.Interactor.Callback<String> callback);

    Participant getMyRoster();

    String getMeetShareActionRosterId();

    Participant getHostRoster();

    List<Participant> getParticipants();

    String getSessionTopic();

    String getSessionKey();

    String getBinderId();

    UserBinder getUserBinder();

    boolean hasDSPage();

    void stopPageSharing(Callback<Void> callback);

    boolean isScreenShareStarted();

    boolean isCoBrowseStarted();

    boolean isFileShareStarted();

    boolean isVideoStarted();

    boolean isAudioStarted();

    boolean isChatStarted();

    boolean isPageSwitched();

    boolean isMeetLocked();

    /**
     * Every invitee group, the message and the callback are nullable, so callers can pass only the
     * groups they have. extraInvitees maps a String key to a list of Strings.
     */
    void inviteToMeet(@Nullable List<String> userIds,
                      @Nullable List<String> emails,
                      @Nullable List<String> phoneNumbers,
                      @Nullable List<String> teamIds,
                      @Nullable List<String> groupIds,
                      @Nullable Map<String, List<String>> extraInvitees,
                      @Nullable String message,
                      @Nullable final Callback<Void> callback);

    void setDesktopShareStatus(final MxScreenShareProvider.ScreenShareStatus status, final Callback<Void> callback);

    void stopScreenSharing(Callback<Void> callback);

    /**
     * The file list must not be null; deleteAllFiles covers the case of removing every file.
     */
    void deleteFiles(@NonNull List<BinderFile> fileList, Callback<Void> callback);

    List<EntityBase> getAllPages();

    List<BinderFile> getAllFiles();

    /**
     * The shown SessionEventsListener calls this with a null callback when the session becomes
     * ready, so implementations meet null here.
     */
    void retrievePages(final Callback<List<EntityBase>> callback);

    void deleteAllFiles(Callback<Void> callback);

    /**
     * File and page listeners are added and removed, while the other listeners are set.
     */
    void addOnFilePageEventListener(OnFilePageEventListener l);

    void removeOnFilePageEventListener(OnFilePageEventListener l);

    void postServerLog(String logTag, String msg);

    BinderObject getBinderObject();

    void setOnComponentStatusListener(ComponentStatusListener l);

    void fetchMeetRecordingPublicViewUrl(OnRequestPublicViewUrlCallback callback);

    boolean isOtherVideoStarted();

    /**
     * The roster to expel must not be null.
     */
    void expelUser(@NonNull SessionRoster roster, Callback<Void> callback);

    void lockMeet(Callback<Void> callback);

    void unlockMeet(Callback<Void> callback);

    List<SessionRoster> getLeftRosters();

    void setVideoStatus(String rosterId, int status, long ssrc, Callback<Void> callback);

}
