/*
 * Runs one live meeting on the client. It starts or joins a session through the live model taken
 * from the application client, mirrors meeting state to the MeetController view callback, and
 * drives the VoIP audio, desktop-share and video engines that hang off that session. UI calls
 * begin the work, and the results arrive through the listener callbacks registered here, which
 * move sessionStatus from NotInit to Initializing to InProgress and back. liveModel, mediaModel,
 * desktopShareEngine and avProvider are created lazily and set to null on teardown, so nearly
 * every method checks them first. release() tears everything down in a fixed order, after which
 * liveModel is null and most methods return early.
 */
package com.belrazo.binder.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.audio.AudioRouteListener;
import com.belrazo.binder.audio.AudioRouteUtil;
import com.belrazo.binder.audio.BluetoothUtil;
import com.belrazo.binder.audio.PhoneStateMonitor;
import com.belrazo.binder.audio.ProximitySensor;
import com.belrazo.binder.board.BinderTypes.DesktopShareState;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.board.BinderTypes.RecordingState;
import com.belrazo.binder.board.BinderTypes.SessionState;
import com.belrazo.binder.board.BinderTypes.UpdatedType;
import com.belrazo.binder.board.MeetConstants.ConfStatus;
import com.belrazo.binder.board.MeetConstants.InitState;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.livemeet.DialInFragment;
import com.belrazo.binder.livemeet.MeetEventBus;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.ResultChecker;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.capture.CaptureTypes.FrameInfo;
import com.belrazo.binder.capture.CaptureTypes.MonitorInfo;
import com.belrazo.binder.capture.CaptureTypes.ServerAddr;
import com.belrazo.binder.capture.ShareSessionManager;
import com.belrazo.binder.service.HttpProxyBroadcasts;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ElapsedTimer;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.ProxyConfig;
import com.belrazo.binder.util.ProxyManager;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.binder.LiveMeetUtil;
import com.belrazo.mxvideo.IAVProvider;
import com.belrazo.mxvideo.IAVProviderSink;
import com.belrazo.mxvideo.MXAVConfig;
import com.belrazo.mxvideo.MXAVProvider;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.board.BoardProto;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.webrtc.belrazo.MXAudioConfConfig;
import org.webrtc.belrazo.MXAudioDeviceUtil;
import org.webrtc.belrazo.MXEdgeServerInfo;
import org.webrtc.belrazo.MXNetworkProxyInfo;
import org.webrtc.belrazo.MXRTCMediaModel;
import org.webrtc.belrazo.MXRTCMediaModelCallback;
import org.webrtc.belrazo.MXRosterNetwork;

/**
 * Acts as the callback target for each engine it drives: the live model through registerListeners,
 * the share engine through setListener, the audio media model through setCallback, the video
 * provider through createInst, the phone monitor through startListening and the proximity monitor
 * through setListener. Callbacks from all of these therefore read and write the same fields, so a
 * callback from one engine can change state that another engine's handler relies on.
 */
public class LiveMeetPresenter extends MeetEventAdapter
        implements View.OnClickListener, ShareSessionManager.EngineListener, ShareSessionManager.ScreenShareListener,
                   AudioRouteListener, BluetoothUtil.ScoCallback, PhoneStateMonitor.Listener, IAVProviderSink,
                   MXRTCMediaModelCallback {
    private final static String LOG_TAG = LiveMeetPresenter.class.getSimpleName();
    private Activity topActivity;
    protected List<PageItem> pageList;
    protected List<String> emailInvitees;
    private List<String> uniqueIdInvitees;
    private List<String> phoneInvitees;
    private TeamGroupApi liveModel;
    /**
     * Handed to setExcludedWindows only after startShare returns true, so the presenter's share
     * engine gets this list of window names to leave out of the capture.
     */
    private final static String[] excludedWindowNames = {"MXMeetIndicatorFloatView",};
    private ConferenceInfo liveParams;
    /**
     * Moves to Initializing when startLiveSession or joinLiveSession gets an accepted result, to
     * InProgress in onLiveShareStarted or onLiveShareJoined, and back to NotInit through
     * resetSessionStatus or the leave callbacks. setViewCallback and onSessionInProgress2 read it
     * to decide whether there is a session to show.
     */
    private InitState sessionStatus;
    /**
     * Set when the local user confirms ending or leaving from one of the end dialogs.
     * onSessionEnded reads it to choose between a quiet reset and the "Meet ended" alert that is
     * meant for a meeting ended by someone else.
     */
    private boolean isEndByMyself;
    /**
     * Filled by beginInterruption2 from the media model just before audio is dropped for a phone
     * call. endInterruption2 and onAudioConfUpdated read it to report the user as muted again once
     * audio is rejoined.
     */
    private boolean wasMutedBeforeInterruption;
    /**
     * True only between beginInterruption2 and endInterruption2. It lets endInterruption2 rejoin
     * audio solely when a phone call actually took it away.
     */
    private boolean audioInterrupted;
    private ShareSessionManager desktopShareEngine;
    private ShareSessionManager.ScreenShareListener shareListener;
    private MXRTCMediaModel mediaModel;
    /**
     * Set by endLiveSession2 and onSessionEnded. When it is set, onLiveShareReconnected returns at
     * once and endLiveSession2 goes straight to quitting the session.
     */
    private boolean isMeetEnded;
    /**
     * True from onLiveShareDisconnected until onLiveShareReconnected. While it is set,
     * onACNetworkIndication leaves audio on heavy loss but does not rejoin.
     */
    private boolean isDisconnected;
    /**
     * Non-null while the reconnecting dialog is up. The same object serves as the dialog's cancel
     * handler and as the key that postDismissEvent uses to close that dialog.
     */
    private ReconnectDialogCallback reconnectDialogCallback;
    /**
     * Decor view taken from the top activity in startScreenShareSession2. It is held until the
     * share engine connects, when onConnected passes it to startCapture.
     */
    protected View screenShareView;
    /**
     * A plain counter for callers, changed only by incrementCounter and resetCounter.
     */
    private int counter;
    /**
     * Written only through setAudioStatusFlag, which also pushes the value to the view callback,
     * so the field and the view stay in step.
     */
    private ConfStatus audioStatus;
    /**
     * Remembers a pause request even when no capture is running. startScreenShareComponent2 reads
     * it after startShare, so a share started while the app is in the background begins paused.
     */
    private boolean isScreenCapturePaused;
    private boolean isJoiningAudio;
    /**
     * Attendee-side frame buffer, created on the first shared monitor and resized when the monitor
     * size changes.
     */
    private MonitorBitmap monitorBitmap;
    /**
     * For the presenter this is the page handed over in onDesktopSharePageCreatedSuccess. An
     * attendee adopts the page from a DS_STARTED update. hasDesktopShare trusts it for presenters,
     * and the stop paths clear it.
     */
    private PageItem desktopSharePage;
    private ElapsedTimer recordingTimer;
    /**
     * Stores the negative elapsed time at a pause, so resuming can push the timer base back by the
     * time already recorded.
     */
    private long recordingPausedOffset;
    private AudioManager audioManager;
    /**
     * True from onACStreamStatusJoined until leaveAudioSession2 drops the media model.
     */
    private boolean isAudioConnected = false;
    private int lastIndex = -1;

    private BluetoothUtil indicatorManager;
    private MXAVProvider avProvider;
    /**
     * Built by each startVideoSession call and read back in onAVStatusNotification.
     */
    private MXAVConfig.MXVideoConfConfig videoConfConfig;

    /**
     * Created in the constructor but registered only once audio joins (onACStreamStatusJoined). It
     * is unregistered when audio is left and set to null in release.
     */
    private AudioRouteUtil proximityMonitor;
    /**
     * Told onConfirmed when the user picks an ending option in showEndOptions, and onEnded when
     * the user cancels.
     */
    private LiveEndListener endDialogListener;

    /**
     * Keeps a copy of the monitor geometry next to the bitmap allocated for it, so
     * initSSAttendeeBitmap2 can tell whether a new monitor needs a differently sized buffer.
     */
    private class MonitorBitmap {
        public MonitorInfo monitor;
        public Bitmap bitmap;
    }

    /**
     * liveParams starts as an empty ConferenceInfo, so showConnectingDialog and the audio code can
     * read it before any start or join. liveModel stays null when the application has no client.
     * The log line inside createSdkModel2 is dropped, because logMessage writes only once
     * liveModel is set.
     */
    public LiveMeetPresenter(Activity activity) {
        audioManager = (AudioManager) ApplicationDelegate.getContext()
                                                         .getSystemService(Context.AUDIO_SERVICE);
        topActivity = activity;
        liveModel = null;
        sessionStatus = MeetConstants.InitState.NotInit;
        isEndByMyself = false;
        wasMutedBeforeInterruption = false;
        isJoiningAudio = false;
        liveParams = new ConferenceInfo();
        EventBus.getInstance()
                .register(this);
        createSdkModel2();
        recordingTimer = ElapsedTimer.create();
        // The "%s" format is handed to the timer for its display string.
        recordingTimer.setFormat("%s");

        if( MXAudioDeviceUtil.shouldUseJavaAPI() )
            Log.w(LOG_TAG, "!!! Use Java API.");
        else
            Log.w(LOG_TAG, "!!! Use Native API.");

        // Only constructed here. Its register call and its listener wait for the audio stream to
        // join.
        proximityMonitor = new AudioRouteUtil(ApplicationDelegate.getContext());
    }

    /**
     * Drops the media model directly, without the status and UI updates of leaveAudioSession2, and
     * rejoins only when my roster reports it is in VoIP. Setting mediaModel to null first is what
     * lets the guard at the top of joinAudioConference2 pass.
     */
    @Override
    public void rejoinAudio() {
        if (mediaModel != null) {
            mediaModel.setCallback(null);
            mediaModel.leaveAudioConference();
            MXRTCMediaModel.releaseInst();
            mediaModel = null;
        }
        Log.d(LOG_TAG, "onBluetoothDeviceToggle");
        BoardItem2 myRoster = getMyRoster2();
        if (myRoster != null && myRoster.isJoined()) {
            joinAudioConference2(false, 1);
        }
    }

    public BinderTypes.RecordingState getRecordingStatus() {
        if (liveModel == null) {
            return null;
        }
        return liveModel.getSettings();
    }

    /**
     * applySettings sends the state to the live model first, and the local timer is adjusted
     * afterwards. States other than started, resumed and paused leave the timer as it is. Returns
     * without doing anything when there is no live model.
     */
    public void setRecordingStatus2(RecordingState state) {
        if (liveModel == null) {
            return;
        }
        logMessage("setRecordingStatus(), set status to " + state);
        liveModel.applySettings(state);

        if (recordingTimer != null) {
            if (state == RecordingState.RECORDING_STARTED || state == RecordingState.RECORDING_RESUMED) {
                // The base goes back by the stored offset. Example: started at 1000 ms with offset
                // 0 gives base 1000. A pause at 1600 stores 1000 - 1600 = -600. A resume at 2000
                // sets base 1400, so a timer that counts from its base shows 600 ms again.
                recordingTimer.setBaseTime(SystemClock.elapsedRealtime() + recordingPausedOffset);
                recordingTimer.start();
            } else if (state == RecordingState.RECORDING_PAUSED) {
                // Recorded before stop() so the time already counted survives the pause. The value
                // is zero or negative and is added back at the next start or resume.
                recordingPausedOffset = recordingTimer.getBaseTime() - SystemClock.elapsedRealtime();
                recordingTimer.stop();
            }
        }

    }

    public ElapsedTimer getRecordingTimer() {
        return recordingTimer;
    }

    /**
     * Writes to the live model's log with a "[Meet]" prefix and the "Android" tag. The message is
     * dropped when there is no live model or the message is empty.
     */
    public void logMessage(String message) {
        if (liveModel != null && !TextUtils.isEmpty(message)) {
            liveModel.writeLog("Android", String.format("[Meet] %s", message));
        }
    }

    /**
     * Teardown order matters. The share engine loses its listener before destroy, so it cannot
     * call back into this object while stopping. leaveAudioSession2 must run before
     * quitLiveSession2, because it returns early once liveModel is null. The audio mode is reset
     * to normal even if audio was never joined.
     */
    public void release() {
        logMessage("onDestroy()");
        ProgressHud.dismiss2();
        if( indicatorManager != null ) {
            indicatorManager.release();
        }
        if( proximityMonitor != null ) {
            proximityMonitor.unregister();
            proximityMonitor = null;
        }
        EventBus.getInstance()
                .unregister(this);
        if( avProvider != null ) {
            leaveVideoSession();
        }
        if (desktopShareEngine != null) {
            // The listener is cleared before destroy(), and release() is passed a null
            // EngineListener.
            desktopShareEngine.setListener((ShareSessionManager.ScreenShareListener) null);
            desktopShareEngine.destroy();
            ShareSessionManager.release((ShareSessionManager.EngineListener) null);
            desktopShareEngine = null;
        }
        leaveAudioSession2();
        quitLiveSession2();
        if (recordingTimer != null) {
            recordingTimer.stop();
            recordingPausedOffset = 0;
            recordingTimer = null;
        }
        releaseSSAttendeeBitmap();
        AudioManager audioManager = (AudioManager) ApplicationDelegate.getContext()
                                                                      .getSystemService(
                                                                              Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        if (meetBoardObserver != null) {
            meetBoardObserver.deleteObservers();
            meetBoardObserver = null;
        }
        Log.d(LOG_TAG, "onDestroy done");
    }

    /**
     * Hands the new activity's decor view, or null, to the share engine. onViewChanged2 passes it
     * on only when this side is the presenter and an engine exists.
     */
    public void onTopActivityChanged2(Activity activity) {
        logMessage("onTopActivityChanged(), topActivity = " + activity);
        this.topActivity = activity;
        if (topActivity != null) {
            onViewChanged2(activity.getWindow()
                                   .getDecorView());
        } else {
            onViewChanged2((View) null);
        }
    }

    /**
     * When a session is already past NotInit, a newly attached view is brought up to date at once
     * with the share info, the VoIP icon and the end-button text, instead of waiting for the next
     * callback.
     */
    public void setViewCallback(MeetController listener) {
        this.boardListener = listener;
        if (!isNotInit() && boardListener != null) {
            updateLiveShareInfo();
            setVoipIconByRosterStatus2();
            setEndLiveSessionText(liveParams.videoEnabled);
        }
    }

    public BoardBase getLiveSession() {
        if (liveModel == null) {
            return null;
        }
        return liveModel;
    }

    /**
     * The three invitee lists are kept until openPagesAndInviteParticipants2 runs after a session
     * this user started goes live. pageList is stored as given.
     */
    public void setRosters(List<PageItem> list, List<String> emails, List<String> ids, List<String> phones) {
        pageList = list;
        emailInvitees = emails;
        uniqueIdInvitees = ids;
        phoneInvitees = phones;
    }

    public void setShareListener(ShareSessionManager.ScreenShareListener listener) {
        shareListener = listener;
    }

    /**
     * Does nothing unless both a share listener and a share engine exist.
     */
    public void refreshSharingInfo() {
        Log.d(LOG_TAG, "checkToRefreshSharingInfo");
        if (shareListener != null && desktopShareEngine != null) {
            desktopShareEngine.refreshSharingInfo();
        }
    }

    public void incrementCounter() {
        counter++;
    }

    public void resetCounter() {
        counter = 0;
    }

    public int getCounter() {
        return counter;
    }

    public boolean isNotInit() {
        return sessionStatus == MeetConstants.InitState.NotInit;
    }

    public boolean isInProgress() {
        return sessionStatus == MeetConstants.InitState.InProgress;
    }

    /**
     * Returns null, after logging, when there is no live model. It also returns null when the
     * model has no roster for this user.
     */
    public BoardItem2 getMyRoster2() {
        if (liveModel != null) {
            return liveModel.getMyRoster();
        }
        logMessage("getMyRoster() returns null");
        return null;
    }

    public String getMeetId() {
        if (liveModel == null) {
            return null;
        }
        return liveModel.getMeetId();
    }

    public String getSessionKey() {
        if (liveModel == null) {
            return null;
        }
        return liveModel.getSessionKey();
    }

    /**
     * Goes by the result of getPageIndex(page). It returns false when there is no live model or
     * when ResultChecker calls that result a recoverable error, and any other result counts as
     * success.
     */
    public boolean startDocumentShare2(PageItem page) {
        if (liveModel == null) {
            return false;
        }
        logMessage("startDocumentShare()");
        int ret = liveModel.getPageIndex(page);
        if (ResultChecker.isRecoverableError(ret)) {
            logMessage("startDocumentShare(), error code: " + ret);
            return false;
        }
        return true;
    }

    /**
     * Returns 10000 when there is no live model or nothing to stop, and 10001 when a running
     * desktop share was stopped. After the page-sharing path it returns 500, whatever
     * stopSharing() returned.
     */
    public int stopShare2() {
        logMessage("stopShare()");
        if (liveModel == null) {
            return 10000;
        }
        if (desktopShareEngine != null && desktopShareEngine.isStarted()) {
            logMessage("stopShare(), DS is in progress, stop it");
            stopScreenShareSession2();
            return 10001;
        } else if (!liveModel.hasPendingRequest()) {
            logMessage("stopShare(), isPageSharingStarted() returns false");
            return 10000;
        }
        int ret = liveModel.stopSharing();
        logMessage("stopShare(). stopPageSharing() returns " + ret);
        if (ret == 10001) {
            // This non-cancelable HUD is dismissed by onStopPageSharingRequestSuccess,
            // onStopPageSharingRequestFailed or onPageSharingStopped.
            ProgressHud.showNoMessage(topActivity, false);
        }
        return 500;
    }

    private String getStringRes(int resId) {
        return ApplicationDelegate.getString(resId);
    }

    /**
     * An active desktop share wins first. Otherwise sharing counts as started when the model has a
     * pending request or reports canEdit(). checkBoardReady uses the result to decide whether to
     * announce the first page.
     */
    public boolean isShareStarted2() {
        if (liveModel == null) {
            return false;
        }
        if (desktopShareEngine != null && desktopShareEngine.isStarted()) {
            logMessage("isShareStarted(), DS started");
            return true;
        }
        boolean ret = liveModel.hasPendingRequest() || liveModel.canEdit();
        logMessage("isShareStarted(), ret = " + ret);
        return ret;
    }

    public boolean isPageSharing() {
        if (liveModel == null) {
            return false;
        }
        return liveModel.hasPendingRequest();
    }

    public void muteAll() {
        logMessage("Mute all");
        if (liveModel == null) {
            return;
        }

        liveModel.muteAll();
    }

    /**
     * Returns the live model's getFileCount() result, or 500 when there is no live model.
     */
    public int reclaimHost() {
        logMessage("Reclaim Host");
        if (liveModel == null) {
            return 500;
        }

        return liveModel.getFileCount();
    }

    /**
     * My own roster is muted locally through the media model, which also reports the new state.
     * Other rosters are muted through the live model. The roster must not be null, because it is
     * read before any check, and the value logged as SSRC is getTimestamp(), the same field
     * findRosterBySsrc matches on.
     */
    public void muteRoster(BoardItem2 roster) {
        if (roster.isOwnItem()) {
            muteMyself2();
        } else {
            logMessage(String.format("Mute, roster id = %s, SSRC = %d", roster.getOwnerId(), roster.getTimestamp()));
            if (liveModel == null) {
                return;
            }
            liveModel.muteRoster(true, roster);
        }
    }

    /**
     * Any running screen share is stopped before the presenter role is handed to another roster,
     * so the old presenter's capture does not outlive the role.
     */
    public void changePresenter(BoardItem2 roster) {
        if (liveModel == null || roster == null) {
            return;
        }
        stopScreenShareSession2();
        logMessage(String.format("Change presenter, roster id = %s, SSRC = %d", roster.getOwnerId(),
                                 roster.getTimestamp()));

        liveModel.setPresenter(roster);
    }

    private void onViewChanged2(View v) {
        if (liveModel == null || !liveModel.isPresenter2() ||
            desktopShareEngine == null) {
            return;
        }
        logMessage("onViewChanged()");
        desktopShareEngine.updateView(v);
    }

    /**
     * topActivity is updated even for non-presenters. For a presenter the pause flag is cleared,
     * and when a capture is active the engine first gets the new decor view through
     * onTopActivityChanged2, then resumes.
     */
    public void resumeScreenCapture2(Activity activity) {
        logMessage("resumeScreenCapture()");
        topActivity = activity;
        if (!isPresenter()) {
            return;
        }
        isScreenCapturePaused = false;
        if (isScreenCaptureActive()) {
            onTopActivityChanged2(activity);
            desktopShareEngine.resumeCapture();
        }
    }

    /**
     * The flag is set even when no capture is running yet, so a share started later still begins
     * paused.
     */
    public void pauseScreenCapture2() {
        logMessage("pauseScreenCapture()");
        if (isPresenter()) {
            isScreenCapturePaused = true;
            if (isScreenCaptureActive()) {
                desktopShareEngine.pauseCapture();
            }
        }
    }

    /**
     * True only when an engine exists, a desktop-share page is known and the engine reports it has
     * started.
     */
    public boolean isScreenCaptureActive() {
        if (desktopShareEngine == null) {
            return false;
        }
        if (hasDesktopShare()) {
            return desktopShareEngine.isStarted();
        } else {
            return false;
        }
    }

    public boolean isHost() {
        return liveModel != null && liveModel.isHost();
    }

    public boolean isPresenter() {
        return liveModel != null && liveModel.isPresenter2();
    }

    /**
     * Also true when there is no live model, because both checks it relies on return false then.
     */
    public boolean isAttendee() {
        return !isPresenter() && !isHost();
    }

    public boolean isDesktopSharePage(PageItem currentPage) {
        return currentPage != null &&
               currentPage.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE;
    }

    /**
     * After a desktop-share page is found, the answer is whether the model reports the current
     * page as locked.
     */
    public boolean isCurrentPageDesktopShare() {
        if (liveModel == null) {
            return false;
        }
        if (!hasDesktopShare()) {
            return false;
        }
        return liveModel.isPageLocked(liveModel.getCurrentPage());
    }

    public boolean isAudioConnectedFlag() {
        return isAudioConnected;
    }

    public PageItem getCurrentPage() {
        return liveModel != null ? liveModel.getCurrentPage() : null;
    }

    public void switchToPage2(PageItem newPage) {
        logMessage("switchToPage() begin");
        if (liveModel != null) {
            liveModel.startPageSharing(newPage);
        }
        logMessage("switchToPage() end");
    }

    /**
     * An empty new list instead of null when there is no model, so callers can iterate without
     * checking.
     */
    public List<BoardItem2> getRosters() {
        if (liveModel != null) {
            return liveModel.getRosters();
        } else {
            return new ArrayList<>();
        }
    }

    public List<BoardItem2> getParticipants() {
        if (liveModel != null) {
            return liveModel.getParticipants();
        } else {
            return new ArrayList<>();
        }
    }

    public BoardItem2 getOtherRoster() {
        if (liveModel == null) {
            return null;
        }
        // Looks for the other party only when getRosterCount() is above 1 and at most 2;
        // otherwise, or when no entry other than mine exists, it returns null.
        if (liveModel.getRosterCount() <= 2 && liveModel.getRosterCount() > 1) {
            for (BoardItem2 roster : liveModel.getRosters()) {
                if (!roster.isOwnItem()) {
                    return roster;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public ConfStatus getAudioStatus() {
        return audioStatus;
    }

    /**
     * liveParams is replaced before the context check, so it holds the new params even on failure.
     * params.started selects startSession(board); otherwise startSession(title) is used. Only
     * 10001 moves the state to Initializing; 10201 and 10103 show the connectivity alert; any
     * other code just hides the HUD. InProgress is set later in onLiveShareStarted.
     */
    public boolean startLiveSession(ConferenceInfo params) {
        liveParams = params;
        logMessage("startLiveSession()");
        if (isContextInvalid()) {
            logMessage("startLiveSession(), no context");
            return false;
        }

        // The HUD text depends on liveParams.videoEnabled, which has just been replaced with the
        // new params.
        showConnectingDialog();
        int retCode;
        if (params.started) {
            retCode = liveModel.startSession(params.board);
        } else {
            retCode = liveModel.startSession(liveParams.title);
        }
        logMessage("startLiveSession(), ret = " + retCode);
        if (retCode == 10001) {
            setEndLiveSessionText(true);
            sessionStatus = MeetConstants.InitState.Initializing;
            logMessage("startLiveSession() end");
            return true;
        } else if (retCode == 10201 || retCode == 10103) {
            logMessage("startLiveSession(), no connection");
            ProgressHud.dismiss2();
            String message = getStringRes(R.string.Network_connectivity_is_required_to_complete_the_task);
            MXAlertDialog.showSimpleMessage(ApplicationDelegate.getContext(), message, null);
            if (boardListener != null) {
                boardListener.clearLaserPointer();
            }
            return false;
        } else {
            logMessage("startLiveSession(), error!!");
            ProgressHud.dismiss2();
            return false;
        }
    }

    /**
     * Throws instead of returning false when the live model, top activity or view callback is
     * missing. An empty id uses joinSessionByKey(url); otherwise joinSessionByKey(url, id) is
     * used. Every result except 10201 and 10103 counts as success and moves to Initializing;
     * InProgress is set later in onLiveShareJoined.
     */
    public boolean joinLiveSession(ConferenceInfo params) throws IllegalArgumentException {
        logMessage("joinLiveSession(), sessin number: " + params.url);
        liveParams = params;
        int ret;
        if (isContextInvalid()) {
            logMessage("joinLiveSession(), no context");
            throw new IllegalArgumentException("context is invalid");
        }

        showConnectingDialog();

        if (TextUtils.isEmpty(params.id)) {
            ret = liveModel.joinSessionByKey(liveParams.url);
        } else {
            ret = liveModel.joinSessionByKey(liveParams.url, liveParams.id);
        }

        logMessage("joinLiveSession(), ret = " + ret);

        if (ret == 10201 || ret == 10103) {
            logMessage("joinLiveSession(), no connection");
            // Unlike the start path, the join path asks the live model to end the session it tried
            // to join before showing the connectivity message.
            liveModel.endSession();
            MXAlertDialog.showSimpleMessage(ApplicationDelegate.getContext(),
                            getStringRes(R.string.Network_connectivity_is_required_to_complete_the_task),
                            null);
            if (boardListener != null) {
                boardListener.clearLaserPointer();
            }
            return false;
        } else {
            // A joiner's end button reads Leave, while a starter's reads End.
            setEndLiveSessionText(false);
            sessionStatus = MeetConstants.InitState.Initializing;
            logMessage("joinLiveSession(), end");
            return true;
        }
    }

    public boolean isMeetEndedFlag() {
        return isMeetEnded;
    }

    /**
     * On a tablet, show popup list to let host choose how to end meeting; on handset,
     * show an alert dialog to let host confirm to end meeting.
     */
    private void showEndOptions(View anchor) {
        if (liveModel == null) {
            return;
        }
        // Works out once whether saving is offered. The tablet dialogs use this value, while the
        // handset button handler checks canSaveBinder() again at click time.
        boolean hasFiles = canSaveBinder();
        logMessage("showEndOptions(), save binder? " + hasFiles);
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            logMessage("showEndOptions(), on tablet");
            int resId1 = R.string.End;
            int resId2 = -1;
            int resIdMsg = R.string.Do_you_want_to_end_your_Meet;
            String message = getStringRes(R.string.Do_you_want_to_end_your_Meet);
            if (!liveModel.isHost()) {
                // here, only pass 'leave' option
                resId1 = R.string.Leave;
                resIdMsg = R.string.Do_you_want_to_leave_the_Meet;
                message = getStringRes(R.string.Do_you_want_to_leave_the_Meet);
            } else if (hasFiles && liveParams.audioEnabled) {
                resId2 = R.string.End_and_Save;
            }

            if (resId2 == -1) {
                logMessage("showEndOptions(), show confirm dialog");
                MXAlertDialog.showConfirm(ApplicationDelegate.getContext(), null,
                                getStringRes(resIdMsg), resId1,
                                new MXAlertDialog.ConfirmCallback() {
                                    @Override
                                    public void onConfirm() {
                                        isEndByMyself = true;
                                        if (endDialogListener != null) {
                                            endDialogListener.onConfirmed();
                                        }
                                        endLiveSession2();
                                    }

                                    @Override
                                    public void onCancel() {
                                        if (endDialogListener != null) {
                                            endDialogListener.onEnded();
                                        }
                                    }
                                }
                );
            } else {
                final ArrayList<Integer> items = new ArrayList<>();
                items.add(resId1);
                items.add(resId2);
                // Items are matched by resource id. The first item ends the session; the second
                // marks the ending as self-made and hands loadSections() to the view through
                // showMessage, leaving the ending itself to the view.
                MXAlertDialog.showItemList(ApplicationDelegate.getContext(),
                                getStringRes(R.string.Ending_Meet), items,
                                new MXAlertDialog.ItemCallback() {
                                    @Override
                                    public void onItemSelected(int resid) {
                                        logMessage("showEndOptions(), onItemClicked(resId) with " + resid);
                                        if (endDialogListener != null) {
                                            endDialogListener.onConfirmed();
                                        }
                                        if (resid == items.get(0)) {
                                            isEndByMyself = true;
                                            endLiveSession2();
                                        } else if (resid == items.get(1)) {
                                            isEndByMyself = true;
                                            if (boardListener != null) {
                                                boardListener.showMessage(liveModel.loadSections());
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                        if (endDialogListener != null) {
                                            endDialogListener.onEnded();
                                        }
                                    }
                                });
            }
        } else {
            logMessage("showEndOptions(), on handset");
            if (topActivity == null || liveModel == null) {
                return;
            }
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Set before the button is inspected, so Cancel marks it as well.
                    isEndByMyself = true;
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (endDialogListener != null) {
                            endDialogListener.onConfirmed();
                        }
                        // A host with files gets showMessage(null) so the view can save before
                        // ending. A non-host always fails canSaveBinder and ends directly.
                        // Example: an attendee pressing Leave reaches endLiveSession2.
                        if (canSaveBinder()) {
                            if (boardListener != null) {
                                boardListener.showMessage((String) null);
                            }
                        } else {
                            endLiveSession2();
                        }
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        if (endDialogListener != null) {
                            endDialogListener.onConfirmed();
                        }
                        endLiveSession2();
                    } else {
                        if (endDialogListener != null) {
                            endDialogListener.onEnded();
                        }
                    }
                    dialog.dismiss();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);
            if (liveModel.isHost()) {
                builder.setMessage(R.string.Do_you_want_to_end_your_Meet);
                if (hasFiles) {
                    builder.setPositiveButton(R.string.End_and_Save, dialogClickListener);
                    builder.setNeutralButton(R.string.End, dialogClickListener);
                } else {
                    builder.setPositiveButton(R.string.End, dialogClickListener);
                }
            } else {
                builder.setMessage(R.string.Do_you_want_to_leave_the_Meet);
                builder.setPositiveButton(R.string.Leave, dialogClickListener);
            }
            builder.setNegativeButton(R.string.Cancel, dialogClickListener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (endDialogListener != null) {
                        endDialogListener.onEnded();
                    }
                }
            });
            builder.create()
                   .show();
        }
    }

    /**
     * Only the host can save. Example: pages [desktop share] gives false, [document] gives true,
     * any two pages give true, and no pages give false. With exactly one page, the default page is
     * checked rather than the element in the list.
     */
    private boolean canSaveBinder() {
        if (liveModel == null) {
            return false;
        }
        if (!isHost()) {
            return false;
        }
        if (liveModel.getPages().size() == 1) {
            return !isDesktopSharePage(liveModel.getDefaultPage());
        } else
            return liveModel.getPages().size() > 0;
    }

    /**
     * Despite its name, this opens the end-or-leave options. The anchor is passed on but
     * showEndOptions does not read it.
     */
    public void onViewChangedEnd(View anchor) {
        logMessage("endOrLeaveLiveSession()");
        showEndOptions(anchor);
    }

    public void createChatMessage2(String content) {
        logMessage("createChatMessage()");
        if (liveModel != null) {
            liveModel.createChatMessage(content, (String) null, 0L, (String) null);
        }
    }

    public boolean isJoiningAudioFlag() {
        return isJoiningAudio;
    }

    /**
     * Does nothing when a media model already exists or there is no top activity. Asking shows the
     * VoIP and dial-in choices unless only VoIP is allowed; otherwise audio is joined directly
     * with the "Enable Voice" HUD.
     */
    public void joinAudioSession2(boolean ask) {
        if (mediaModel == null && topActivity != null) {
            isJoiningAudio = true;
            if (ask) {
                if (LiveMeetUtil.isVoipOnly()) {
                    joinAudioConference2(true, 1);
                } else {
                    joinAudioConferenceAlert2(topActivity.getWindow()
                                                         .getDecorView());
                }
            } else {
                joinAudioConference2(true, 1);
            }
        } else {
            logMessage("joinAudioSession(), already in audio conference");
        }
    }

    /**
     * The invitation text carries the meet id. sendInvitations sends the same request.
     */
    public void inviteParticipants2(List<String> emails, List<String> userids, List<String> phones) {
        if (liveModel != null) {
            logMessage("inviteParticipants()");
            String message = ApplicationDelegate.getFormattedString(R.string.Please_join_my_Meet_, getMeetId());
            liveModel.addMembersWithRoles(emails, userids, phones, message);
        }
    }

    /**
     * Empty or null id lists and maps are ignored, so no request goes out.
     */
    public void inviteParticipantsByIds(List<String> ids, String message) {
        if (liveModel != null && ids != null && !ids.isEmpty()) {
            logMessage("inviteParticipants(), with unique ids");
            liveModel.findItemByName(ids, message);
        }
    }

    public void inviteParticipantsByMap(Map<String, List<String>> map, String message) {
        if (liveModel != null && map != null && !map.isEmpty()) {
            logMessage("inviteParticipants(), with unique ids");
            liveModel.updateMemberRoles(map, message);
        }
    }

    /**
     * Check whether the Binder has desktop share page
     *
     * @return true if it has one desktop share page
     */
    public boolean hasDesktopShare() {
        if (liveModel == null) {
            return false;
        }

        // A presenter relies on the cached page from its own share setup. Others scan every live
        // page for one of the desktop-share type.
        if (isPresenter()) {
            return desktopSharePage != null;
        } else {
            for (PageItem page : liveModel.getPages()) {
                if (page.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Fails without side effects when there is no model or top activity, when the user is not the
     * presenter, or when the device is offline. On success the flow continues in callbacks:
     * onDesktopSharePageCreatedSuccess starts page sharing, onSwitchPageRequestSuccess starts the
     * engine, and onConnected begins capturing screenShareView.
     */
    public boolean startScreenShareSession2(boolean bPause) {
        if (liveModel == null || !isPresenter() ||
            topActivity == null) {
            logMessage("startScreenShareSession(), start failed");
            return false;
        }
        if (!ApplicationDelegate.isOnline()) {
            logMessage("startScreenShareSession(), it is offline");
            AppUtils.showToast(ApplicationDelegate.getContext(),
                               getStringRes(R.string.Network_connectivity_is_required_to_complete_the_task));
            return false;
        }
        screenShareView = topActivity.getWindow()
                                     .getDecorView();
        isScreenCapturePaused = bPause;

        logMessage("startScreenShareSession(), connecting...");
        liveModel.lockPage((PageItem) null);
        ProgressHud.showCancelable(topActivity, getStringRes(R.string.Connecting), false);
        return true;
    }

    /**
     * Dereferences liveModel directly, so its callers check it first. It joins only when the
     * current page is a desktop share, isArchived() is true and the engine has not already joined.
     * It still returns true when the share has not started yet.
     */
    protected boolean joinScreenShareSession2() {
        logMessage("joinScreenShareSession()");
        PageItem page = liveModel.getCurrentPage();
        if (page == null || !isDesktopSharePage(page)) {
            logMessage("joinScreenShareSession(), failed to join");
            return false;
        }
        if (liveModel.isArchived()) {
            logMessage("joinScreenShareSession(), DS is started");
            if (!isScreenShareJoined()) {
                logMessage("joinScreenShareSession(), joining...");
                ProgressHud.show(topActivity, getStringRes(R.string.Joining));
                // switch to it
                startScreenShareComponent2(page);
            } else {
                logMessage("joinScreenShareSession(), already joined");
            }
        } else {
            logMessage("joinScreenShareSession(), DS is not started");
        }
        return true;
    }

    /**
     * Returns early only when both the model and the engine are missing. A presenter or host with
     * a known share page renames and copies that page, forgets it and stops page sharing. An
     * attendee only tears down its engine. With no known share page but a live engine, the engine
     * is torn down.
     */
    private void stopScreenShareSession2() {
        logMessage("stopScreenShareSession()");
        if (liveModel == null && desktopShareEngine == null) {
            logMessage("stopScreenShareSession(), live model is null");
            return;
        }
        ProgressHud.dismiss2();
        if (hasDesktopShare()) {
            if (isPresenter() || isHost()) {
                int ret = liveModel.renamePage(desktopSharePage);
                logMessage("stopScreenShareSession(), setDesktopShareStopped() returns " + ret);
                liveModel.copyPage(desktopSharePage);
                desktopSharePage = null;
                ret = liveModel.stopSharing();
                logMessage(
                        "stopScreenShareSession(), stopPageSharing() returns " + ret);
                // A HUD is shown only when stopSharing() returns 10001.
                if (ret == 10001) {
                    ProgressHud.showEmpty(topActivity);
                } else {
                    logMessage("stopScreenShareSession(), failed to stop DS");
                }
            } else {
                logMessage("stopScreenShareSession(), called by Attendee");
                stopScreenShareComponent2();
            }
        } else if (desktopShareEngine != null) {
            logMessage("stopScreenShareSession(), called by Presenter");
            stopScreenShareComponent2();
        }
    }

    /**
     * A successful release runs onEngineStopped at once, so the model and view are updated without
     * waiting for a callback. A failed release leaves an empty HUD. Either way both fields are
     * cleared, so the next share starts from a new engine.
     */
    protected void stopScreenShareComponent2() {
        logMessage("stopScreenShareComponent()");
        if (desktopShareEngine == null) {
            return;
        }
        if (!ShareSessionManager.release((ShareSessionManager.EngineListener) this)) {
            logMessage("stopScreenShareComponent(), failed to release DS engine");
            ProgressHud.showEmpty(topActivity);
        } else {
            onEngineStopped();
        }
        logMessage("stopScreenShareComponent() end");
        desktopShareEngine = null;
        desktopSharePage = null;
    }

    /**
     * Takes the shared engine instance on first use and attaches this object as its listener.
     * Returns when no engine is available or the engine has already joined. The presenter starts
     * sharing and the attendee joins, both with a config built for this page and the current proxy
     * settings.
     */
    protected void startScreenShareComponent2(PageItem currentPage) {
        logMessage("startScreenShareComponent()");
        if (desktopShareEngine == null) {
            logMessage("startScreenShareComponent(), create DS engine");
            desktopShareEngine = ShareSessionManager.getInstance();
            if (desktopShareEngine != null) {
                desktopShareEngine.setListener((ShareSessionManager.ScreenShareListener) this);
            }
        }
        if (desktopShareEngine == null || desktopShareEngine.isJoined()) {
            logMessage("startScreenShareComponent(), failed to initialize");
            return;
        }

        ProxyConfig config = ProxyManager.getInstance()
                                    .getConfig();

        if (isPresenter()) {
            logMessage("startScreenShareComponent(), called by presenter");

            boolean ret = desktopShareEngine.startShare(buildScreenShareConfig(currentPage), config);
            if (ret) {
                desktopShareEngine.setExcludedWindows(Arrays.asList(excludedWindowNames));
            }

            logMessage("startScreenShareComponent(), StartDS() returns " + ret);
            logMessage("startScreenShareComponent(), mIsSSPaused = " + isScreenCapturePaused);
            // Applies a pause requested before the engine existed, such as one made by
            // pauseScreenCapture2 while in the background.
            if (isScreenCapturePaused) {
                desktopShareEngine.pauseCapture();
            }
        } else {
            logMessage("startScreenShareComponent(), called by attendee");
            boolean ret = desktopShareEngine.joinShare(buildScreenShareConfig(currentPage), config);
            logMessage("startScreenShareComponent(), JoinDS() returns " + ret);
        }
    }

    /**
     * Only asks the view to refresh, and only when no desktop-share page exists; starting the
     * share is left to the view.
     */
    protected void tryAutoStartDesktopShare2() {
        logMessage("tryAutoStartDesktopShare()");
        if (boardListener != null && !hasDesktopShare()) {
            boardListener.refreshView();
            logMessage("tryAutoStartDesktopShare() end");
        }
    }

    protected boolean isScreenShareJoined() {
        return desktopShareEngine != null && desktopShareEngine.isJoined();
    }

    protected void joinAudioConference2(boolean bShowMsg, int maxRetryCount) {
        logMessage("joinAudioConference(), connType = " + maxRetryCount);
        // Returns when a media model already exists, when there is no live model or top activity,
        // or when the meeting has no audio conference. This makes repeated calls during one joined
        // audio session no-ops.
        if (mediaModel != null || liveModel == null || !liveModel.isAudioConfEnabled() ||
            topActivity == null) {
            logMessage("joinAudioConference(), mMediaModel = " + mediaModel);
            logMessage("joinAudioConference(), mLiveModel = " + liveModel);
            logMessage("joinAudioConference(), mTopActivity = " + topActivity);
            return;
        }

        leaveAudioSession2();
        // The icon shows offline until onACStreamStatusJoined sets the real muted or online state.
        setAudioStatusFlag(ConfStatus.kAudioConfStatusOfflined);

        audioManager.setParameters("voip=on");

        boolean newInst = false;
        try {
            if (mediaModel == null) {
                logMessage("joinAudioConference(), create MXRTCMediaModel instance");
                // createInst may throw MXRTCExcpetion; the join is then dropped after logging and
                // mediaModel stays null.
                MXRTCMediaModel.createInst(topActivity);
                mediaModel = MXRTCMediaModel.getInst();
                newInst = true;
            }
        } catch (MXRTCMediaModel.MXRTCExcpetion e) {
            logMessage("joinAudioConference(), e = " + e);
            e.printStackTrace();
            return;
        }

        // The callback is attached before the join, so stream events from the join reach this
        // object.
        mediaModel.setCallback(this);
        if (newInst) {
            MXAudioConfConfig config = new MXAudioConfConfig();
            config.serverAddr = liveModel.getAddress();
            // The long value is narrowed to int; the cast keeps the low 32 bits, so values up to
            // 2,147,483,647 pass unchanged.
            config.udpPort = (int) liveModel.getTimestamp();
            config.tcpPort = 443;
            config.meetId = liveModel.getConfId();
            config.token = liveModel.getToken();
            config.zone = liveModel.getPassword();
            if( liveModel.getMyRoster() != null ) {
                config.rosterId = liveModel.getMyRoster().getOwnerId();
                config.isMute = liveModel.getMyRoster().isMuted();
            }
            else {
                // With no roster for this user, the audio join starts muted.
                config.isMute = true;    // by default
            }
            Log.d(LOG_TAG, "Audio mute status=" + config.isMute +
                           " myRoster=" + liveModel.getMyRoster());

            // Each entry of the board list becomes an edge server: name gives the zone,
            // description gives the address, and createTime, narrowed to int, gives the UDP port.
            for (BoardProto.Page2 rm : liveModel.getBoardList()) {
                MXEdgeServerInfo server = new MXEdgeServerInfo();
                server.avaiabilityZone = rm.getName();
                server.serverAddr = rm.getDescription();
                server.udpPort = (int) rm.getCreateTime();
                config.addEdgeServer(server);
            }

            mediaModel.joinAudioConference(config, buildProxyInfo(),
                                           ApplicationDelegate.getContext().getPackageName());

            if (bShowMsg) {
                ProgressHud.show(topActivity, getStringRes(R.string.Enable_Voice));
            }
            logMessage("joinAudioConference() end");
        }
    }

    /**
     * Returns an empty info object when there is no proxy manager or its config is disabled.
     * Credentials are added and authorization is switched on only when a user name is set.
     */
    protected MXNetworkProxyInfo buildProxyInfo() {
        MXNetworkProxyInfo info = new MXNetworkProxyInfo();

        if (ProxyManager.getInstance() == null) {
            return info;
        }

        if (ProxyManager.getInstance()
                        .getConfig().enabled) {
            info.httpEnabled = ProxyManager.getInstance()
                                           .isProxyEnabled();
            info.proxy = ProxyManager.getInstance()
                                     .getProxyAddress()
                                     .getHostName();
            info.port = ProxyManager.getInstance()
                                    .getProxyAddress()
                                    .getPort();
            if (ProxyManager.getInstance()
                            .getUserName() != null) {
                info.name = ProxyManager.getInstance()
                                        .getUserName();
                info.pass = ProxyManager.getInstance()
                                        .getPassword();
                info.authorization = true;
            }
        }

        return info;
    }

    protected void createSdkModel2() {
        logMessage("createSdkModel()");
        if (ApplicationDelegate.getClient() == null) {
            return;
        }
        liveModel = ApplicationDelegate.getClient().getTeamGroupApi();
        // This object is passed for both listener roles the model takes.
        liveModel.registerListeners(this, this);
        logMessage("createSdkModel() end");
    }

    /**
     * Shows "Starting" when the params ask for video and "Joining" otherwise. The HUD is not shown
     * without a top activity.
     */
    protected void showConnectingDialog() {
        if (topActivity == null) {
            return;
        }

        if (liveParams.videoEnabled) {
            ProgressHud.showCancelable(topActivity, getStringRes(R.string.Starting), false);
        } else {
            ProgressHud.showCancelable(topActivity, getStringRes(R.string.Joining), false);
        }
    }

    /**
     * Only sends invitations to the lists stored by setRosters.
     */
    protected void openPagesAndInviteParticipants2() {
        logMessage("openPagesAndInviteParticipants()");
        inviteParticipants2(emailInvitees, uniqueIdInvitees, phoneInvitees);
    }

    public void endLiveSession2() {
        logMessage("endLiveSession()");
        // onSessionEnded runs first: it leaves audio, stops sharing, sets liveModel to null and
        // sets isMeetEnded. The later steps therefore find no model, and the method leaves through
        // the quit-and-reset branch. Because end dialogs set isEndByMyself before calling here,
        // onSessionEnded resets quietly instead of showing the ended alert.
        onSessionEnded();
        leaveAudioSession2();
        stopScreenShareSession2();
        if (liveModel != null) {
            int ret = liveModel.endSession();
            logMessage("endLiveSession(), ret = " + ret);
            isMeetEnded = true;
        }

        boolean isOnline = ApplicationDelegate.isOnline();
        logMessage("endLiveSession(), online? " + isOnline);
        logMessage("endLiveSession(), ended? " + isMeetEnded);
        if (!isOnline || isMeetEnded) {
            // No session or no connection
            quitLiveSession2();
            resetSessionStatus();
            return;
        }

        int resId = R.string.Ending_Meet;
        if (liveModel == null || liveModel.isHost()) {
            logMessage("endLiveSession(), ending...");
        } else {
            logMessage("endLiveSession(), leaving...");
            resId = R.string.Leaving_Meet;
        }
        if (topActivity != null) {
            ProgressHud.showCancelable(topActivity, getStringRes(resId), false);
        } else {
            AppUtils.showLongToast(ApplicationDelegate.getContext(), resId);
        }
    }

    public void leaveAudioSession2() {
        logMessage("leaveAudioSession()");
        Log.d(LOG_TAG, "leaveAudioSession");
        // Needs the live model, top activity and view callback all present; otherwise nothing is
        // released here.
        if (isContextInvalid()) {
            logMessage("leaveAudioSession(), no context");
            return;
        }

        if (mediaModel != null) {
            liveModel.getUnreadCount();
            if( proximityMonitor != null ) {
                proximityMonitor.unregister();
            }
            // The connected flag and the event with id 1795 go out before the media model is torn
            // down, so listeners see the change even while teardown is still in progress.
            isAudioConnected = false;
            postAudioEvent(1795);
            logMessage("leaveAudioSession(), destroy media model");

            ProximitySensor.getInstance().stop();

            // The callback is cleared before leaving, so no stream events from the leave reach
            // this object after mediaModel is set to null.
            mediaModel.setCallback(null);

            mediaModel.leaveAudioConference();
            MXRTCMediaModel.releaseInst();
            mediaModel = null;


            setAudioStatusFlag(ConfStatus.kAudioConfStatusNone);

            // The volume keys go back to the ring stream; onACStreamStatusJoined had pointed them
            // at the voice-call stream.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            topActivity.setVolumeControlStream(AudioManager.STREAM_RING);
        }

        logMessage("leaveAudioSession() end");
    }

    private void setAudioStatusFlag(ConfStatus state) {
        logMessage("setMyAudioStatus(), set to " + state);
        audioStatus = state;
        if (boardListener != null) {
            boardListener.setConfStatus(state);
        }
    }

    /**
     * Ends and cleans up the live model and drops the reference. After this, isContextInvalid() is
     * true and most methods return early.
     */
    private void quitLiveSession2() {
        logMessage("quitLiveSession()");

        if (liveModel != null) {
            liveModel.endSession();
            liveModel.cleanup();
            liveModel = null;
            logMessage("quitLiveSession() end");
        }

    }

    private boolean isContextInvalid() {
        return liveModel == null || topActivity == null || boardListener == null;
    }

    /**
     * Maps my roster to an audio status. Example: on the phone (locked) gives telephony online; in
     * VoIP and muted gives muted; not joined in a meeting with audio enabled gives offline; not
     * joined without audio enabled gives none.
     */
    private void setVoipIconByRosterStatus2() {
        logMessage("setVoipIconByRosterStatus()");
        if (liveModel == null || boardListener == null) {
            return;
        }

        BoardItem2 roster = liveModel.getMyRoster();
        if (roster == null) return;
        logMessage("setVoipIconByRosterStatus(), name: " + roster.getDisplayName());

        logMessage(
                "setVoipIconByRosterStatus(), isInVoipSession? " + roster.isJoined() + ", isMuted? " +
                roster.isMuted());
        if (roster.isLocked()) {
            setAudioStatusFlag(ConfStatus.kTelephonyConfStatusOnlined);
        } else if (roster.isJoined()) {
            if (roster.isMuted()) {
                setAudioStatusFlag(ConfStatus.kAudioConfStatusMuted);
            } else {
                setAudioStatusFlag(ConfStatus.kAudioConfStatusOnlined);
            }
        } else {
            if (liveModel.isAudioConfEnabled()) {
                setAudioStatusFlag(ConfStatus.kAudioConfStatusOfflined);
            } else {
                setAudioStatusFlag(ConfStatus.kAudioConfStatusNone);
            }
        }
        logMessage("setVoipIconByRosterStatus() end");
    }

    private void resetSessionStatus() {
        sessionStatus = MeetConstants.InitState.NotInit;
        if (boardListener != null) {
            boardListener.clearLaserPointer();
        }
    }

    /**
     * Matches the SSRC against each roster's getTimestamp() and returns the first match, or null
     * when nothing matches or there is no model.
     */
    private BoardItem2 findRosterBySsrc(long sSsrc) {
        Log.d(LOG_TAG, "got speaker roster's ssrc = " + String.valueOf(sSsrc) );
        if( liveModel == null )
            return null;
        for (BoardItem2 roster : liveModel.getRosters()) {
            long rosterSsrc = roster.getTimestamp();
            Log.d(LOG_TAG, "ssrc of roster " + roster.getDisplayName() + " is " + rosterSsrc );
            if (sSsrc == rosterSsrc) {
                return roster;
            }
        }

        return null;
    }

    /**
     * The starter passes true (onLiveShareStarted) and the joiner false (onLiveShareJoined), so
     * only the starter sends the stored invitations. Every current participant is replayed through
     * onUserRosterEnter so the view and the video provider catch up.
     */
    protected void onSessionInProgress2(boolean joined) {
        logMessage("onSessionInProgress(), is Host? " + joined);

        if (joined) {
            openPagesAndInviteParticipants2();
        }

        if (boardListener != null && liveModel.getCurrentUser() != null) {
            updateLiveShareInfo();
        }
        setVoipIconByRosterStatus2();

        for (BoardItem2 member : getParticipants()) {
            onUserRosterEnter(member);
        }
        if (isInProgress()) {
            List<PageItem> pages = liveModel.getPages();
            PageItem curPage = liveModel.getCurrentPage();
            int currentPage = 0;
            logMessage("onSessionInProgress(), current page: " + curPage);
            if (curPage != null && pages != null) {
                // The position is used only in the log line; indexOf gives -1 when the current
                // page is not in the list.
                currentPage = pages.indexOf(curPage);
            }
            logMessage("onSessionInProgress(), current page position: " + currentPage);

            if (boardListener != null) {
                boardListener.showPage(curPage);
            }
        }
    }

    protected void updateLiveShareInfo() {
        if (boardListener != null && liveModel != null) {
            boardListener.showDialog(liveModel.getSessionKey(), liveModel.getCurrentUser()
                                                             .getName(), getMeetId());
        }
    }

    /**
     * Skipped while the activity is finishing. The anchor view is not read.
     */
    protected void joinAudioConferenceAlert2(View anchor) {
        logMessage("joinAudioConferenceAlert()");
        if (topActivity == null || topActivity.isFinishing()) {
            return;
        }
        showJoinAudioOptions();
        logMessage("joinAudioConferenceAlert() end");
    }

    /**
     * Offers only the audio routes LiveMeetUtil allows; with neither allowed, no list is shown.
     * Cancelling does nothing.
     */
    public void showJoinAudioOptions() {
        ArrayList<Integer> items = new ArrayList<>();
        if (LiveMeetUtil.canUseVoiceIP()) {
            items.add(R.string.Call_using_Internet_Audio);
        }
        if (LiveMeetUtil.canUseTelephony()) {
            items.add(R.string.Dial_in);
        }
        if (items.size() > 0) {
            MXAlertDialog.showItemList(ApplicationDelegate.getContext(), (String) null, items,
                            new MXAlertDialog.ItemCallback() {
                                @Override
                                public void onItemSelected(int resid) {
                                    if (resid == R.string.Call_using_Internet_Audio) {
                                        joinAudioConference2(true, 1);
                                    } else if (resid == R.string.Dial_in) {
                                        showDialInDialog2();
                                    }
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
        }
    }

    public List<BoardProto.BoardMember> getAudioDialNumbers() {
        return liveModel.getFiles();
    }

    private void showDialInDialog2() {
        logMessage("showDialInDialog()");
        // The dial-in screen opens in a stack activity with an empty argument bundle.
        Bundle bundle = new Bundle();
        AppUtils.startStackActivity(ApplicationDelegate.getContext(),
                                    MXStackActivity.class, DialInFragment.class.getName(),
                                    bundle);
    }

    /**
     * Starters get the End label and joiners get Leave, passed to the view through showToast.
     */
    protected void setEndLiveSessionText(boolean bStart) {
        logMessage("setButtonEndLiveSessionText(), bStart = " + bStart);
        if (boardListener != null) {
            boardListener.showToast(
                    bStart ? getStringRes(R.string.End) : getStringRes(R.string.Leave));
            logMessage("setButtonEndLiveSessionText() end");
        }
    }

    /**
     * Acts only when a media model exists and is muted. The server is told after the local unmute.
     * Without a live model, the method returns before the closing log line.
     */
    public void unmuteMyself2() {
        logMessage("unmuteMyself()");
        if (mediaModel != null && mediaModel.isMuted()) {
            mediaModel.unmuteAudio();
            if (liveModel != null) {
                liveModel.reportAudioStatus(false);
            } else {
                return;
            }
            logMessage("unmuteMyself() end");
        } else {
            logMessage("unmuteMyself(), mMediaModel = " + mediaModel);
        }
    }

    /**
     * The mirror of unmuteMyself2: acts only when a media model exists and is not muted.
     */
    public void muteMyself2() {
        logMessage("muteMyself()");
        if (mediaModel != null && !mediaModel.isMuted()) {
            mediaModel.muteAudio();
            if (liveModel != null) {
                liveModel.reportAudioStatus(true);
            } else {
                return;
            }
            logMessage("muteMyself() end");
        } else {
            logMessage("muteMyself(), mMediaModel = " + mediaModel);
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onPageSwitched(PageItem newPage) {
        logMessage("onPageSwitched()");
        // An attendee whose model has a pending request has the view's session stopped before the
        // new page is shown. liveModel is read without a null check here.
        if (liveModel.hasPendingRequest() && !isPresenter() && boardListener != null) {
            boardListener.stopSession();
        }
        if (boardListener != null) {
            boardListener.showPage(newPage);
        }
    }

    @Override
    public void onLaserPointerCleared() {
        if (boardListener != null) {
            boardListener.endMeeting();
        }
    }

    @Override
    public void onLaserPointerMoved(PageItem page, long x, long y) {
        if (boardListener != null) {
            boardListener.moveLaserPointer(page, x, y);
        }
    }

    @Override
    public void onUserRosterEnter(BoardItem2 roster) {
        if (liveModel == null) {
            return;
        }

        // The result is not kept.
        roster.getOwnerEmail();
        String rosterName = roster.getDisplayName();
        logMessage("onUserRosterEnter(), name = " + rosterName);
        // The toast is only for others that have joined (isJoined()); the roster is
        // still added to the view and the provider.
        if (!roster.isOwnItem() && roster.isJoined()) {
            AppUtils.showToast(ApplicationDelegate.getContext(),
                               ApplicationDelegate.getFormattedString(R.string._joined_Meet, rosterName));
        }
        if (boardListener != null) {
            boardListener.addParticipant(roster);
        }

        if (avProvider != null) {
            MXAVConfig.MXRoster mxRoster = toMXRoster(roster);
            avProvider.appRosterJoined(mxRoster);
        }
        checkToJoinOrLeaveVideo();
    }

    @Override
    public void onUserRosterUpdated(BoardItem2 roster) {
        Log.d(LOG_TAG, "onUserRosterUpdated roster.isMute=" + roster.isMuted());

        if (liveModel == null) {
            return;
        }

        // A roster whose audio changed and who is neither on the phone nor in VoIP is reset to
        // Good quality.
        if( roster.hasAudioUpdate() && !roster.isLocked() && !roster.isJoined() ) {
            roster.setQuality(BoardItem2.Quality.Good);
        }

        if (boardListener != null) {
            boardListener.updateParticipant(roster);
        }
        if (avProvider != null) {
            MXAVConfig.MXRoster mxRoster = toMXRoster(roster);
            avProvider.appRosterUpdated(mxRoster);
        }
        checkToJoinOrLeaveVideo();

        // Only audio changes lead to toasts. A telephony change takes precedence over a mute
        // change.
        if (!roster.hasAudioUpdate()) {
            return;
        }
        if (isTelephoneStateChanged(roster)) {
            handleTelephoneState(roster);
        } else if (roster.isJoined()) {
            if (roster.isMuted()) {
                AppUtils.showToast(ApplicationDelegate.getContext(),
                               ApplicationDelegate.getFormattedString(R.string._is_muted, roster.getDisplayName()));
            } else {
                AppUtils.showToast(ApplicationDelegate.getContext(),
                               ApplicationDelegate.getFormattedString(R.string._is_unmuted, roster.getDisplayName()));
            }
        }
    }

    /**
     * For my own roster, dialing in by phone drops VoIP and marks telephony online, and hanging up
     * marks offline. For others, my own icon is recomputed and a toast names the roster.
     */
    private void handleTelephoneState(BoardItem2 roster) {
        if (roster.isOwnItem()) {
            if (roster.isLocked()) {
                leaveAudioSession2();
                setAudioStatusFlag(ConfStatus.kTelephonyConfStatusOnlined);

                AppUtils.showToast(ApplicationDelegate.getContext(),
                               ApplicationDelegate.getString(R.string.You_call_in_via_telephone));
            } else {
                setAudioStatusFlag(ConfStatus.kAudioConfStatusOfflined);
                AppUtils.showToast(ApplicationDelegate.getContext(),
                               ApplicationDelegate.getString(R.string.You_hangup_telephone));
            }
        } else {
            setVoipIconByRosterStatus2();
            if (roster.isLocked()) {
                AppUtils.showToast(ApplicationDelegate.getContext(),
                               ApplicationDelegate.getFormattedString(R.string._call_in_via_telephone,
                                                             roster.getDisplayName()));
            } else {
                AppUtils.showToast(ApplicationDelegate.getContext(),
                               ApplicationDelegate.getFormattedString(R.string._hangup_telephone,
                                                             roster.getDisplayName()));
            }
        }
    }

    @Override
    public void onUserRosterLeft(BoardItem2 roster) {
        logMessage("onUserRosterLeft()");
        // My own departure gets no toast and is not removed from the view here.
        if (liveModel == null || roster.isOwnItem()) {
            logMessage("onUserRosterLeft(), mLiveModel = " + liveModel);
            return;
        }
        String rosterName = roster.getDisplayName();
        logMessage("onUserRosterLeft(), name = " + rosterName);
        AppUtils.showToast(ApplicationDelegate.getContext(),
                       ApplicationDelegate.getFormattedString(R.string._left_Meet, rosterName));

        if (boardListener != null) {
            boardListener.removeParticipant(roster);
            logMessage("onUserRosterLeft() end");
        }
        if (avProvider != null) {
            MXAVConfig.MXRoster mxRoster = toMXRoster(roster);
            avProvider.appRosterLeft(mxRoster);
        }
        checkToJoinOrLeaveVideo();
    }

    /**
     * Also reached from the reconnect dialog's cancel and from endLiveSession2. After
     * quitLiveSession2 the live model is gone, so the alert-or-reset choice depends only on
     * isEndByMyself. The phone listener started in onLiveShareStarted or onLiveShareJoined is
     * stopped last.
     */
    @Override
    public void onSessionEnded() {
        super.onSessionEnded();
        isMeetEnded = true;
        ProgressHud.dismiss2();
        dismissReconnectingDlg2();
        leaveAudioSession2();
        stopScreenShareSession2();
        quitLiveSession2();

        logMessage(
                "onSessionEnded(), mIsEndByMyself = " + isEndByMyself + ", mIsMeetEnded = " +
                isMeetEnded);
        if (!isEndByMyself) {
            showMeetEndAlert();
        } else {
            resetSessionStatus();
        }

        PhoneStateMonitor.getInstance().stopListening();
    }

    public void showMeetEndAlert() {
        logMessage("showMeetEndAlertDialog()");
        MXAlertDialog.showSimpleMessage(ApplicationDelegate.getContext(), getStringRes(R.string.Meet_ended), null);
        if (boardListener != null) {
            boardListener.clearLaserPointer();
            logMessage("showMeetEndAlertDialog() end");
        }
    }

    public void hideReconnectingDialog() {
        dismissReconnectingDlg2();
    }

    @Override
    public void onLiveShareStarted(String sessionKey) {
        super.onLiveShareStarted(sessionKey);
        logMessage("onLiveShareStarted(), key = " + sessionKey);
        if (liveModel == null) {
            return;
        }
        checkAutoRecording2();

        PhoneStateMonitor.getInstance().startListening(this);
        // boardListener is used without a null check here.
        boardListener.setRecording(true);
        ProgressHud.dismiss2();
        // InProgress must be set before onSessionInProgress2, whose page display runs only when
        // isInProgress() is true.
        sessionStatus = MeetConstants.InitState.InProgress;
        onSessionInProgress2(true);
        logMessage("onLiveShareStarted() end");
    }

    @Override
    public void onLiveShareStartFailed(int code, String errMsg) {
        super.onLiveShareStartFailed(code, errMsg);
        logMessage("onLiveShareStartFailed(), code = " + code + ", message = " + errMsg);
        ProgressHud.dismiss2();
        MXAlertDialog.showSimpleMessage(ApplicationDelegate.getContext(), getStringRes(R.string.Failed_to_start_Meet), null);
        if (boardListener != null) {
            boardListener.showErrorMessage(code, errMsg);
            logMessage("onLiveShareStartFailed() end");
        }
    }

    @Override
    public void onLiveShareJoined(String key) {
        super.onLiveShareJoined(key);
        logMessage("onLiveShareJoined(), key = " + key);
        ProgressHud.dismiss2();
        // The HUD is dismissed before the context check, so it closes even when the join result
        // cannot be handled.
        if (isContextInvalid()) {
            logMessage("onLiveShareJoined(), no context");
            return;
        }
        checkAutoRecording2();

        PhoneStateMonitor.getInstance().startListening(this);
        boardListener.setRecording(false);
        sessionStatus = MeetConstants.InitState.InProgress;
        onSessionInProgress2(false);
        if (!liveModel.isAudioConfEnabled()) {
            setAudioStatusFlag(ConfStatus.kAudioConfStatusNone);
        }
        // Audio is joined automatically unless the params are for a recording.
        if (!liveParams.recording) {
            joinAudioSession2(false);
        }

        logMessage("onLiveShareJoined() end");
    }

    @Override
    public void onLiveShareJoinFailed(int number, String message) {
        super.onLiveShareJoinFailed(number, message);
        logMessage("onLiveShareJoinFailed code=" + number + ", message=" + message);
        ProgressHud.dismiss2();
        String msg = null;
        // 404, 60010 and 60020 each map to a specific alert; any other code shows no alert and
        // only clears the view.
        if (number == 404) {
            msg = getStringRes(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        } else if (number == 60010) {
            msg = getStringRes(R.string.The_Meet_has_not_started);
        } else if (number == 60020) {
            msg = getStringRes(R.string.Meet_ended);
        }

        if (!TextUtils.isEmpty(msg)) {
            MXAlertDialog.showSimpleMessage(ApplicationDelegate.getContext(), msg, null);
        }

        if (boardListener != null) {
            boardListener.clearLaserPointer();
        }
        logMessage("onLiveShareJoinFailed() end");
    }

    @Override
    public void onLiveShareLeft() {
        super.onLiveShareLeft();
        logMessage("onLiveShareLeft()");
        // Both leave outcomes clean up the same way: audio is left, the live model is dropped and
        // the status returns to NotInit.
        sessionStatus = MeetConstants.InitState.NotInit;
        ProgressHud.dismiss2();
        leaveAudioSession2();
        quitLiveSession2();
        resetSessionStatus();
    }

    @Override
    public void onLiveShareLeaveFailed(int number, String message) {
        super.onLiveShareLeaveFailed(number, message);
        logMessage("onLiveShareLeaveFailed(), code = " + number + ", message = " + message);
        sessionStatus = MeetConstants.InitState.NotInit;
        ProgressHud.dismiss2();
        leaveAudioSession2();
        quitLiveSession2();
        resetSessionStatus();
    }

    @Override
    public void onUpdateAudioConfStatusSuccess() {
        logMessage("onUpdateAudioConfStatusSuccess()");
        if (liveModel == null) {
            return;
        }
        BoardItem2 roster = liveModel.getMyRoster();
        // The mute toast is shown only when my roster is in VoIP; the icon is recomputed in every
        // case where a model exists.
        if (roster != null && roster.isJoined()) {
            boolean isMuted = roster.isMuted();
            logMessage("onUpdateAudioConfStatusSuccess(), is Muted? " + isMuted);
            if (isMuted) {
                AppUtils.showLongToast(ApplicationDelegate.getContext(),
                                       R.string.You_are_muted);
            } else {
                AppUtils.showLongToast(ApplicationDelegate.getContext(),
                                       R.string.You_are_unmuted);
            }
        }
        setVoipIconByRosterStatus2();
        logMessage("onUpdateAudioConfStatusSuccess() end");
    }

    @Override
    public void onUpdateAudioConfStatusFailed(int number, String message) {
        logMessage(
                "onUpdateAudioConfStatusFailed(), code = " + number + ", message = " + message);
    }

    @Override
    public void onInviteToLiveShareSuccess() {
        logMessage("onInviteToLiveShareSuccess()");
        AppUtils.showToast(ApplicationDelegate.getContext(),
                       getStringRes(R.string.Your_invitation_has_been_sent_out));
    }

    @Override
    public void onInviteToLiveShareFailed(int number, String message) {
        logMessage("onInviteToLiveShareFailed()");
        AppUtils.showToast(ApplicationDelegate.getContext(),
                       getStringRes(R.string.Unable_to_send_your_invitation_Please_try_again));
    }

    @Override
    public void onAudioConfStarted(String sId, String sAddr, long lPort, String sToken) {
        super.onAudioConfStarted(sId, sAddr, lPort, sToken);
        logMessage("onAudioConfStarted(), confId = " + sId + ", address = " + sAddr);
        // liveModel is read without a null check. joinAudioSession2 does nothing when a media
        // model already exists.
        if (!liveModel.isAudioConfEnabled()) {
            return;
        }
        setAudioStatusFlag(ConfStatus.kAudioConfStatusOfflined);
        if (!liveParams.recording) {
            joinAudioSession2(false);
            logMessage("onAudioConfStarted() end");
        }
    }

    @Override
    public void onAudioConfUpdated(String sId, String sAddr, long lPort, String sToken) {
        logMessage(
                "onAudioConfUpdated(), confId = " + sId + ", address = " + sAddr);
        if (liveModel == null) {
            return;
        }
        // joinAudioConference2 returns at once while a media model exists, so the rejoin takes
        // effect only when audio has been left, such as after an interruption. A mute in place
        // before the interruption is then applied again to the new media model.
        if (liveModel.getMyRoster().isJoined() && liveModel.isAudioConfEnabled()) {
            joinAudioConference2(false, 1);
            if (wasMutedBeforeInterruption && mediaModel != null) {
                mediaModel.muteAudio();
                liveModel.reportAudioStatus(true);
                setAudioStatusFlag(ConfStatus.kAudioConfStatusMuted);
            }
        }
        logMessage("onAudioConfUpdated() end");
    }

    @Override
    public void onAudioConfEnded() {
        logMessage("onAudioConfEnded()");
    }

    @Override
    public void onLiveShareDisconnected() {
        logMessage("onLiveShareDisconnected()");
        super.onLiveShareDisconnected();
        // Audio and the screen share are dropped while disconnected. onLiveShareReconnected
        // rejoins audio for a roster still in VoIP and lets attendees rejoin the share.
        isDisconnected = true;
        showReconnectingDialog();
        leaveAudioSession2();
        stopScreenShareSession2();
    }

    /**
     * The existing callback is reused, and because dismissReconnectingDlg2 uses its identity to
     * close the dialog, only one callback is ever tracked at a time.
     */
    public void showReconnectingDialog() {
        logMessage("showReconnectingDlg()");
        if (reconnectDialogCallback == null) {
            reconnectDialogCallback = new ReconnectDialogCallback();
        }
        MXAlertDialog.showMessage(ApplicationDelegate.getContext(),
                        ApplicationDelegate.getString(R.string.Reconnecting), R.string.Cancel,
                        reconnectDialogCallback);
    }

    /**
     * Cancelling the reconnect wait ends the meeting locally through onSessionEnded, which shows
     * the ended alert unless the user had already chosen to end.
     */
    private class ReconnectDialogCallback implements MXAlertDialog.DialogCallback {
        @Override
        public void onCancel() {
            onSessionEnded();
            reconnectDialogCallback = null;
        }
    }

    @Override
    public void onLiveShareReconnected() {
        super.onLiveShareReconnected();
        isDisconnected = false;
        logMessage("onLiveShareReconnected()");
        Log.d(LOG_TAG, "onLiveShareReconnected");
        // An ended meeting returns before the reconnect dialog is dismissed and before audio is
        // rejoined.
        if (isMeetEndedFlag()) {
            logMessage("onLiveShareReconnected(), meet ended");
            return;
        }
        dismissReconnectingDlg2();

        if (isPresenter()) {
            logMessage("onLiveShareReconnected(), called by presenter");
            // A presenter with no first page runs stopSharing() and asks the view to
            // initialize again.
            if (liveModel.getFirstPage() == null) {
                logMessage("onLiveShareReconnected(), switch to participants panel");
                liveModel.stopSharing();
                if (boardListener != null) {
                    boardListener.initView();
                }
            }
        } else {
            checkToJoinScreenShareSession2();
        }

        BoardItem2 roster = getMyRoster2();
        if (roster != null && roster.isJoined()) {
            joinAudioConference2(false, 1);
        }
        logMessage("onLiveShareReconnected() end");
    }

    @Override
    public void onSessionTimeout() {
    }

    /**
     * Posts the dismissal keyed by the callback and forgets it, so a second call does nothing.
     */
    private void dismissReconnectingDlg2() {
        logMessage("dismissReconnectingDlg()");
        if (reconnectDialogCallback != null) {
            MXAlertDialog.postDismissEvent(reconnectDialogCallback);
            reconnectDialogCallback = null;
        }
    }

    @Override
    public void onDesktopSharePageCreatedSuccess(PageItem page) {
        logMessage("onDesktopSharePageCreatedSuccess()");
        super.onDesktopSharePageCreatedSuccess(page);
        desktopSharePage = page;

        // liveModel is read without a null check. A recoverable error undoes the share setup. A
        // result of 10000 goes straight to onSwitchPageRequestSuccess; other results wait for the
        // switch callback.
        int ret = liveModel.startPageSharing(page);
        logMessage("onDesktopSharePageCreatedSuccess(), switchToPage(page) returns " + ret);

        if (ResultChecker.isRecoverableError(ret)) {
            stopScreenShareSession2();
        } else if (ret == 10000) {
            onSwitchPageRequestSuccess();
        }
        logMessage("onDesktopSharePageCreatedSuccess() end");
    }

    @Override
    public void onDesktopSharePageCreatedFailed(int number, String message) {
        super.onDesktopSharePageCreatedFailed(number, message);
        logMessage(
                "onDesktopSharePageCreatedFailed(), code = " + number + ", message = " + message);
        // Closes the "Connecting" HUD shown by startScreenShareSession2.
        ProgressHud.dismiss2();
        if (boardListener != null) {
            boardListener.startSession();
        }
    }

    @Override
    public void onSwitchPageRequestSuccess() {
        logMessage("onSwitchPageRequestSuccess()");
        if (liveModel == null)
            return;

        // Uses the model's first page rather than the page passed earlier, and starts the share
        // engine only when that page is of the desktop-share type.
        PageItem page = liveModel.getFirstPage();
        if (page == null) {
            logMessage("onSwitchPageRequestSuccess(), current page is null");
            return;
        }
        PageType type = page.getPageType();
        logMessage("onSwitchPageRequestSuccess(), page type: " + type);
        if (type == PageType.PAGE_TYPE_DESKTOPSHARE ) {
            startScreenShareComponent2(page);
        }
        logMessage("onSwitchPageRequestSuccess() end");
    }

    @Override
    public void onSwitchPageRequestFailed(int number, String message) {
        logMessage("onSwitchPageRequestFailed()");
        if( liveModel == null )
            return;

        PageItem page = liveModel.getFirstPage();
        if (page == null) {
            logMessage("onSwitchPageRequestFailed(), current switched page is null");
            return;
        }
        logMessage(
                "onSwitchPageRequestFailed(), code = " + number + ", message = " + message);
        PageType type = page.getPageType();
        logMessage("onSwitchPageRequestFailed(), type = " + type);
        // A failed switch to a desktop-share page undoes the whole share setup.
        if (type == PageType.PAGE_TYPE_DESKTOPSHARE) {
            stopScreenShareSession2();
        }
        logMessage("onSwitchPageRequestFailed() end");
    }

    @Override
    public void onSetRecordingStatusSuccess() {
        logMessage("onSetRecordingStatusSuccess()");
    }

    @Override
    public void onSetRecordingStatusFailed(int number, String message) {
        logMessage(
                "onSetRecordingStatusFailed(), number = " + number + ", message = " + message);
    }

    @Override
    public void onSaveRecordingRequestSuccess() {
        logMessage("onSaveRecordingRequestSuccess()");
    }

    @Override
    public void onSaveRecordingRequestFailed(int number, String message) {
        logMessage(
                "onSaveRecordingRequestFailed(), number = " + number + ", message = " + message);
    }

    @Override
    public void onRecordingStatusUpdated(RecordingState state) {
        logMessage("onRecordingStatusUpdated(), new status: " + state);
        if (boardListener != null) {
            boardListener.updateRecordingStatus(state);
        }
    }

    @Override
    public void onDSAnnotationEnabled() {
    }

    @Override
    public void onDSAnnotationDisabled() {
    }

    @Override
    public void onVideoConftStopBroadcastByHostSuccess() {
    }

    @Override
    public void onVideoConftStopBroadcastByHostFailed(int number, String message) {
    }

    @Override
    public void onUpdateVideoConfStatusSuccess() {
    }

    @Override
    public void onUpdateVideoConfStatusFailed(int number, String message) {
    }

    @Override
    public void onRequestSessionStatusFailed(int number, String message) {
    }

    @Override
    public void onRequestSessionStatusSuccess(SessionState state) {
    }

    @Override
    public void onReclaimHostSuccess() {
        ProgressHud.dismiss2();
        logMessage("onReclaimHostSuccess()");
        AppUtils.showToast(ApplicationDelegate.getContext(), getStringRes(R.string.meet_reclaim_host_success));
        // Posts a roster event with id 1034 after the success toast.
        MeetEventBus.post(new MeetEventBus.RosterEvent(1034));
    }

    @Override
    public void onReclaimHostFailed(int number, String message) {
        ProgressHud.dismiss2();
        logMessage("onReclaimHostFailed()");
        AppUtils.showToast(ApplicationDelegate.getContext(), getStringRes(R.string.meet_reclaim_host_failed));
    }

    @Override
    public void boardPageDeleted(PageItem page) {
        logMessage("boardPageDeleted()");
        // When the desktop-share page is removed, a presenter or host tears down the engine before
        // the base class handles the deletion.
        if (page.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE) {
            logMessage("boardPageDeleted(), it's DS page");
            if (isPresenter() || isHost()) {
                ProgressHud.dismiss2();
                stopScreenShareComponent2();
            }
        }
        super.boardPageDeleted(page);
    }

    @Override
    public void onDesktopShareStatusUpdated(PageItem page, DesktopShareState state) {
        logMessage("onDesktopShareStatusUpdated(), new status: " + state);
        if (liveModel == null)
            return;

        // A stop tears down the engine on both sides. On a start, the presenter only closes its
        // HUD and tells the view to mute; the attendee adopts the page if it has none and joins
        // the share.
        if (state == DesktopShareState.DS_STOPPED) {
            stopScreenShareComponent2();
        } else if (state == DesktopShareState.DS_STARTED) {
            if (isPresenter()) {
                ProgressHud.dismiss2();
                if( boardListener != null ) {
                    boardListener.setAudioMuted(true);
                }
            } else {
                if (desktopSharePage == null) {
                    logMessage("onDesktopShareStatusUpdated(), assign DS page");
                    desktopSharePage = page;
                }
                joinScreenShareSession2();
            }
        }
    }

    @Override
    public void onPresenterChanged() {
        logMessage("onPresenterChanged()");
        if (isPresenter()) {
            String msg = getStringRes(R.string.You_are_the_presenter_now);
            AppUtils.showToast(ApplicationDelegate.getContext(), msg);
        }
        // Any running share is stopped when the presenter changes, whoever the new presenter is.
        if (hasDesktopShare()) {
            stopScreenShareSession2();
        }
        if (boardListener != null) {
            boardListener.showParticipants();
        }
        logMessage("onPresenterChanged() end");
    }

    @Override
    public void onSetPresenterSuccess() {
        logMessage("onSetPresenterSuccess()");
        if (isContextInvalid()) {
            logMessage("onSetPresenterSuccess(), no context");
            return;
        }

        // The toast uses getLocalUser()'s display name.
        BoardItem2 roster = liveModel.getLocalUser();
        String message = roster.getDisplayName() + ' ' + getStringRes(R.string.Change_to_Presenter);
        AppUtils.showToast(ApplicationDelegate.getContext(), message);
        logMessage("onSetPresenterSuccess() end");
    }


    @Override
    public void onAudioMuteByHost() {
        logMessage("onAudioMuteByHost()");
        // The muted state is reported first; the local media is muted only when a media model
        // exists.
        if( liveModel != null ) {
            liveModel.reportAudioStatus(true);
            if( mediaModel != null ) {
                mediaModel.muteAudio();
            }
        }
    }

    @Override
    public void onLiveShareExpired(boolean enabled) {
        logMessage("onLiveShareExpired(), isExpired = " + enabled);
        super.onLiveShareExpired(enabled);
        if( boardListener != null ){
            // The flag passed to this callback goes to the view's setVideoEnabled.
            boardListener.setVideoEnabled(enabled);
        }
    }

    @Override
    public void onPageSharingStopped() {
        logMessage("onPageSharingStopped()");
        if (boardListener != null) {
            boardListener.restartSession();
        }
        ProgressHud.dismiss2();
    }

    @Override
    public void onStopPageSharingRequestSuccess() {
        logMessage("onStopPageSharingRequestSuccess()");
        ProgressHud.dismiss2();
        if (boardListener != null) {
            boardListener.restartSession();
        }
    }

    @Override
    public void onStopPageSharingRequestFailed(int number, String message) {
        logMessage(
                "onStopPageSharingRequestFailed(), code = " + number + ", message = " + message);
        ProgressHud.dismiss2();
        AppUtils.showToast(ApplicationDelegate.getContext(), "Fail to stop share");
    }

    /**
     * Going off hook or placing a call drops audio, going idle restores it, and ringing alone
     * changes nothing.
     */
    @Override
    public void onCallStateOffHook() {
        logMessage("onCallStateOffHook()");
        beginInterruption2();
    }

    @Override
    public void onOutgoingCall() {
        logMessage("onOutgoingCall()");
        beginInterruption2();
    }

    @Override
    public void onCallStateIdle() {
        logMessage("onCallStateIdle()");
        endInterruption2();
    }

    @Override
    public void onCallStateRinging() {
    }

    /**
     * Without a media model there is nothing to restore, so audioInterrupted stays false and
     * endInterruption2 will not rejoin.
     */
    private void beginInterruption2() {
        logMessage("beginInterruption()");
        if (mediaModel != null) {
            wasMutedBeforeInterruption = mediaModel.isMuted();
            audioInterrupted = true;
            leaveAudioSession2();
        }
    }

    /**
     * Runs when the call goes idle; rejoins only the audio that beginInterruption2 left.
     */
    private void endInterruption2() {
        logMessage("endInterruption()");
        if (!audioInterrupted) {
            return;
        }
        audioInterrupted = false;
        joinAudioConference2(false, 1);
        // joinAudioConference2 joins with the roster's own mute flag; a mute remembered from
        // before the call is reported again here.
        if (wasMutedBeforeInterruption && liveModel != null) {
            liveModel.reportAudioStatus(true);
            setAudioStatusFlag(ConfStatus.kAudioConfStatusMuted);
        }
        wasMutedBeforeInterruption = false;
        logMessage("endInterruption() end");
    }

    private ServerAddr buildScreenShareConfig(PageItem page) {
        ServerAddr config = new ServerAddr();
        SecureRandom random = new SecureRandom();
        // Example: a conf id "c1" and token "t1" give the token "MDS c1:t1"; the address always
        // ends in ":443/ds" on a wss URL.
        config.serverAddress = "wss://" + liveModel.getDsServerAddress() + ":443/ds";
        config.token = "MDS " + liveModel.getDsConfId() + ":" + liveModel.getDsToken();
        config.dsId = liveModel.getDesktopShareKey(page);
        BoardItem2 owner = liveModel.getPageOwner(page);
        config.connected = liveModel.isPresenter2();
        if (owner != null) {
            // Without a page owner, a random long from SecureRandom fills the session id.
            config.rosterId = "sessionid=" + owner.getOwnerId();
        } else {
            config.rosterId = "sessionid=" + String.valueOf(random.nextLong());
        }
        return config;
    }

    @Override
    public void onMonitorShared(MonitorInfo pMonitor, int[] pixelBuf) {
        logMessage("OnMointorShared()");
        // The buffer is sized for the monitor before the pixels go to the share listener.
        initSSAttendeeBitmap2(pMonitor);

        if (shareListener != null) {
            shareListener.onMonitorShared(pMonitor, pixelBuf);
        }
    }

    @Override
    public void onMonitorUnshared(MonitorInfo pMonitor) {
        logMessage("OnMonitorUnshared()");
        if( shareListener != null ) {
            shareListener.onMonitorUnshared(pMonitor);
        }
    }

    @Override
    public void onMonitorUpdated(MonitorInfo monitor, Rect rect, int[] pixelBuf) {
        // Allocates the buffer on an update only when no MonitorBitmap holder exists yet.
        if (monitorBitmap == null) {
            initSSAttendeeBitmap2(monitor);
        }

        if (shareListener != null) {
            shareListener.onMonitorUpdated(monitor, rect, pixelBuf);
        }
    }

    @Override
    public void onMouseUpdate(FrameInfo frameinfo) {
        if (shareListener != null) {
            shareListener.onMouseUpdate(frameinfo);
        }
    }

    @Override
    public void onShareReset() {
        if (shareListener != null) {
            shareListener.onShareReset();
        }
    }

    @Override
    public void onEngineStopped() {
        logMessage("OnDSEngineStopped()");
        ProgressHud.dismiss2();
        if (liveModel == null) {
            return;
        }
        // The presenter calls stopSharing(); an attendee frees its frame bitmap.
        if (liveModel.isPresenter2()) {
            logMessage("OnDSEngineStopped(), it is presenter");
            liveModel.stopSharing();
        } else {
            releaseSSAttendeeBitmap();
        }
        if( boardListener != null ) {
            boardListener.startSession();
        }
        logMessage("OnDSEngineStopped() end");
    }

    /**
     * An attendee's buffer is freed first, while the engine reference is still set, because
     * releaseSSAttendeeBitmap returns early without an engine.
     */
    @Override
    public void onDisconnected() {
        // No connection
        boolean presenter = isPresenter();
        logMessage("OnDisconnected(), presenter? " + presenter);
        if( !presenter ) {
            releaseSSAttendeeBitmap();
        }
        if( liveModel == null && desktopShareEngine == null ) {
            Log.w(LOG_TAG, "OnDisconnected invalid mLiveModel and mDSModel");
            return;
        }
        ProgressHud.dismiss2();
        stopScreenShareSession2();
        logMessage("OnDisconnected() end");
    }

    @Override
    public void onConnected() {
        logMessage("OnConnected()");
        if( liveModel == null && desktopShareEngine == null ) {
            return;
        }

        boolean presenter = isPresenter();
        logMessage("OnConnected(), presenter? " + presenter);
        // The presenter starts capturing the view saved in startScreenShareSession2 and marks the
        // page as started; desktopShareEngine is used without a null check. An attendee only
        // closes its HUD and redraws the current page.
        if( presenter ) {
            Log.d(LOG_TAG, "OnConnected, setDesktopShare Status Started");
            desktopShareEngine.startCapture(screenShareView);
            int ret = liveModel.setDesktopShareStarted(desktopSharePage);
            logMessage("OnConnected(), ret = " + ret);
        } else {
            ProgressHud.dismiss2();
            if( boardListener != null ) {
                boardListener.updatePage(liveModel.getCurrentPage());
            }
        }
        logMessage("OnConnected() end");
    }

    /**
     * Null on either side counts as a size change, so the first monitor always leads to an
     * allocation.
     */
    private boolean isSameMonitorSize(MonitorInfo mon1, MonitorInfo mon2) {

        Log.d(LOG_TAG, "isSameSize mon1=" + mon1 + " mon2=" + mon2 );

        if( mon1 == null || mon2 == null )
            return false;

        if( mon1.rcMonitor.width() != mon2.rcMonitor.width() )
            return false;

        if( mon1.rcMonitor.height() != mon2.rcMonitor.height()) {
            return false;
        }

        Log.d(LOG_TAG, "isSameSize->same size" );

        return true;
    }


    /**
     * Example: a cached 1920x1080 bitmap with a new 1920x1080 monitor is reused; a new 1280x720
     * monitor recycles it and allocates 1280x720 ARGB_8888, 4 bytes per pixel, 3,686,400 bytes. A
     * bitmap found already recycled is cleared and nothing new is allocated in this call.
     */
    private void initSSAttendeeBitmap2(MonitorInfo monitor) {
        logMessage("initSSAttendeeBitmap(), monitor = " + monitor);
        if (monitorBitmap == null) {
            monitorBitmap = new MonitorBitmap();
            logMessage("initSSAttendeeBitmap(), mMonBmpData is created");
        }

        boolean monitorSizeChanged = !isSameMonitorSize(monitorBitmap.monitor, monitor);
        logMessage("initSSAttendeeBitmap(), monitor size changed? " + monitorSizeChanged);

        if ( monitorBitmap.bitmap != null ) {
            if (monitorBitmap.bitmap.isRecycled()) {
                logMessage("initSSAttendeeBitmap(), recycled");
                monitorBitmap.bitmap = null;
                System.gc();
                return;
            } else if (!monitorSizeChanged) {
                logMessage("initSSAttendeeBitmap(), reuse old bitmap");
                return;
            } else {
                logMessage("initSSAttendeeBitmap(), recycle old bitmap");

                monitorBitmap.bitmap.recycle();
                System.gc();


                if (!monitorBitmap.bitmap.isRecycled()) {
                    return;
                }
            }
        }

        Rect rect = monitor.rcMonitor;
        // A zero width or height allocates nothing and leaves the recorded monitor unchanged.
        if ( rect != null && 0 != rect.width() && 0 != rect.height() ) {
            // The monitor copy is recorded before allocation, so after an OutOfMemoryError the
            // holder has the new size but a null bitmap.
            monitorBitmap.monitor = new MonitorInfo(monitor);


            try {
                logMessage("initSSAttendeeBitmap(), create bitmap, size = " + rect);
                monitorBitmap.bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                logMessage("initSSAttendeeBitmap(), OutOfMemoryError!!");
                System.gc();
                Log.w(LOG_TAG, "Allocate buffer, but out-of-memory");
            }
        }
    }

    /**
     * Returns without freeing anything when no share engine is set. A null bitmap clears only the
     * recorded monitor, and an already recycled one clears only the reference.
     */
    private void releaseSSAttendeeBitmap() {
        logMessage("tryReleaseSSAttendeeBitmap()");
        if (monitorBitmap == null || desktopShareEngine == null) return;

        if( monitorBitmap.bitmap == null ) {
            monitorBitmap.monitor = null;
            return ;
        }

        if (monitorBitmap.bitmap.isRecycled()) {
            monitorBitmap.bitmap = null;
            return ;
        }

        monitorBitmap.bitmap.recycle();
        monitorBitmap.bitmap = null;
        monitorBitmap.monitor = null;
        System.gc();

        logMessage("tryReleaseSSAttendeeBitmap() end");
    }

    /**
     * Null before the first shared monitor, after release, or after a failed allocation.
     */
    public Bitmap getMonitorBitmap() {
        if( monitorBitmap == null ) {
            return null;
        }
        return monitorBitmap.bitmap;
    }

    @Override
    public void onAVStatusNotification( int state, long error, boolean started ) {

        Log.d(LOG_TAG, "onAVStatusNotification status=" + state +
                       " code=" + error + " broadcasted=" + started );
        // Status 3 marks the view as presenting. Statuses 5, 0 and 1 release the provider and
        // clear that mark, and 1 also shows the video-init failure alert. Other statuses are only
        // logged.
        if( state == 3 ) {
            if( videoConfConfig != null && videoConfConfig.isBroadcast && !started ) {
            }
            if (boardListener != null) {
                boardListener.setPresenter(true);
            }
        } else if( state == 5 || state == 0 || state == 1 ) {

            if( avProvider != null ) {
                MXAVProvider.releaseInst();
                avProvider = null;
            }
            if (boardListener != null) {
                boardListener.setPresenter(false);
            }
            if (state == 1) {
                String sErrMsg = ApplicationDelegate.getString(R.string.Failed_to_initialize_video_session);
                MXAlertDialog.showSimpleMessage(ApplicationDelegate.getContext(), sErrMsg, null );
            }
        }
    }

    @Override
    public void onAVVideoBroadcasted( boolean started ) {
        Log.d(LOG_TAG,"onAVVideoBroadcasted broadcasted=" + started + " mLiveModel=" + liveModel );
        // The broadcast state goes to the live model's setRecording only while a provider and a
        // model exist; the view always receives it through setLocked.
        if( avProvider != null && liveModel != null ) {
            liveModel.setRecording( started );
        }
        if (boardListener != null) {
            boardListener.setLocked(started);
        }
    }

    @Override
    public void onDesktopShareConfUpdated(String confId, String address, String url, String token, long port) {
        logMessage(String.format("onDesktopShareConfUpdated, confId = %s, address = %s, port = %d", confId, address,
                Long.valueOf(port)));
    }

    @Override
    public void onDesktopShareConfEnded() {
        logMessage("onDesktopShareConfEnded()");
    }

    @Override
    public void onACStreamActivedSpeakers(long[] ssrcs) {
        Log.d(LOG_TAG, "ssrcs = " + Arrays.toString(ssrcs));
        if (ssrcs == null || ssrcs.length == 0) {
            return;
        }
        int length = ssrcs.length;
        StringBuffer buffer = new StringBuffer();
        List<String> names = new ArrayList<>(2);
        boolean hasMore = false;
        // Example: SSRCs [mine, A, B, C] skip mine, collect A and B, and stop at C with hasMore
        // set, giving "A, B..." plus the plural speaking text. One known speaker gets the singular
        // text. Unknown SSRCs are skipped.
        for (int i = 0; i < ssrcs.length; i++) {
            BoardItem2 roster = findRosterBySsrc(ssrcs[i]);
            if (roster != null) {
                if (roster.isOwnItem()) {
                    Log.d(LOG_TAG, "got ssrc for myself: " + ssrcs[i]);
                } else {
                    // show at most two speaker names
                    if (names.size() == 2) {
                        hasMore = true;
                        break;
                    }
                    names.add(roster.getDisplayName());
                }
            }
        }
        if (names.size() == 0) {
            return;
        }
        String separator = "";
        for (String name : names) {
            buffer.append(separator).append(name);
            separator = ", ";
        }
        if (hasMore) {
            buffer.append("...");
        }
        String message;
        if (names.size() == 1) {
            message = buffer.toString() + ApplicationDelegate.getString(R.string._is_speaking);
        } else {
            message = buffer.toString() + ApplicationDelegate.getString(R.string._are_speaking);
        }
        Log.d(LOG_TAG, "message = " + message);
        if (!StringUtils.isEmpty(message)) {
            AppUtils.showToast(ApplicationDelegate.getContext(), message);
        }
    }

    private void postAudioEvent(int eventId) {
        MeetEventBus.post(new MeetEventBus.AudioEvent(eventId));
    }

    @Override
    public void onACStreamStatusJoined() {
        // The connected flag and event 1794 go out before any check on the model, so they fire
        // even if the session is already gone.
        isAudioConnected = true;
        postAudioEvent(1794);
        if (topActivity != null) {
            topActivity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }
        // Without a wired headset, audio moves to the speaker and event 1793 is posted.
        if (!audioManager.isWiredHeadsetOn()) {
            AndroidUtils.setSpeakerphone(true);
            postAudioEvent(1793);
        }
        logMessage("onACStreamStatusJoined()");
        ProgressHud.dismiss2();
        ProximitySensor.getInstance().start();
        if (liveModel == null) {
            return;
        }
        // On the Java audio path setEcMode returns without doing anything. On the native path,
        // onHeadsetDisconnected selects mode 4 and posts event 1793 again.
        if (MXAudioDeviceUtil.shouldUseJavaAPI()) {
            setEcMode(1);
        } else {
            onHeadsetDisconnected();
        }
        if (proximityMonitor != null) {
            proximityMonitor.register();
            proximityMonitor.setListener(this);
        }
        BoardItem2 roster = liveModel.getMyRoster();
        if (roster != null) {
            boolean isMuted = roster.isMuted();
            Log.d(LOG_TAG, "onACStreamStatusJoined(), isMuted = " + isMuted);
            logMessage("onACStreamStatusJoined(), isMuted = " + isMuted);
            // The media model is brought in line with the roster's mute state before the SSRC is
            // reported, so the server receives the SSRC together with the mute state in effect.
            // mediaModel is used without a null check.
            if (isMuted) {
                mediaModel.muteAudio();
            } else {
                mediaModel.unmuteAudio();
            }
            long ssrc = mediaModel.getSSRC();
            logMessage("onACStreamStatusJoined(), ssrc = " + ssrc);
            liveModel.updateAudioSsrc(ssrc, mediaModel.isMuted());
            setVoipIconByRosterStatus2();
            if (liveParams.autoStartScreenShare) {
                tryAutoStartDesktopShare2();
            }
        } else {
            logMessage("onACStreamStatusJoined(), roster is null");
        }
    }

    @Override
    public void onACStreamStatusJoining() {
        logMessage("onACStreamStatusJoining()");
        ProgressHud.dismiss2();
        if (topActivity != null) {
            ProgressHud.show(topActivity, getStringRes(R.string.Reconnecting_Audio));
        } else {
            AppUtils.showLongToast(ApplicationDelegate.getContext(), R.string.Reconnecting_Audio);
        }
        logMessage("onACStreamStatusJoining(), reconnecting...");
        if (liveModel != null) {
            liveModel.getUnreadCount();
        }
    }

    @Override
    public void onACStreamStatusLeft() {
        logMessage("onACStreamStatusLeft");
        ProgressHud.dismiss2();
        if (liveModel == null) {
            return;
        }
        if (liveModel.isAudioConfEnabled()) {
            logMessage("onACStreamStatusLeft(), set audio status to left");
            liveModel.getUnreadCount();
        }
        logMessage("onACStreamStatusLeft() end");
    }

    /**
     * Audio is always left on a stream error. Code 13 goes to the proxy-failure broadcast with no
     * alert; any other code shows the retry message, or a toast without an activity.
     */
    @Override
    public void onACStreamStatusError(int code, int codeType) {
        logMessage(String.format("onACStreamStatusError, code = %d", Integer.valueOf(code)));
        ProgressHud.dismiss2();
        if (liveModel == null) {
            return;
        }
        leaveAudioSession2();
        if (code == 13) {
            onProxyFailed();
            return;
        }
        if (topActivity != null) {
            String message = getStringRes(R.string.Audio_connection_failed_Please_try_again);
            MXAlertDialog.showSimpleMessage(ApplicationDelegate.getContext(), message, null);
        } else {
            AppUtils.showLongToast(ApplicationDelegate.getContext(), R.string.Audio_connection_failed_Please_try_again);
        }
        logMessage("onACStreamStatusError() end");
    }

    /**
     * Counts lossy reports in a row; any report below the threshold on connection type 1 resets
     * it.
     */
    int lossCounter = 0;

    @Override
    public void onACNetworkIndication(int connType, int latency, int lossRate) {
        Log.d(LOG_TAG,
                String.format("onACNetworkIndication, connection type = %d, latency = %d, loss rate = %d",
                Integer.valueOf(connType), Integer.valueOf(latency), Integer.valueOf(lossRate)));
        // Reports for other connection types only close the HUD and leave the counter unchanged.
        if (connType != 1) {
            ProgressHud.dismiss2();
            return;
        }
        // Loss of 50 or more counts. Example: 60, 55, 70 reach 3, reset the counter and drop
        // audio, then rejoin unless disconnected. 60, 10, 60 restart the count at the second
        // report.
        if (lossRate >= 50) {
            MeetManager.logMeet(String.format("onACNetworkIndication, connection type = %d, latency = %d, loss rate = %d",
                    Integer.valueOf(connType), Integer.valueOf(latency), Integer.valueOf(lossRate)));
            lossCounter++;
        } else {
            lossCounter = 0;
        }
        // after three lossy reports in a row, rejoin the audio conference over TCP
        if (lossCounter >= 3) {
            lossCounter = 0;
            ProgressHud.dismiss2();
            leaveAudioSession2();
            MeetManager.logMeet(String.format("onACNetworkIndication, switch to TCP connection"));
            if (!isDisconnected) {
                joinAudioConference2(true, 2);
            }
        }
    }

    @Override
    public void onACDeviceVolumeLevel(long l1, long l2) {
        logMessage("onACDeviceVolumeLevel(), l1 = " + l1 + ", l2 = " + l2);
    }

    /**
     * Unmapped qualities stay Good. Each roster changes at most once per batch and only when its
     * quality differs, and one roster event with id 1026 is posted for each changed roster after
     * the loop.
     */
    @Override
    public void onACRostersNetwork(MXRosterNetwork[] networks) {
        if (networks == null) {
            return;
        }
        boolean myQualityChanged = false;
        List<BoardItem2> changedRosters = new ArrayList<>();
        for (int i = 0; i < networks.length; i++) {
            MXRosterNetwork network = networks[i];
            if (network != null) {
                BoardItem2.Quality quality = BoardItem2.Quality.Good;
                switch (network.quality) {
                    case AudioQualityMedium:
                        quality = BoardItem2.Quality.Medium;
                        break;
                    case AudioQualityWeak:
                        quality = BoardItem2.Quality.Weak;
                        break;
                    case AudioQualityBad:
                        quality = BoardItem2.Quality.Bad;
                        break;
                    default:
                        break;
                }
                BoardItem2 roster = findRosterBySsrc(network.ssrc);
                if (roster != null && changedRosters.indexOf(roster) == -1 && roster.getQuality() != quality) {
                    roster.setQuality(quality);
                    if (roster.isOwnItem()) {
                        myQualityChanged = true;
                    }
                    changedRosters.add(roster);
                }
            }
        }
        for (BoardItem2 roster : changedRosters) {
            MeetEventBus.RosterEvent event = new MeetEventBus.RosterEvent(1026);
            event.member = roster;
            MeetEventBus.post(event);
        }
    }

    public void onProxyFailed() {
        logMessage("OnProxyFailed()");
        // The broadcast uses the current top activity, which may be null.
        HttpProxyBroadcasts.sendProxyError(topActivity);
    }

    public boolean reinviteAttendee(List<String> emails, List<String> userIds) {
        logMessage("reinviteAttendee()");
        if (liveModel == null) {
            return false;
        }
        // Success means exactly 10001 from reinviteAttendees; null is passed as the third
        // argument.
        int ret = liveModel.reinviteAttendees(emails, userIds, null);
        logMessage("reinviteAttendee(), ret = " + ret);
        return ret == 10001;
    }

    /**
     * Null when the comment or the model is missing, or when no roster matches the comment.
     */
    public String getRosterName(PageComment member) {
        if (member != null && liveModel != null) {
            BoardItem2 roster = liveModel.findRoster(member);
            if (roster == null) {
                return null;
            }
            return roster.getDisplayName();
        }
        return null;
    }

    /**
     * Posts event 1793 and selects echo mode 4, which getEcModeName labels kEcAECM.
     */
    @Override
    public void onHeadsetDisconnected() {
        Log.w(LOG_TAG, "onNoise");
        logMessage("onNoise");
        postAudioEvent(1793);
        setEcMode(4);
    }

    /**
     * Turns the speaker off, posts event 1793 and selects mode -1, labelled disable.
     */
    @Override
    public void onHeadsetConnected() {
        Log.w(LOG_TAG, "onQuiet");
        logMessage("onQuiet");
        AndroidUtils.setSpeakerphone(false);
        postAudioEvent(1793);
        setEcMode(-1);
    }

    /**
     * Works only on the native audio path with a media model. A result of -1 is logged as a
     * failure, and nothing else is done with it.
     */
    private void setEcMode(int mode) {
        if (mediaModel != null && !MXAudioDeviceUtil.shouldUseJavaAPI()) {
            int result = mediaModel.setEcStatus(mode);
            String modeName = getEcModeName(mode);
            Log.w(LOG_TAG, "Set EC mode to " + modeName);
            logMessage("Set EC mode to " + modeName);
            if (result == -1) {
                Log.e(LOG_TAG, "Can't set mode to " + modeName);
                logMessage("Can't set mode to " + modeName);
            }
        }
    }

    /**
     * Labels are used only in log lines; unknown modes print "Unknown".
     */
    private String getEcModeName(int mode) {
        switch (mode) {
            case -1:
                return "disable";
            case 0:
                return "kEcUnchanged";
            case 1:
                return "kEcDefault";
            case 2:
                return "kEcConference";
            case 3:
                return "kEcAEC";
            case 4:
                return "kEcAECM";
            default:
                return "Unknown";
        }
    }

    /**
     * True only when the roster's update types include the telephony join-state change.
     */
    private boolean hasTelephonyJoinStateChanged(BoardItem2 roster) {
        if (roster.getUpdateTypes().contains(UpdatedType.UpdatedTypeTelephonyJoinStateChanged)) {
            return true;
        }
        return false;
    }

    private boolean isTelephoneStateChanged(BoardItem2 roster) {
        if (hasTelephonyJoinStateChanged(roster)) {
            return true;
        }
        return false;
    }

    /**
     * Copies fields as they are: owner phone to firstName, display name, owner id, isHidden() to
     * isHost and isPinned() to isPresenter.
     */
    private MXAVConfig.MXRoster toMXRoster(BoardItem2 item) {
        MXAVConfig.MXRoster roster = new MXAVConfig.MXRoster();
        roster.firstName = item.getOwnerPhone();
        roster.name = item.getDisplayName();
        roster.rosterId = item.getOwnerId();
        roster.isHost = item.isHidden();
        roster.isPresenter = item.isPinned();

        return roster;
    }

    public void startVideoSession(FrameLayout container, boolean broadcast) {
        if( isVideoSessionActive() ){
            Log.w( LOG_TAG, "startVideoSession already in video session");
            return;
        }
        // The config is replaced before the provider is created, so it stays set even when
        // creation fails and the method returns.
        videoConfConfig = new MXAVConfig.MXVideoConfConfig();
        videoConfConfig.serverAddr = liveModel.getPhone();
        videoConfConfig.token = liveModel.getRegion();
        videoConfConfig.meetId = liveModel.getEmail();
        videoConfConfig.isPresenter = liveModel.isPresenter2();
        videoConfConfig.udpPort = (int) liveModel.getSize();
        videoConfConfig.tcpPort = 443;
        videoConfConfig.isBroadcast = broadcast;
        // getMyRoster2() must return a roster here, because its result is used without a check.
        videoConfConfig.rosterId = getMyRoster2().getOwnerId();

        if( avProvider == null ) {
            try {
                // A false result from createInst or any exception ends the call without joining;
                // the provider stays null.
                if (!MXAVProvider.createInst(ApplicationDelegate.getContext(), this, container)) {
                    return ;
                }
                avProvider = MXAVProvider.getInst();

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        avProvider.joinVideo(videoConfConfig, null, container);
        // Every roster, mine included, is announced to the new provider after the join.
        joinVideoRosters();
    }

    public void startVideoWithCamera(int cameraType, FrameLayout container) {
        startVideoSession(container, true);
        // With my video already running, only the camera type changes; otherwise video starts on
        // that camera.
        if (isMyVideoStarted()) {
            handleErrorCode(cameraType);
        } else {
            startMyVideo(cameraType);
        }
    }

    private void joinVideoRosters() {
        if( avProvider == null )
            return ;

        for( BoardItem2 item: getRosters() ) {
            MXAVConfig.MXRoster roster = toMXRoster(item);
            avProvider.appRosterJoined(roster);
        }
    }

    /**
     * setRecording(false) goes to the live model even when no provider was running.
     */
    public void leaveVideoSession() {
        Log.w( LOG_TAG, "leaveVideoSession");
        if (avProvider != null) {
            avProvider.leaveVideo();
            MXAVProvider.releaseInst();
            avProvider = null;
        }
        if( liveModel != null ) {
            liveModel.setRecording(false);
        }
    }

    public void stopMyVideo() {
        if( avProvider != null ) {
            avProvider.stopMyVideo();
        }
    }

    public void pauseMyVideo() {
        if (avProvider != null && isMyVideoStarted()) {
            avProvider.pauseMyVideo();
        }
    }
    public void resumeMyVideo() {
        if (avProvider != null && isMyVideoStarted()) {
            avProvider.resmueMyVideo();
        }
    }

    public void updateVideoContainer(FrameLayout container) {
        if( avProvider != null ) {
            avProvider.updateContainer(container);
        }
    }

    public void setVideoWindowMode(IAVProvider.E_AVVideoWindowMode mode) {
        if( avProvider != null ) {
            avProvider.setVideoWindowMode(mode);
        }
    }

    public boolean isVideoSessionActive() {
        return avProvider != null;
    }

    /**
     * @return true if the current camera is the front camera
     */
    public boolean isFrontCamera() {
        if (avProvider == null) {
            return false;
        }

        final int frontCameraId = MXCamerasUtil.getFrontCameraId();
        if (avProvider.getCurrentCameraType() == frontCameraId) {
            return true;
        }

        return false;
    }

    public boolean isMyVideoStarted() {
        if( avProvider == null )
            return false;

        return avProvider.isMyVideoStarted();
    }


    /**
     * Passes its argument to the provider's setCurrentCameraType.
     */
    public void handleErrorCode(int errorCode) {
        if( avProvider == null )
            return ;

        avProvider.setCurrentCameraType(errorCode);
    }

    public void startMyVideo(int camera) {
        if( avProvider == null )
            return ;

        avProvider.startMyVideo(camera);
    }

    public void onUiContainerChanged(int containerType) {
        if( avProvider == null )
            return ;

        avProvider.onUIContainerChanged(containerType);
    }

    /**
     * Called after each roster change. When another roster has its video flag set and no local
     * session exists, the view is asked to show the participant menu. When no one else has video
     * and mine is not started, video is left and the dialog dismissed; isMyVideoStarted() is false
     * without a provider, so this branch also runs when no video exists.
     */
    public void checkToJoinOrLeaveVideo() {

        if( isOtherVideoStarted() ) {
            if( !isVideoSessionActive()) {
                if( boardListener != null ) {
                    boardListener.showParticipantMenu(null);
                }
            }
        } else if( !isMyVideoStarted() ) {
            Log.w(LOG_TAG, "checkToJoinOrLeaveVideo my video isn't started, leaveVideo");
            leaveVideoSession();
            if( boardListener != null ) {
                boardListener.dismissDialog();
            }
        }
        else {
            Log.w(LOG_TAG, "checkToJoinOrLeaveVideo my video is started" );
        }
    }
    /**
     * Uses hasFlag() on each roster other than mine; the first match ends the scan.
     */
    public boolean isOtherVideoStarted() {
        List<BoardItem2> list = getRosters();
        boolean otherVideoStarted = false;
        for (BoardItem2 sRoster : list){
            if (sRoster.hasFlag() && !sRoster.isOwnItem()) {
                otherVideoStarted = true;
                Log.d(LOG_TAG, "isOtherVideoStarted sRoster=" + sRoster.getDisplayName() + "'s video is started");
                break;
            }
        }
        return otherVideoStarted;
    }

    public void sendInvitations(List<String> emails, List<String> userids, List<String> phones) {
        if (liveModel != null) {
            logMessage("inviteParticipants()");
            String message = ApplicationDelegate.getFormattedString(R.string.Please_join_my_Meet_, getMeetId());
            liveModel.addMembersWithRoles(emails, userids, phones, message);
        }
    }

    @Override
    public void onBoardLoadSuccess(boolean isLatest) {
        // Loads that are not the latest are ignored until the board reports it is up to date.
        if (isLatest) {
            checkBoardReady();
        }
    }

    @Override
    public void onBoardUpToDate() {
        checkBoardReady();
    }

    /**
     * When sharing is under way, posts event 514 carrying the first page, then checks whether to
     * join the desktop share.
     */
    private void checkBoardReady() {
        if (isShareStarted2()) {
            MeetEventBus.TripleEvent event = new MeetEventBus.TripleEvent(514);
            event.first = liveModel.getFirstPage();
            MeetEventBus.post(event);
            checkToJoinScreenShareSession2();
        }
    }

    /**
     * Check whether sharing is started, and join share view
     */
    private void checkToJoinScreenShareSession2() {
        logMessage("checkToJoinScreenShareSession()");
        if (liveModel == null) {
            return;
        }
        if (liveModel.canEdit()) {
            logMessage("checkToJoinScreenShareSession(), DS started");
            joinScreenShareSession2();
        } else {
            logMessage("checkToJoinScreenShareSession(), DS not started");
        }
    }

    private void checkAutoRecording2() {
        logMessage("checkAutoRecording()");
        if (liveModel == null) {
            return;
        }
        // Skips the check when the model has no owner session.
        MeetSession session = liveModel.getOwner2();
        if (session == null) {
            return;
        }
        boolean autoRecording = liveModel.getUnreadCount() != 0;
        logMessage("checkAutoRecording(), autoRecording = " + autoRecording);
        RecordingState oldStatus = getRecordingStatus();
        logMessage("checkAutoRecording(), oldStatus = " + oldStatus);
        UserProfile user = session.getOwner();
        // Any state other than RECORDING_STARTED, null included, leads to a start, provided the
        // owner allows recording and getUnreadCount() is nonzero.
        if (user != null && user.isRecordingAllowed() && autoRecording &&
            oldStatus != RecordingState.RECORDING_STARTED) {
            setRecordingStatus2(RecordingState.RECORDING_STARTED);
        }
    }

    @Override
    public void boardTagCreated(BoardInfo boardInfo) {
        // Tag creation, deletion and update each post a pair event (145, 146 and 147) carrying the
        // tag's name and subtitle.
        PairEvent event = new PairEvent(145);
        event.first = boardInfo.getName();
        event.second = boardInfo.getSubtitle();
        EventBus.getInstance().post(event);
    }

    @Override
    public void boardTagDeleted(BoardInfo boardInfo) {
        PairEvent event = new PairEvent(146);
        event.first = boardInfo.getName();
        event.second = boardInfo.getSubtitle();
        EventBus.getInstance().post(event);
    }

    @Override
    public void boardTagUpdated(BoardInfo boardInfo) {
        PairEvent event = new PairEvent(147);
        event.first = boardInfo.getName();
        event.second = boardInfo.getSubtitle();
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardTagCreateRequestSuccess() {
        PairEvent event = new PairEvent(148);
        EventBus.getInstance().post(event);
    }

    /**
     * The failure event 149 carries the error code in its flags and the message in its tag;
     * success posts 148 with no data.
     */
    @Override
    public void onBoardTagCreateRequestFailed(int errCode, String errMsg) {
        PairEvent event = new PairEvent(149);
        event.setFlags(errCode);
        event.setTag(errMsg);
        EventBus.getInstance().post(event);
    }

    /**
     * Notified when the user confirms or cancels ending the meeting.
     */
    public interface LiveEndListener {
        public void onEnded();

        public void onConfirmed();
    }
}
