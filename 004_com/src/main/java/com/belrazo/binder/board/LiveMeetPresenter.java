/*
 * Runs one live meeting on the client. It starts or joins the session through liveModel, carries
 * internet audio through a media model, and runs desktop sharing through a shared capture engine.
 * It relays what these report to a MeetViewListener and to toasts. Calls from the view go into
 * liveModel or the engine, and results come back later through the many callback methods below,
 * which update sessionState, audio status and share state before they notify the view. Most
 * operations read shared nullable fields (liveModel, mediaModel, screenCaptureEngine,
 * desktopSharePage, topActivity, viewListener) and do nothing when the one they need is null. A
 * view listener and a top activity must be set before startLiveSession or joinLiveSession, and
 * destroy must be called to unregister from the event bus and release audio, capture and the
 * model.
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

import com.belrazo.proto.Protocol;
import com.belrazo.binder.AppContext;
import com.belrazo.binder.ErrorCodes;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.datasharing.DSEngineController;
import com.belrazo.binder.datasharing.DSTypes;
import com.belrazo.binder.session.AudioManagerHelper;
import com.belrazo.binder.session.HeadsetMonitor;
import com.belrazo.binder.session.LiveShareListener;
import com.belrazo.binder.session.LiveShareManager;
import com.belrazo.binder.session.ShareStatusHelper;
import com.belrazo.binder.livemeet.DialInFragment;
import com.belrazo.binder.livemeet.LiveMeetEvents;
import com.belrazo.binder.livemeet.LiveMeetManager;
import com.belrazo.binder.service.ProxyService;
import com.belrazo.binder.util.Chronometer;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.ProxySettings;
import com.belrazo.binder.util.ShareConfig;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressDialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.webrtc.belrazo.MXAudioConfConfig;
import org.webrtc.belrazo.MXAudioDeviceUtil;
import org.webrtc.belrazo.MXEdgeServerInfo;
import org.webrtc.belrazo.MXNetworkProxyInfo;
import org.webrtc.belrazo.MXRTCMediaModel;
import org.webrtc.belrazo.MXRTCMediaModelCallback;
import org.webrtc.belrazo.MXRosterNetwork;

/**
 * One object serves as the callback target for several sources: liveModel is attached to it in
 * createSdkModel, the capture engine reports into it as its EngineSink, the media model calls it
 * after setCallback(this), and the headset monitor gets it as a listener once audio joins. Because
 * of this, its handlers can run at any point after construction and must tolerate null fields.
 */
public class LiveMeetPresenter extends BaseMeetPresenter implements View.OnClickListener, DSEngineController.CaptureStopListener, DSEngineController.EngineSink, LiveShareListener, ShareStatusHelper.ShareStatusListener, LiveShareManager.LiveShareEventListener, MXRTCMediaModelCallback {
    /**
     * Tag for the Android log. The log method below writes instead into liveModel's own log, which
     * is lost once the model is closed.
     */
    private static final String logTag = LiveMeetPresenter.class.getSimpleName();
    /**
     * Created by createSdkModel and set to null by quitLiveSession or destroy. It stays null if no
     * SDK is available, which is why nearly every method checks it before use.
     */
    private LiveSessionModel liveModel;
    private SessionParams sessionParams;

    /**
     * Moves from NotInit to Initializing when a start or join request is accepted, then to
     * InProgress in onLiveShareStarted or onLiveShareJoined. It returns to NotInit through
     * resetSessionState or the left callbacks.
     */
    private LiveStatus.SessionState sessionState;

    protected List<Page> pages;
    /**
     * Together with inviteIds, sent by openPagesAndInviteParticipants once a hosted session
     * reaches progress.
     */
    protected List<String> inviteEmails;
    private List<String> inviteIds;
    /**
     * Non-null while the reconnecting dialog is shown. The same instance is the key used to
     * dismiss that dialog.
     */
    private ReconnectDialogListener reconnectListener;
    /**
     * Set by the end dialogs before the session ends. onSessionEnded reads it to choose between a
     * silent reset and the "Meet ended" alert.
     */
    private boolean endByMyself;
    /**
     * Set by onSessionEnded and endLiveSession. onLiveShareReconnected does nothing once it is
     * set.
     */
    private boolean meetEnded;
    private boolean reconnecting;

    /**
     * Counter kept for callers through incrementAttempts, resetAttempts and getAttempts.
     */
    private int attempts;

    /**
     * views
     */
    private Activity topActivity;
    /**
     * Captured when a screen share starts. onShareStarted later hands it to startCapture, so the
     * capture follows the window that was on top at that moment.
     */
    protected View decorView;

    /**
     * audio
     */
    private LiveStatus.AudioStatus audioStatus;
    /**
     * Non-null from createInst in joinAudioConference until leaveAudioSession or
     * onBluetoothDeviceToggle releases it. While it is set, joinAudioConference refuses to run, so
     * any rejoin must release it first.
     */
    private MXRTCMediaModel mediaModel;
    /**
     * Fetched once at construction. It is used for the voip parameter, the audio mode and the
     * wired headset check.
     */
    private AudioManager audioManager = (AudioManager) AppContext.getContext()
            .getSystemService(Context.AUDIO_SERVICE);
    /**
     * Raised by joinAudioSession when it begins a join and exposed through isAudioJoining.
     */
    private boolean audioJoining;
    /**
     * True from onACStreamStatusJoined until leaveAudioSession tears the media model down.
     */
    private boolean audioJoined = false;
    /**
     * Recorded in beginInterruption from the media model. It is applied again after rejoining, in
     * endInterruption or onAudioConfUpdated.
     */
    private boolean wasMutedBeforeCall;
    /**
     * Set only when beginInterruption actually left audio, so endInterruption rejoins only after a
     * real interruption.
     */
    private boolean audioInterrupted;


    /**
     * Shared engine obtained lazily from DSEngineController.getInstance in
     * startDesktopShareComponent. It is set back to null by stopScreenShareComponent and destroy.
     */
    private DSEngineController screenCaptureEngine;
    /**
     * Bitmap sized to the shared monitor on the attendee side, together with the monitor info it
     * was sized for.
     */
    private MonitorBitmapHolder monitorBitmap;
    /**
     * Downstream sink that gets every frame, block, mouse and removal callback forwarded from the
     * engine.
     */
    private DSEngineController.EngineSink monitorListener;
    /**
     * Read by startDesktopShareComponent, which pauses capture right after startDS when this flag
     * is set. It lets a pause requested before capture exists still take effect.
     */
    private boolean screenSharePaused;
    /**
     * The presenter's share page, stored in onDesktopSharePageCreatedSuccess. Attendees get it in
     * onDesktopShareStatusUpdated. For a presenter, isDesktopShareActive depends only on whether
     * this is non-null.
     */
    private Page desktopSharePage;
    private ShareStatusHelper shareHelper;

    /**
     * Created in the constructor but started only in onACStreamStatusJoined. It is stopped by
     * leaveAudioSession and stopped and set to null by destroy.
     */
    private HeadsetMonitor headsetMonitor;

    /**
     * Window names given to the engine as capture targets after a successful startDS.
     */
    private final static String[] floatViewNames =
            {
                    "MXMeetIndicatorFloatView"
            };

    /**
     * Shared chronometer that shows recording time. setRecordingStatus drives it.
     */
    private Chronometer chronometer;
    /**
     * Holds base minus now at the moment of pausing. Adding it back on resume makes the shown time
     * continue from where it stopped.
     */
    private long recordingOffset;

    /**
     * Told about confirm or cancel from whichever end dialog showEndOptions displays.
     */
    private EndChoiceListener endListener;

    /**
     * Keeps a copy of the MonitorInfo the bitmap was allocated for, so that isSameSize can compare
     * the next frame's bounds against it.
     */
    private class MonitorBitmapHolder {
        public DSTypes.MonitorInfo monitorInfo;
        public Bitmap bitmap;
    }

    /**
     * Any field not set here starts at its default. The object is usable for queries right away,
     * but starting or joining also needs setViewListener and setTopActivity.
     */
    public LiveMeetPresenter(Activity topActivity) {
        this.topActivity = topActivity;
        liveModel = null;
        sessionState = LiveStatus.SessionState.NotInit;
        endByMyself = false;
        wasMutedBeforeCall = false;
        audioJoining = false;
        sessionParams = new SessionParams();

        // Balanced by the unregister call in destroy. Without destroy the bus keeps a reference to
        // this presenter.
        EventBusHolder.getBus().register(this);
        // Leaves liveModel null when the SDK is missing. Most later calls then return early or
        // return empty values.
        createSdkModel();

        chronometer = Chronometer.getInstance();
        chronometer.setFormat("%s");

        // The same check decides in onACStreamStatusJoined whether audio starts with setEcMode(1)
        // or with onNoise.
        if (MXAudioDeviceUtil.shouldUseJavaAPI()) {
            Log.w(logTag, "!!! Use Java API.");
        } else {
            Log.w(logTag, "!!! Use Native API.");
        }

        // Built now but not started until audio joins, and stopped whenever audio is left.
        headsetMonitor = new HeadsetMonitor(AppContext.getContext());
    }

    @Override
    public void onBluetoothDeviceToggle() {
        // joinAudioConference() returns early while a media model is set. Releasing it directly,
        // not through leaveAudioSession(), lets the rejoin below build a new one for the new audio
        // route without the left event and the headset monitor and audio helper teardown.
        // make sure we are in conference before all updates.
        Log.d(logTag, "onBluetoothDeviceToggle");
        // Nothing happens unless the roster says the user is in the audio conference. Otherwise
        // the toggle only affects later joins.
        Participant self = getMyRoster();
        if (self != null && self.isInAudioConf()) {
            if (mediaModel != null) {
                mediaModel.setCallback(null);
                mediaModel.leaveAudioConference();
                MXRTCMediaModel.releaseInst();
                mediaModel = null;
            }
            joinAudioConference(false, 1);
        }
    }

    /**
     * Returns null when no model exists; otherwise whatever the model holds.
     */
    public PageTypes.RecordingStatus getRecordingStatus() {
        if (liveModel == null) {
            return null;
        }

        return liveModel.getRecordingStatus();
    }

    /**
     * Stores the status in the model, then drives the chronometer. Started and resumed start it
     * from the saved offset, paused saves the offset and stops it, and every other status leaves
     * it untouched.
     */
    public void setRecordingStatus(PageTypes.RecordingStatus status) {
        if (liveModel == null) {
            return;
        }

        log("setRecordingStatus(), set status to " + status);
        liveModel.setRecordingStatus(status);

        if (chronometer != null) {
            if (status == PageTypes.RecordingStatus.RECORDING_STARTED || status == PageTypes.RecordingStatus.RECORDING_RESUMED) {
                // Example: after 30 s of recording, the offset saved at pause is -30000 ms. On
                // resume at time N the base becomes N - 30000, so the display continues from 0:30.
                // On a first start the offset is 0.
                chronometer.setBase(SystemClock.elapsedRealtime() + recordingOffset);
                chronometer.start();
            } else if (status == PageTypes.RecordingStatus.RECORDING_PAUSED) {
                // Base minus now is negative by the elapsed time. For example, base 100000 at now
                // 130000 gives -30000.
                recordingOffset = chronometer.getBase() - SystemClock.elapsedRealtime();
                chronometer.stop();
            }
        }
    }

    public Chronometer getChronometer() {
        return chronometer;
    }

    /**
     * Prefixes the message with "[Meet] " and appends it to liveModel's log. Messages are dropped
     * when no model exists or the text is empty, so calls made after destroy or quitLiveSession
     * leave no trace.
     */
    public void log(String msg) {
        if (liveModel != null && !TextUtils.isEmpty(msg)) {
            liveModel.logMessage("Android", String.format("[Meet] %s", msg));
        }
    }

    /**
     * The teardown order matters. Capture is stopped and audio is left while liveModel still
     * exists, because leaveAudioSession returns early through hasNoContext once the model is null.
     * The model is closed only after that. After this, the presenter is detached from the bus and
     * from its observers.
     */
    public void destroy() {
        log("onDestroy()");
        ProgressDialogs.dismissProgress();

        if (shareHelper != null) {
            shareHelper.release();
        }

        if (headsetMonitor != null) {
            headsetMonitor.stop();
            headsetMonitor = null;
        }

        EventBusHolder.getBus().unregister(this);

        if (screenCaptureEngine != null) {
            // Clearing the sink first keeps engine callbacks from reaching this presenter while
            // the share is being stopped.
            screenCaptureEngine.setEngineSink(null);

            // finish the capture target
            screenCaptureEngine.stopDesktopShare();
            DSEngineController.tryRelease(null);
            screenCaptureEngine = null;
        }

        // This must come before liveModel is closed just below, or the media model would never be
        // released.
        leaveAudioSession();

        if (liveModel != null) {
            liveModel.close();
            liveModel = null;
        }

        if (chronometer != null) {
            chronometer.stop();
            recordingOffset = 0;
            chronometer = null;
        }

        tryReleaseSSAttendeeBitmap();

        ((AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);

        // The observable field comes from the base class. Its observers are dropped so nothing is
        // notified after destroy.
        if (observable != null) {
            observable.deleteObservers();
            observable = null;
        }

        Log.d(logTag, "onDestroy done");
    }

    /**
     * Update the reference to top activity if it changes.
     *
     * @param c: The new top activity.
     */
    public void setTopActivity(Activity c) {
        // The new window's decor view is passed on so a running presenter capture can follow it. A
        // null activity passes null.
        log("onTopActivityChanged(), topActivity = " + c);
        topActivity = c;

        if (topActivity != null) {
            onViewChanged(topActivity.getWindow().getDecorView());
        } else {
            onViewChanged(null);
        }
    }

    /**
     * When a session is already past NotInit, a newly attached view is brought up to date at once
     * with meet info, the audio icon and the End or Leave button text.
     */
    public void setViewListener(MeetViewListener listener) {
        this.viewListener = listener;
        this.viewListener = listener;
        if (!isNotInitialized() && viewListener != null) {
            updateMeetInfo();
            updateVoipIconByRosterStatus();
            setEndButtonText(sessionParams.starting);
        }
    }

    /**
     * Exposes the model through its BinderFileSource type, or null before creation and after
     * close.
     */
    public BinderFileSource getLiveModel() {
        if (liveModel == null) {
            return null;
        }

        return liveModel;
    }

    public void setPagesAndInvitees(List<Page> pages, List<String> inviteEmails, List<String> inviteIds) {
        this.pages = pages;
        this.inviteEmails = inviteEmails;
        this.inviteIds = inviteIds;
    }

    public void setMonitorListener(DSEngineController.EngineSink listener) {
        this.monitorListener = listener;
    }

    /**
     * Only asks the engine to refresh attendees when someone listens for monitor frames.
     */
    public void refreshSharingInfo() {
        Log.d(logTag, "checkToRefreshSharingInfo");
        if (monitorListener != null && screenCaptureEngine != null) {
            screenCaptureEngine.refreshAttendees();
        }
    }

    public void incrementAttempts() {
        attempts++;
    }

    public void resetAttempts() {
        attempts = 0;
    }

    public int getAttempts() {
        return attempts;
    }

    /**
     * True before any start or join, and again after the session is reset.
     */
    public boolean isNotInitialized() {
        return sessionState == LiveStatus.SessionState.NotInit;
    }

    public boolean isInProgress() {
        return sessionState == LiveStatus.SessionState.InProgress;
    }

    /**
     * Returns null without a model and logs the fact. Callers such as onBluetoothDeviceToggle rely
     * on that null.
     */
    public Participant getMyRoster() {
        if (liveModel != null) {
            return liveModel.getMyRoster();
        }
        log("getMyRoster() returns null");
        return null;
    }

    public String getMeetId() {
        if (liveModel == null) {
            return null;
        }
        return liveModel.getMeetId();
    }

    public String getMeetKey() {
        if (liveModel == null) {
            return null;
        }
        return liveModel.getMeetKey();
    }

    /**
     * Sharing starts from the last page, or from null when the model lists no pages. Only a code
     * that ErrorCodes.isRetryable accepts counts as failure; any other code returns true.
     */
    public boolean startDocumentShare() {
        if (liveModel == null) {
            return false;
        }
        log("startDocumentShare()");
        Page lastPage;
        int err;
        if (getPageCount() == 0) {
            lastPage = null;
            err = liveModel.startDocumentShare(null);
        } else {
            lastPage = getPages().get(getPageCount() - 1);
            err = liveModel.startDocumentShare(lastPage);
        }

        if (ErrorCodes.isRetryable(err)) {
            log("startDocumentShare(), error code: " + err);
            return false;
        }
        return true;
    }

    /**
     * Returns 10000 when there is no model or nothing is shared, 10001 when a desktop capture was
     * stopped, and 500 after page sharing was asked to stop. Desktop capture is checked first, so
     * it wins over page sharing.
     */
    public int stopShare() {
        log("stopShare()");
        if (liveModel == null) {
            return 10000;
        }

        if (screenCaptureEngine != null && screenCaptureEngine.isStarted()) {    //screen target
            log("stopShare(), DS is in progress, stop it");
            stopScreenShareSession();
            return 10001;
        }

        if (!liveModel.isPageSharingStarted()) {
            log("stopShare(), isPageSharingStarted() returns false");
            return 10000;
        }

        int ret = liveModel.stopPageSharing();
        log("stopShare(). stopPageSharing() returns " + ret);

        // The progress dialog is shown only when stopPageSharing returns 10001.
        // onStopPageSharingRequestSuccess, onStopPageSharingRequestFailed and onPageSharingStopped
        // dismiss it.
        if (ret == 10001) {
            ProgressDialogs.showProgress(topActivity, false);
        }
        return 500;
    }

    private String getResString(int resId) {
        return AppContext.getString(resId);
    }

    /**
     * True when the local capture engine runs, or when the model reports page or desktop sharing.
     * It is false without a model.
     */
    public boolean isShareStarted() {
        if (liveModel == null) {
            return false;
        }

        if (screenCaptureEngine != null && screenCaptureEngine.isStarted()) {
            log("isShareStarted(), DS started");
            return true;
        }

        boolean ret = liveModel.isPageSharingStarted() || liveModel.isDesktopShareStarted();
        log("isShareStarted(), ret = " + ret);
        return ret;
    }

    public void muteAll() {
        log("Mute all");
        if (liveModel != null) {
            liveModel.muteAll();
        }
    }

    /**
     * Mutes a roster.
     *
     * @param roster: The reference to the roster. If it is the current user, the user mutes himself.
     */
    public void muteRoster(Participant roster) {
        // The current user is muted locally through the media model. Any other roster is muted by
        // asking the model. roster must not be null.
        if (roster.isMyself()) {
            muteMyself();
        } else {
            log(String.format("Mute, roster id = %s, SSRC = %d", roster.getRosterId(), roster.getSsrc()));
            if (liveModel != null) {
                liveModel.muteRoster(true, roster);
            }
        }
    }

    /**
     * Makes the given roster the presenter.
     *
     * @param roster: The reference to the new presenter.
     */
    public void changePresenter(Participant roster) {
        // Any screen share is stopped before the role moves. A presenter's share depends on its
        // own desktopSharePage, which would otherwise outlive the role.
        if (liveModel != null && roster != null) {
            stopScreenShareSession();
            log(String.format("Change presenter, roster id = %s, SSRC = %d", roster.getRosterId(), roster.getSsrc()));
            liveModel.changePresenter(roster);
        }
    }

    private void onViewChanged(View root) {
        // Only a presenter with an engine forwards the view. Attendees render frames and capture
        // nothing.
        if (liveModel != null && liveModel.isPresenter() && screenCaptureEngine != null) {
            log("onViewChanged()");
            screenCaptureEngine.onViewChanged(root);
        }
    }

    /**
     * Resume screen capture.
     */
    public void resumeScreenCapture(Activity topActivity) {
        // The activity is stored even for non-presenters. The pause flag is cleared before the
        // running check, so a capture started later through startDesktopShareComponent is not
        // paused either.
        log("resumeScreenCapture()");
        this.topActivity = topActivity;

        if (!isPresenter()) {
            return;
        }

        screenSharePaused = false;
        if (isScreenCaptureRunning()) {
            // Sends the current decor view to the engine before resuming, so capture continues on
            // the visible window.
            setTopActivity(topActivity);
            screenCaptureEngine.resumeCapture();
        }
    }

    /**
     * Pause screen capture.
     *
     */
    public void pauseScreenCapture() {
        log("pauseScreenCapture()");
        // The flag is set even when capture is not running yet. startDesktopShareComponent then
        // pauses as soon as startDS returns.
        if (isPresenter()) {
            screenSharePaused = true;

            if (isScreenCaptureRunning()) {
                screenCaptureEngine.pauseCapture();
            }
        }
    }


    /**
     * Requires both an engine and an active desktop share. An engine left over after the share
     * page is gone counts as not running.
     */
    public boolean isScreenCaptureRunning() {
        if (screenCaptureEngine == null) {
            return false;
        }
        if (isDesktopShareActive()) {
            return screenCaptureEngine.isStarted();
        }
        return false;
    }

    public boolean isHost() {
        return liveModel != null && liveModel.isHost();
    }

    public boolean isPresenter() {
        return liveModel != null && liveModel.isPresenter();
    }

    /**
     * With no model, both isPresenter and isHost are false, so this returns true.
     */
    public boolean isAttendee() {
        return !isPresenter() && !isHost();
    }

    public boolean isDesktopSharePage(Page page) {
        return page != null && page.getPageType() == PageTypes.PageType.PAGE_TYPE_DESKTOPSHARE;
    }

    public boolean isAudioJoined() {
        return audioJoined;
    }

    /**
     * Returns a new empty list when there is no model, so changes to that list never reach a
     * session.
     */
    public List<Page> getPages() {
        if (liveModel != null) {
            return liveModel.listEntries();
        }
        return new ArrayList<Page>();
    }

    public int getPageCount() {
        return getPages().size();
    }

    /**
     * Returns -1 for a null page, without a model, or when the page is not in the model's list.
     */
    public int getPageIndex(Page page) {
        if (liveModel != null && page != null) {
            return getPages().indexOf(page);
        }
        return -1;
    }

    public Page getCurrentPage() {
        return liveModel != null ? liveModel.getCurrentPage() : null;
    }

    /**
     * Example with 3 pages: current index 1 returns page 2, and index 2 returns null. If the
     * current page is missing, the index is -1 and page 0 comes back. With no pages, -1 >= -1
     * gives null.
     */
    public Page getNextPage() {
        if (liveModel == null) {
            return null;
        }
        int index = getCurrentPageIndex();
        if (index >= getPageCount() - 1) {
            return null;
        }
        return getPages().get(index + 1);
    }

    public void switchToPage(int index) {
        log("switchToPage(), index = " + index);
        // Out-of-range indexes are ignored. Without a model the page count is 0, so every index is
        // rejected here.
        if (index < 0 || index >= getPageCount()) {
            return;
        }

        if (liveModel != null) {
            Page page = getPages().get(index);
            liveModel.switchPage(page);
        }
    }

    public int getCurrentPageIndex() {
        return getPageIndex(getCurrentPage());
    }

    public List<Participant> getRosters() {
        if (liveModel != null) {
            return liveModel.listRosters();
        }
        return new ArrayList<Participant>();
    }

    public List<Participant> getAudioRosters() {
        if (liveModel != null) {
            return liveModel.listAudioRosters();
        }
        return new ArrayList<Participant>();
    }

    /**
     * Returns the other participant only when the model has exactly two rosters. With one or with
     * three or more it returns null.
     */
    public Participant getOtherRoster() {
        if (liveModel == null) {
            return null;
        }

        if (liveModel.getRosterCount() > 2) {
            return null;
        } else if (liveModel.getRosterCount() <= 1) {
            return null;
        }

        List<Participant> rosters = liveModel.listRosters();
        for (Participant roster : rosters) {
            if (!roster.isMyself()) {
                return roster;
            }
        }
        return null;
    }

    public LiveStatus.AudioStatus getAudioStatus() {
        return audioStatus;
    }

    /**
     * Needs liveModel, topActivity and viewListener, and returns false without them. A numbered
     * start uses startSessionById, otherwise meetId is used. Only 10001 moves the state to
     * Initializing. The result then comes through onLiveShareStarted or onLiveShareStartFailed.
     */
    public boolean startLiveSession(final SessionParams params) {
        sessionParams = params;
        log("startLiveSession()");
        if (hasNoContext()) {
            log("startLiveSession(), no context");
            return false;
        }

        // show loading
        showStartingDialog();

        int err;
        if (params.startWithNumber) {
            err = liveModel.startSessionById(params.startNumber);
        } else {
            err = liveModel.startSession(sessionParams.meetId);
        }
        log("startLiveSession(), ret = " + err);

        if (err == 10001) {
            setEndButtonText(true);
            sessionState = LiveStatus.SessionState.Initializing;
            log("startLiveSession() end");
            return true;
        } else if (err == 10201 || err == 10103) {
            log("startLiveSession(), no connection");

            //show message
            ProgressDialogs.dismissProgress();
            String msg = getResString(R.string.Network_connectivity_is_required_to_complete_the_task);
            MXAlertDialog.showSimpleMessage(AppContext.getContext(), msg, null);
            if (viewListener != null) {
                viewListener.onSessionClosed();
            }
            return false;
        } else {
            log("startLiveSession(), error!!");
            ProgressDialogs.dismissProgress();
            return false;
        }
    }

    /**
     * Unlike startLiveSession, it throws when the context is missing, and any result other than
     * the two connectivity codes counts as accepted. The outcome arrives through onLiveShareJoined
     * or onLiveShareJoinFailed.
     */
    public boolean joinLiveSession(final SessionParams params) throws IllegalArgumentException {
        log("joinLiveSession(), sessin number: " + params.sessionNumber);
        sessionParams = params;

        if (hasNoContext()) {
            log("joinLiveSession(), no context");
            throw new IllegalArgumentException("context is invalid");
        }

        // show loading
        showStartingDialog();

        int ret;
        // An empty or null join key joins by session number alone.
        if (TextUtils.isEmpty(params.joinKey)) {
            ret = liveModel.joinSession(sessionParams.sessionNumber);
        } else {
            ret = liveModel.joinSessionWithKey(sessionParams.sessionNumber, sessionParams.joinKey);
        }
        log("joinLiveSession(), ret = " + ret);

        if (ret == 10201 || ret == 10103) {
            log("joinLiveSession(), no connection");
            // On a connectivity failure the model is told to end the session, but it stays open
            // and assigned.
            liveModel.endSession();

            //show message
            String msg = getResString(R.string.Network_connectivity_is_required_to_complete_the_task);
            MXAlertDialog.showSimpleMessage(AppContext.getContext(), msg, null);
            if (viewListener != null) {
                viewListener.onSessionClosed();
            }
            return false;
        }

        // A joiner gets Leave, while startLiveSession passes true for End.
        setEndButtonText(false);
        sessionState = LiveStatus.SessionState.Initializing;
        log("joinLiveSession(), end");
        return true;
    }

    public boolean isMeetEnded() {
        return meetEnded;
    }

    /**
     * Tablets get MXAlertDialog prompts and handsets get a platform AlertDialog. Either way,
     * ending goes through endLiveSession, or through the view's onSaveBinder when saving is
     * chosen.
     */
    private void showEndOptions(View view) {
        if (liveModel == null) {
            return;
        }

        final boolean shouldSave = shouldSaveBinder();
        log("showEndOptions(), save binder? " + shouldSave);

        if (DeviceUtils.isTablet(AppContext.getContext())) {
            log("showEndOptions(), on tablet");
            int action1 = R.string.End;
            int action2 = -1;
            int msgResId = R.string.Do_you_want_to_end_your_Meet;
            String msg = getResString(R.string.Do_you_want_to_end_your_Meet);

            // A non-host only leaves. A host sees End and Save only when shouldSaveBinder is true
            // and sessionParams.allowSave allows it.
            if (!liveModel.isHost()) {
                action1 = R.string.Leave;
                msgResId = R.string.Do_you_want_to_leave_the_Meet;
                msg = getResString(R.string.Do_you_want_to_leave_the_Meet);
            } else if (shouldSave && sessionParams.allowSave) {
                action2 = R.string.End_and_Save;
            }

            if (action2 == -1) {
                //end or leave
                log("showEndOptions(), show confirm dialog");
                MXAlertDialog.showConfirm(AppContext.getContext(), null, getResString(msgResId), action1,
                        new MXAlertDialog.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                // Set before ending so that onSessionEnded resets quietly instead
                                // of showing the "Meet ended" alert.
                                endByMyself = true;
                                if (endListener != null) {
                                    endListener.onConfirm();
                                }
                                endLiveSession();
                            }

                            @Override
                            public void onResult() {
                                if (endListener != null) {
                                    endListener.onCancel();
                                }
                            }
                        });
            } else {
                //end or save
                final ArrayList<Integer> items = new ArrayList<Integer>();
                items.add(action1);
                items.add(action2);
                MXAlertDialog.showItemList(AppContext.getContext(), getResString(R.string.Ending_Meet), items,
                        new MXAlertDialog.ItemCallback() {
                            @Override
                            public void onItemSelected(int clickedId) {
                                log("showEndOptions(), onItemClicked(resId) with " + clickedId);
                                if (endListener != null) {
                                    endListener.onConfirm();
                                }
                                if (clickedId == items.get(0)) {
                                    //end
                                    endByMyself = true;
                                    endLiveSession();
                                } else if (clickedId == items.get(1)) {
                                    //save
                                    endByMyself = true;
                                    if (viewListener != null) {
                                        viewListener.onSaveBinder(liveModel.getBinderId());
                                    }
                                }
                            }

                            @Override
                            public void onResult() {
                                if (endListener != null) {
                                    endListener.onCancel();
                                }
                            }
                        });
            }
        } else {
            log("showEndOptions(), on handset");

            if (topActivity == null || liveModel == null) {
                return;
            }

            // shouldSaveBinder is evaluated again at click time, so the action follows the page
            // list as it stands then, not when the dialog opened.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    endByMyself = true;
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (endListener != null) {
                            endListener.onConfirm();
                        }
                        if (shouldSaveBinder()) {
                            //end and save
                            if (viewListener != null) {
                                viewListener.onSaveBinder(null);
                            }
                        } else {
                            //end or leave
                            endLiveSession();
                        }
                    } else {
                        if (endListener != null) {
                            endListener.onCancel();
                        }
                    }
                    dialog.dismiss();
                }
            };

            //show options for phone.
            AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);
            if (liveModel.isHost()) {
                builder.setMessage(R.string.Do_you_want_to_end_your_Meet);
                if (shouldSave) {
                    //save
                    builder.setPositiveButton(R.string.End_and_Save, listener);
                } else {
                    //end
                    builder.setPositiveButton(R.string.End, listener);
                }
            } else {
                //leave
                builder.setMessage(R.string.Do_you_want_to_leave_the_Meet);
                builder.setPositiveButton(R.string.Leave, listener);
            }
            builder.setNegativeButton(R.string.Cancel, listener);
            // Dismissing the dialog with back or an outside touch reports cancel, just as the
            // Cancel button does.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (endListener != null) {
                        endListener.onCancel();
                    }
                }
            });

            builder.create().show();
        }
    }

    /**
     * Only a host with something worth saving gets true. Pages [desktop share] give false, [doc]
     * gives true, [desktop share, doc] gives true, and an empty list gives false.
     */
    private boolean shouldSaveBinder() {
        if (liveModel == null) {
            return false;
        }

        if (!isHost()) {
            return false;
        }

        if (liveModel.listEntries().size() == 1) {
            Page first = liveModel.getFirstPage();
            return !isDesktopSharePage(first);
        }

        return liveModel.listEntries().size() > 0;
    }

    /**
     * Implemented by callers that react to the choice in the end dialogs. onConfirm runs before
     * the session is ended or saved.
     */
    public interface EndChoiceListener {
        public void onConfirm();

        public void onCancel();
    }

    /**
     * The function to end the live meet, either to end or leave.
     *
     * @param view : The clicked view
     */
    public void endOrLeaveLiveSession(View view) {
        log("endOrLeaveLiveSession()");

        showEndOptions(view);
    }

    /**
     * The text goes to the model through openFile with null, 0 and null as the other arguments.
     */
    public void sendChatMessage(String text) {
        log("createChatMessage()");
        if (liveModel != null) {
            liveModel.openFile(text, null, 0, null);
        }
    }

    public boolean isAudioJoining() {
        return audioJoining;
    }

    /**
     * Starts a join with a progress dialog and connection type 1 only when no media model exists
     * and an activity is present. Otherwise it just logs.
     */
    public void joinAudioSession(boolean isStart) {
        if (mediaModel == null && topActivity != null) {
            audioJoining = true;
            if (isStart) {
                joinAudioConference(true, 1);
            } else {
                joinAudioConference(true, 1);
            }
        } else {
            log("joinAudioSession(), already in audio conference");
        }
    }

    /**
     * The invitation message carries the meet id. Nothing is sent without a model.
     */
    public void inviteParticipants(List<String> inviteEmails, List<String> inviteIds) {
        if (liveModel != null) {
            log("inviteParticipants()");
            String msg = AppContext.getString(R.string.Please_join_my_Meet_, getMeetId());
            liveModel.inviteAttendees(inviteEmails, inviteIds, msg);
        }
    }

    /**
     * Empty or null id lists are ignored. The message is passed to the model unchanged.
     */
    public void inviteParticipantsByIds(List<String> ids, String message) {
        if (liveModel != null && ids != null && !ids.isEmpty()) {
            log("inviteParticipants(), with unique ids");
            String msg = message;
            liveModel.inviteByIds(ids, msg);
        }
    }

    /**
     * A presenter trusts only its own desktopSharePage. Everyone else scans the model's pages for
     * one of the desktop share type.
     */
    public boolean isDesktopShareActive() {
        if (liveModel == null) {
            return false;
        }

        if (isPresenter()) {
            return desktopSharePage != null;
        } else {
            List<Page> pages = liveModel.listEntries();
            for (Page page : pages) {
                if (page.getPageType() == PageTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts the presenter side of desktop sharing. The chain runs startDesktopShare, then
     * onDesktopSharePageCreatedSuccess, switchPage, onSwitchPageRequestSuccess,
     * startDesktopShareComponent, and finally onShareStarted, which begins capturing decorView.
     */
    public boolean startScreenShareSession(boolean autoStart) {
        if (liveModel == null || !isPresenter() || topActivity == null) {
            log("startScreenShareSession(), start failed");
            return false;
        }

        if (!AppContext.isNetworkAvailable()) {
            log("startScreenShareSession(), it is offline");
            String msg = getResString(R.string.Network_connectivity_is_required_to_complete_the_task);
            UiUtils.showToast(AppContext.getContext(), msg);

            return false;
        }

        decorView = topActivity.getWindow().getDecorView();
        // When autoStart is true, the share begins paused and stays so until resumeScreenCapture
        // clears the flag.
        screenSharePaused = autoStart;

        log("startScreenShareSession(), connecting...");
        liveModel.startDesktopShare(null);

        // The "Connecting" progress dialog is dismissed in onDesktopShareStatusUpdated on
        // DS_STARTED, or on failure by onDesktopSharePageCreatedFailed or stopScreenShareSession.
        ProgressDialogs.showProgress(topActivity, getResString(R.string.Connecting), false);
        return true;
    }

    /**
     * Attendee path. It returns false only when the current page is not a desktop share page; a
     * share that has not started yet still returns true. The "Joining" progress dialog is
     * dismissed in onShareStarted.
     */
    protected boolean joinScreenShareSession() {
        log("joinScreenShareSession()");
        Page page = liveModel.getCurrentPage();
        if (page == null || !isDesktopSharePage(page)) {
            log("joinScreenShareSession(), failed to join");
            return false;
        }

        if (liveModel.isDesktopSharing()) {
            log("joinScreenShareSession(), DS is started");
            if (!isScreenShareEngineRunning()) {
                log("joinScreenShareSession(), joining...");
                ProgressDialogs.showProgress(topActivity, getResString(R.string.Joining));
                startDesktopShareComponent(page);
            } else {
                log("joinScreenShareSession(), already joined");
            }
        } else {
            log("joinScreenShareSession(), DS is not started");
        }

        return true;
    }

    /**
     * Returns early only when both the model and the engine are null. With a null model,
     * isDesktopShareActive is false, so a leftover engine is still torn down by the last branch.
     */
    private void stopScreenShareSession() {
        log("stopScreenShareSession()");

        if (liveModel == null && screenCaptureEngine == null) {
            log("stopScreenShareSession(), live model is null");
            return;
        }
        ProgressDialogs.dismissProgress();

        if (isDesktopShareActive()) {
            // An attendee only tears down its local engine, and the shared page is left alone.
            if (!isPresenter() && !isHost()) {
                log("stopScreenShareSession(), called by Attendee");      //attendee
                stopScreenShareComponent();
            } else {                                        //presenter
                // Presenter or host: the page is marked stopped, deleted and forgotten, and page
                // sharing is stopped. The local engine is not stopped here; onBoardPageDeleted or
                // a DS_STOPPED status runs stopScreenShareComponent.
                int ret = liveModel.setDesktopShareStopped(desktopSharePage);
                log("stopScreenShareSession(), setDesktopShareStopped() returns " + ret);
                liveModel.deleteEntry(desktopSharePage);
                desktopSharePage = null;
                int err = liveModel.stopPageSharing();
                log("stopScreenShareSession(), stopPageSharing() returns " + err);

                if (err == 10001) {
                    ProgressDialogs.dismissProgress(topActivity);
                } else {
                    log("stopScreenShareSession(), failed to stop DS");
                }
            }
        } else if (screenCaptureEngine != null) {
            log("stopScreenShareSession(), need end ScreenShare Component" );
            stopScreenShareComponent();
        }
    }

    /**
     * The fields are cleared whether or not the release succeeds. On success, onCaptureStopped
     * runs straight away, which for a presenter stops page sharing and for an attendee frees the
     * bitmap.
     */
    protected void stopScreenShareComponent() {
        log("stopScreenShareComponent()");
        if (screenCaptureEngine == null) {
            return;
        }

        boolean ret = DSEngineController.tryRelease(this);
        if (!ret) {
            log("stopScreenShareComponent(), failed to release DS engine");
            ProgressDialogs.dismissProgress(topActivity);
        } else {
            onCaptureStopped();
        }
        log("stopScreenShareComponent() end");
        screenCaptureEngine = null;
        desktopSharePage = null;
    }

    /**
     * The engine is set up only once per instance; the isInitialized check keeps a second switch
     * to the share page from starting again. Presenters call startDS and attendees call joinDS,
     * both with parameters from buildDesktopShareParams.
     */
    protected void startDesktopShareComponent(Page page) {
        log("startScreenShareComponent()");
        if (screenCaptureEngine == null) {
            log("startScreenShareComponent(), create DS engine");
            screenCaptureEngine = DSEngineController.getInstance();
            if (screenCaptureEngine != null) {
                screenCaptureEngine.setEngineSink(this);
            }
        }

        if (screenCaptureEngine != null && !screenCaptureEngine.isInitialized()) {
            ShareConfig shareConfig = ProxySettings.getInstance().getShareConfig();

            boolean ret;
            if (isPresenter()) {        //presenter
                log("startScreenShareComponent(), called by presenter");
                ret = screenCaptureEngine.startDS(buildDesktopShareParams(page), shareConfig);
                if (ret) {
                    // Capture targets are set only after startDS succeeds. The list holds the
                    // single floatViewNames entry.
                    screenCaptureEngine.setCaptureTargets(Arrays.asList(floatViewNames));
                }

                log("startScreenShareComponent(), StartDS() returns " + ret);
                log("startScreenShareComponent(), mIsSSPaused = " + screenSharePaused);
                if (screenSharePaused) {
                    screenCaptureEngine.pauseCapture();
                }
            } else {
                log("startScreenShareComponent(), called by attendee");   //attendee
                ret = screenCaptureEngine.joinDS(buildDesktopShareParams(page), shareConfig);
                log("startScreenShareComponent(), JoinDS() returns " + ret);
            }
        } else {
            log("startScreenShareComponent(), failed to initialize");
        }
    }

    /**
     * Called from onACStreamStatusJoined when sessionParams asks for it. The view decides how to
     * start, and nothing happens while a share is already active.
     */
    protected void tryAutoStartDesktopShare() {
        log("tryAutoStartDesktopShare()");
        if (viewListener != null && !isDesktopShareActive()) {
            viewListener.onAutoStartDesktopShare();
            log("tryAutoStartDesktopShare() end");
        }
    }

    protected boolean isScreenShareEngineRunning() {
        return screenCaptureEngine != null && screenCaptureEngine.isInitialized();
    }

    /**
     * Returns early while a media model exists, so every rejoin path (Bluetooth toggle, reconnect,
     * interruption, poor network) must release the model first. It also needs an audio conference
     * and a top activity. The outcome arrives through onACStreamStatusJoined,
     * onACStreamStatusError or onACStreamStatusLeft.
     */
    protected void joinAudioConference(boolean showDialog, int type) {
        log("joinAudioConference(), connType = " + type);
        if (mediaModel != null || liveModel == null || !liveModel.hasAudioConf() || topActivity == null) {
            log("joinAudioConference(), mMediaModel = " + mediaModel);
            log("joinAudioConference(), mLiveModel = " + liveModel);
            log("joinAudioConference(), mTopActivity = " + topActivity);
            return;
        }

        // mediaModel is null here, so this only tells the model to leave audio, provided the
        // context is complete. The status then shows offline until the joined callback refreshes
        // it.
        leaveAudioSession();
        setMyAudioStatus(LiveStatus.AudioStatus.kAudioConfStatusOfflined);

        audioManager.setParameters("voip=on");

        boolean toInit = false;
        if (mediaModel == null) {
            try {
                log("joinAudioConference(), create MXRTCMediaModel instance");
                // If creation throws, the method returns with the status left offline and no media
                // model.
                MXRTCMediaModel.createInst(topActivity);

                mediaModel = MXRTCMediaModel.getInst();
                toInit = true;
            } catch (MXRTCMediaModel.MXRTCExcpetion e) {
                log("joinAudioConference(), e = " + e);
                e.printStackTrace();
                return;
            }
        }

        // The callback is set before the join so that the joined or error callback can reach this
        // presenter.
        mediaModel.setCallback(this);
        if (toInit) {
            MXAudioConfConfig config = new MXAudioConfConfig();
            config.serverAddr = liveModel.getServerAddress();
            // The UDP port is narrowed from long to int, while the TCP port is fixed at 443.
            config.udpPort = (int) liveModel.getUdpPort();
            config.tcpPort = 443;
            config.meetId = liveModel.getSessionMeetId();
            config.token = liveModel.getAudioToken();
            // The model must already know this user's roster, or this throws a
            // NullPointerException.
            config.rosterId = liveModel.getMyRoster().getRosterId();
            config.zone = liveModel.getZone();

            // Every edge server the model lists is added with its zone, address and narrowed UDP
            // port.
            List<Protocol.EdgeServer> servers = liveModel.listEdgeServers();
            for (Protocol.EdgeServer server : servers) {
                MXEdgeServerInfo edgeInfo = new MXEdgeServerInfo();
                edgeInfo.avaiabilityZone = server.getAvailabilityZone();
                edgeInfo.serverAddr = server.getServerAddr();
                edgeInfo.udpPort = (int) server.getUdpPort();
                config.addEdgeServer(edgeInfo);
            }

            mediaModel.joinAudioConference(config, buildProxyInfo(), AppContext.getContext().getPackageName());

            if (showDialog) {
                String text = getResString(R.string.Enable_Voice);
                // The "Enable Voice" progress dialog is dismissed by the joined, joining, left or
                // error callbacks.
                ProgressDialogs.showProgress(topActivity, text);
            }
            log("joinAudioConference() end");
        }
    }

    /**
     * Returns an empty MXNetworkProxyInfo when there are no proxy settings or the share config is
     * disabled. A user name and password are set only when a proxy user exists.
     */
    protected MXNetworkProxyInfo buildProxyInfo() {
        MXNetworkProxyInfo proxyInfo = new MXNetworkProxyInfo();

        if (ProxySettings.getInstance() == null) {
            return proxyInfo;
        }

        if(ProxySettings.getInstance().getShareConfig().enabled) {
            proxyInfo.httpEnabled = ProxySettings.getInstance().isHttpEnabled();
            proxyInfo.proxy = ProxySettings.getInstance().getProxyAddress().getHostName();
            proxyInfo.port = ProxySettings.getInstance().getProxyAddress().getPort();

            if(ProxySettings.getInstance().getProxyUser() != null) {
                proxyInfo.name = ProxySettings.getInstance().getProxyUser();
                proxyInfo.pass = ProxySettings.getInstance().getProxyPassword();
                proxyInfo.authorization = true;
            }
        }

        return proxyInfo;
    }

    /**
     * Passing this twice registers the presenter for both kinds of model callbacks. Without an
     * SDK, liveModel stays null.
     */
    protected void createSdkModel() {
        log("createSdkModel()");
        if (AppContext.getSdk() == null) {
            return;
        }
        liveModel = AppContext.getSdk().createLiveModel();
        liveModel.attach(this, this);
        log("createSdkModel() end");
    }

    protected void showStartingDialog() {
        if (topActivity == null) {
            return;
        }
        // The "Starting" or "Joining" text follows sessionParams.starting. Without an activity no
        // dialog is shown.
        if (sessionParams.starting) {
            ProgressDialogs.showProgress(topActivity, getResString(R.string.Starting), false);
        } else {
            ProgressDialogs.showProgress(topActivity, getResString(R.string.Joining), false);
        }
    }

    /**
     * Invites the emails and ids stored by setPagesAndInvitees. onSessionInProgress calls it for
     * hosts only.
     */
    protected void openPagesAndInviteParticipants() {
        log("openPagesAndInviteParticipants()");
        inviteParticipants(inviteEmails, inviteIds);
    }

    public void endLiveSession() {
        log("endLiveSession()");

        // onSessionEnded runs first. It leaves audio, stops sharing, closes and clears the model,
        // and sets meetEnded. By the checks below, liveModel is already null and meetEnded is
        // true, so the quit-and-reset branch follows.
        onSessionEnded();

        leaveAudioSession();
        stopScreenShareSession();

        if (liveModel != null) {
            int ret = liveModel.endSession();
            log("endLiveSession(), ret = " + ret);
            meetEnded = true;
        }

        boolean online = AppContext.isNetworkAvailable();
        log("endLiveSession(), online? " + online);
        log("endLiveSession(), ended? " + meetEnded);
        if (!online || meetEnded) {
            quitLiveSession();
            resetSessionState();
            return;
        }

        int resId = R.string.Ending_Meet;
        if (liveModel != null && !liveModel.isHost()) {
            log("endLiveSession(), leaving...");
            resId = R.string.Leaving_Meet;
        } else {
            log("endLiveSession(), ending...");
        }

        if (topActivity != null) {
            ProgressDialogs.showProgress(topActivity, getResString(resId), false);
        } else {
            UiUtils.showToastById(AppContext.getContext(), resId);
        }
    }

    /**
     * Needs the full context, or it only logs. The model is always told to leave audio. The media
     * model is torn down only if one exists, which restores audio mode, volume stream and status.
     */
    public void leaveAudioSession() {
        log("leaveAudioSession()");
        if (hasNoContext()) {
            log("leaveAudioSession(), no context");
            return;
        }

        liveModel.leaveAudio();

        if (mediaModel != null) {
            if (headsetMonitor != null) {
                headsetMonitor.stop();
            }

            audioJoined = false;

            // Status event 1795 is posted on the event bus once audioJoined drops to false.
            postLiveMeetEvent(1795);

            log("leaveAudioSession(), destroy media model");
            AudioManagerHelper.getInstance().stop();
            // The callback is detached before leaving, so the media model's left callbacks cannot
            // reach this presenter during teardown.
            mediaModel.setCallback(null);
            mediaModel.leaveAudioConference();
            MXRTCMediaModel.releaseInst();
            mediaModel = null;

            setMyAudioStatus(LiveStatus.AudioStatus.kAudioConfStatusNone);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            // Hardware volume keys go back to the ring stream; onACStreamStatusJoined had moved
            // them to the voice call stream.
            topActivity.setVolumeControlStream(AudioManager.STREAM_RING);
        }

        log("leaveAudioSession() end");
    }

    /**
     * Keeps the status for getAudioStatus and tells the view, which shows it as the voice icon.
     */
    private void setMyAudioStatus(LiveStatus.AudioStatus status) {
        log("setMyAudioStatus(), set to " + status);
        audioStatus = status;
        if (viewListener != null) {
            viewListener.onAudioStatusChanged(status);
        }
    }

    /**
     * Ends and closes the model, then clears it. Later calls do nothing, so it is safe to reach
     * from several end paths.
     */
    private void quitLiveSession() {
        log("quitLiveSession()");
        if (liveModel != null) {
            liveModel.endSession();
            liveModel.close();
            liveModel = null;
            log("quitLiveSession() end");
        }
    }

    /**
     * True unless liveModel, topActivity and viewListener are all set.
     */
    private boolean hasNoContext() {
        return liveModel == null || topActivity == null || viewListener == null;
    }

    /**
     * Order of checks: telephony wins, then the audio conference with muted or unmuted, then
     * offline when a conference exists, and otherwise none.
     */
    private void updateVoipIconByRosterStatus() {
        log("setVoipIconByRosterStatus()");
        if (liveModel == null || viewListener == null) {
            return;
        }

        Participant self = liveModel.getMyRoster();
        if (self == null) {
            return;
        }
        log("setVoipIconByRosterStatus(), name: " + self.getName());
        log("setVoipIconByRosterStatus(), isInVoipSession? " + self.isInAudioConf() + ", isMuted? " + self.isMuted());
        if (self.isInTelephony()) {
            setMyAudioStatus(LiveStatus.AudioStatus.kTelephonyConfStatusOnlined);
        } else if (self.isInAudioConf()) {
            if (self.isMuted()) {
                setMyAudioStatus(LiveStatus.AudioStatus.kAudioConfStatusMuted);
            } else {
                setMyAudioStatus(LiveStatus.AudioStatus.kAudioConfStatusOnlined);
            }
        } else {
            if (liveModel.hasAudioConf()) {
                setMyAudioStatus(LiveStatus.AudioStatus.kAudioConfStatusOfflined);
            } else {
                setMyAudioStatus(LiveStatus.AudioStatus.kAudioConfStatusNone);
            }
        }
        log("setVoipIconByRosterStatus() end");
    }

    private void resetSessionState() {
        sessionState = LiveStatus.SessionState.NotInit;
        if (viewListener != null) {
            viewListener.onSessionClosed();
        }
    }

    /**
     * Linear scan that returns the first roster with a matching ssrc, or null. It needs liveModel
     * to be non-null.
     */
    private Participant findRosterBySsrc(long ssrc) {
        Log.d(logTag, "got speaker roster's ssrc = " + String.valueOf(ssrc));

        List<Participant> allRosters = liveModel.listRosters();
        for (Participant roster : allRosters) {
            long rosterSsrc = roster.getSsrc();
            Log.d(logTag, "ssrc of roster " + roster.getName() + " is " + rosterSsrc);
            if (ssrc == rosterSsrc) {
                return roster;
            }
        }
        return null;
    }

    /**
     * Hosts send invitations first. Rosters already in audio are replayed through
     * onUserRosterEnter, so the view and the join toasts catch up.
     */
    protected void onSessionInProgress(boolean isHost) {
        log("onSessionInProgress(), is Host? " + isHost);
        if (isHost) {
            openPagesAndInviteParticipants();
        }

        // updateMeetInfo reads the presenter's name, so it runs only when a presenter exists.
        if (viewListener != null && liveModel.getPresenter() != null) {
            updateMeetInfo();
        }

        updateVoipIconByRosterStatus();

        List<Participant> rosters = getAudioRosters();
        for (Participant roster : rosters) {
            onUserRosterEnter(roster);
        }

        // onLiveShareStarted and onLiveShareJoined set InProgress before calling here, so this
        // block runs on those paths.
        if (isInProgress()) {
            List<Page> pages = liveModel.listEntries();
            Page currentPage = liveModel.getCurrentPage();
            log("onSessionInProgress(), current page: " + currentPage);
            // Position is 0 when there is no current page or page list. A current page missing
            // from the list gives -1.
            int position = (currentPage == null || pages == null)
                    ? 0 : pages.indexOf(currentPage);
            log("onSessionInProgress(), current page position: " + position);
            if (viewListener != null) {
                viewListener.onCurrentPageChanged(position);
            }
        }
    }

    /**
     * Sends meet key, presenter name and meet id. The presenter must not be null.
     */
    protected void updateMeetInfo() {
        if (viewListener != null && liveModel != null) {
            viewListener.onMeetInfoUpdated(liveModel.getMeetKey(), liveModel.getPresenter().getName(), getMeetId());
        }
    }

    /**
     * Offers internet audio and dial-in, using string resource ids as item ids. Internet audio
     * joins with a progress dialog and connection type 1.
     */
    public void showCallOptions() {
        ArrayList<Integer> items = new ArrayList<Integer>();
        items.add(R.string.Call_using_Internet_Audio);
        items.add(R.string.Dial_in);

        MXAlertDialog.showItemList(AppContext.getContext(), (String) null, items,
                new MXAlertDialog.ItemCallback() {
                    @Override
                    public void onItemSelected(int clickedId) {
                        if (clickedId == R.string.Call_using_Internet_Audio) {
                            joinAudioConference(true, 1);
                        } else if (clickedId == R.string.Dial_in) {
                            openDialInPage();
                        }
                    }

                    @Override
                    public void onResult() {
                    }
                });
    }

    /**
     * Needs liveModel to be non-null.
     */
    public List<Protocol.DialInNumber> getDialInNumbers() {
        return liveModel.listDialInNumbers();
    }

    private void openDialInPage() {
        // show dial-in page
        Bundle args = new Bundle();
        UiUtils.startStackActivity(AppContext.getContext(), MXStackActivity.class, DialInFragment.class.getName(), args);
    }

    /**
     * true shows End and false shows Leave.
     */
    protected void setEndButtonText(boolean bStart) {
        log("setButtonEndLiveSessionText(), bStart = " + bStart);
        if (viewListener != null) {
            viewListener.setEndButtonText(bStart ? getResString(R.string.End) : getResString(R.string.Leave));
            log("setButtonEndLiveSessionText() end");
        }
    }

    /**
     * Does nothing without a media model or when it is not muted. The local stream is unmuted
     * first, then the model's flag is cleared.
     */
    public void unmuteMyself() {
        log("unmuteMyself()");
        if (mediaModel == null || !mediaModel.isMuted()) {
            log("unmuteMyself(), mMediaModel = " + mediaModel);
            return;
        }

        mediaModel.unmuteAudio();
        if (liveModel != null) {
            liveModel.setMyMuted(false);
            log("unmuteMyself() end");
        }
    }

    /**
     * Mirror of unmuteMyself: it does nothing without a media model or when already muted.
     */
    public void muteMyself() {
        log("muteMyself()");
        if (mediaModel == null || mediaModel.isMuted()) {
            log("muteMyself(), mMediaModel = " + mediaModel);
            return;
        }

        mediaModel.muteAudio();
        if (liveModel != null) {
            liveModel.setMyMuted(true);
            log("muteMyself() end");
        }
    }

    @Override
    public void onPageSwitched(Page page) {
        log("onPageSwitched()");
        // Attendees are told that page sharing is active whenever a page switch arrives during
        // page sharing.
        if (liveModel.isPageSharingStarted() && !isPresenter()) {
            viewListener.onPageSharingActive();
        }
        if (viewListener != null) {
            viewListener.onPageSwitched(page, getPageIndex(page));
        }
    }

    @Override
    public void onLaserPointerCleared() {
        if (viewListener != null) {
            viewListener.onLaserPointerCleared();
        }
    }

    @Override
    public void onLaserPointerMoved(Page page, long x, long y) {
        if (viewListener != null) {
            viewListener.onLaserPointerMoved(page, x, y);
        }
    }

    @Override
    public void onUserRosterEnter(Participant roster) {
        if (liveModel == null) {
            return;
        }

        // Info is refreshed before the name is read, so the toast and the view see current
        // details.
        roster.refreshInfo();
        String name = roster.getName();
        log("onUserRosterEnter(), name = " + name);
        if (!roster.isMyself() && roster.isJoined()) {
            UiUtils.showToast(AppContext.getContext(), AppContext.getString(R.string._joined_Meet, name));
        }

        if (viewListener != null) {
            viewListener.onRosterEntered(roster);
        }
    }

    /**
     * Updates the signal quality and shows telephony or mute changes of a streaming roster.
     *
     * @param roster : The manipulated roster.
     */
    @Override
    public void onUserRosterUpdated(Participant roster) {
        // Rosters that are streaming with neither telephony nor internet audio are shown as Good.
        // Non-streaming rosters stop after the view update. A telephony join change updates audio
        // status; otherwise any update of a streaming audio-conference roster shows a mute or
        // unmute toast.
        if (liveModel == null) {
            return;
        }

        if (roster.isStreaming() && !roster.isInTelephony() && !roster.isInAudioConf()) {
            roster.setSignalQuality(Participant.SignalQuality.Good);
        }
        if (viewListener != null) {
            viewListener.onRosterUpdated(roster);
        }

        if (!roster.isStreaming()) {
            return;
        }

        if (isTelephonyJoinChanged(roster)) {
            updateAudioStatusForRoster(roster);
        } else if (roster.isInAudioConf()) {
            if (roster.isMuted()) {
                UiUtils.showToast(AppContext.getContext(), AppContext.getString(R.string._is_muted, roster.getName()));
            } else {
                UiUtils.showToast(AppContext.getContext(), AppContext.getString(R.string._is_unmuted, roster.getName()));
            }
        }
    }

    /**
     * For the current user, calling in by phone drops internet audio and shows telephony status.
     * Hanging up shows offline without rejoining automatically. For others, only this user's icon
     * is recomputed and a toast is shown.
     */
    private void updateAudioStatusForRoster(Participant roster) {
        if (roster.isMyself()) {
            if (roster.isInTelephony()) {
                leaveAudioSession();
                setMyAudioStatus(LiveStatus.AudioStatus.kTelephonyConfStatusOnlined);

                UiUtils.showToast(AppContext.getContext(), AppContext.getString(R.string.You_call_in_via_telephone));
            } else {
                setMyAudioStatus(LiveStatus.AudioStatus.kAudioConfStatusOfflined);

                UiUtils.showToast(AppContext.getContext(), AppContext.getString(R.string.You_hangup_telephone));
            }
        } else {
            updateVoipIconByRosterStatus();
            if (roster.isInTelephony()) {
                UiUtils.showToast(AppContext.getContext(), AppContext.getString(R.string._call_in_via_telephone, roster.getName()));
            } else {
                UiUtils.showToast(AppContext.getContext(), AppContext.getString(R.string._hangup_telephone, roster.getName()));
            }
        }
    }

    /**
     * Departures of the current user are ignored here. Every other departure gets a toast and goes
     * to the view.
     */
    @Override
    public void onUserRosterLeft(Participant roster) {
        log("onUserRosterLeft()");
        if (liveModel == null || roster.isMyself()) {
            log("onUserRosterLeft(), mLiveModel = " + liveModel);
            return;
        }

        String name = roster.getName();
        log("onUserRosterLeft(), name = " + name);
        UiUtils.showToast(AppContext.getContext(), AppContext.getString(R.string._left_Meet, name));

        if (viewListener != null) {
            viewListener.onRosterLeft(roster);
            log("onUserRosterLeft() end");
        }
    }

    /**
     * Also runs when the reconnecting dialog is cancelled. Audio and screen share are stopped
     * before quitLiveSession, because both still call into liveModel. The alert is shown only when
     * the end was not started from this device.
     */
    @Override
    public void onSessionEnded() {
        super.onSessionEnded();
        meetEnded = true;

        ProgressDialogs.dismissProgress();

        leaveAudioSession();
        stopScreenShareSession();
        quitLiveSession();

        log("onSessionEnded(), mIsEndByMyself = " + endByMyself + ", mIsMeetEnded = " + meetEnded);
        if (!endByMyself) {
            showMeetEndedDialog();
        } else {        //terminate the meet by myself
            resetSessionState();
        }

        // The LiveShareManager singleton is released, matching the addListener calls made when the
        // session started or was joined.
        LiveShareManager.getInstance().release();
    }

    /**
     * Shows the alert and closes the view. It does not reset sessionState.
     */
    public void showMeetEndedDialog() {
        log("showMeetEndAlertDialog()");
        MXAlertDialog.showSimpleMessage(AppContext.getContext(), getResString(R.string.Meet_ended), null);
        if (viewListener != null) {
            viewListener.onSessionClosed();
            log("showMeetEndAlertDialog() end");
        }
    }

    /**
     * Public entry to hide the reconnecting dialog, if one is shown.
     */
    public void dismissReconnectingDialogs() {
        dismissReconnectingDlg();
    }

    @Override
    public void onLiveShareStarted(String meetId) {
        super.onLiveShareStarted(meetId);

        log("onLiveShareStarted(), key = " + meetId);
        if (liveModel == null) {
            return;
        }

        LiveShareManager.getInstance().addListener(this);

        viewListener.onSessionStarted(true);
        ProgressDialogs.dismissProgress();

        sessionState = LiveStatus.SessionState.InProgress;
        onSessionInProgress(true);

        log("onLiveShareStarted() end");
    }

    @Override
    public void onLiveShareStartFailed(int code, final String message) {
        super.onLiveShareStartFailed(code, message);
        log("onLiveShareStartFailed(), code = " + code + ", message = " + message);
        ProgressDialogs.dismissProgress();

        final String msg = getResString(R.string.Failed_to_start_Meet);

        MXAlertDialog.showSimpleMessage(AppContext.getContext(), msg, null);
        if (viewListener != null) {
            viewListener.onSessionClosed();
            log("onLiveShareStartFailed() end");
        }
    }

    @Override
    public void onLiveShareJoined(String meetId) {
        super.onLiveShareJoined(meetId);
        log("onLiveShareJoined(), key = " + meetId);
        ProgressDialogs.dismissProgress();

        if (hasNoContext()) {
            log("onLiveShareJoined(), no context");
            return;
        }

        LiveShareManager.getInstance().addListener(this);
        viewListener.onSessionStarted(false);

        sessionState = LiveStatus.SessionState.InProgress;
        onSessionInProgress(false);

        checkToJoinScreenShareSession();

        // Without an audio conference the icon shows none. joinAudioSession then has nothing to
        // join, because joinAudioConference also checks hasAudioConf.
        if (!liveModel.hasAudioConf()) {
            setMyAudioStatus(LiveStatus.AudioStatus.kAudioConfStatusNone);
        }

        if (!sessionParams.audioDisabled) {
            joinAudioSession(false);
        }

        log("onLiveShareJoined() end");
    }

    /**
     * Joins only when the model reports desktop sharing as started.
     */
    private void checkToJoinScreenShareSession() {
        log("checkToJoinScreenShareSession()");
        if (liveModel == null) {
            return;
        }
        boolean bStarted = liveModel.isDesktopShareStarted();
        if (bStarted) {
            log("checkToJoinScreenShareSession(), DS started");
            joinScreenShareSession();
        } else {
            log("checkToJoinScreenShareSession(), DS not started");
        }
    }

    @Override
    public void onLiveShareJoinFailed(int code, String message) {
        super.onLiveShareJoinFailed(code, message);

        log("onLiveShareJoinFailed code=" + code + ", message=" + message);

        ProgressDialogs.dismissProgress();

        String msg = null;
        if (code == 404) {
            msg = getResString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        } else if (code == 60010) {
            msg = getResString(R.string.The_Meet_has_not_started);
        } else if (code == 60020) {
            msg = getResString(R.string.Meet_ended);
        }

        if (!TextUtils.isEmpty(msg)) {
            MXAlertDialog.showSimpleMessage(AppContext.getContext(), msg, null);
        }

        if (viewListener != null) {
            viewListener.onSessionClosed();
        }
        log("onLiveShareJoinFailed() end");
    }

    @Override
    public void onLiveShareLeft() {
        super.onLiveShareLeft();
        log("onLiveShareLeft()");
        sessionState = LiveStatus.SessionState.NotInit;

        ProgressDialogs.dismissProgress();
        leaveAudioSession();
        quitLiveSession();
        resetSessionState();
    }

    @Override
    public void onLiveShareLeaveFailed(int code, String message) {
        super.onLiveShareLeaveFailed(code, message);
        log("onLiveShareLeaveFailed(), code = " + code + ", message = " + message);
        sessionState = LiveStatus.SessionState.NotInit;

        ProgressDialogs.dismissProgress();
        leaveAudioSession();
        quitLiveSession();
        resetSessionState();
    }

    @Override
    public void onUpdateAudioConfStatusSuccess() {
        log("onUpdateAudioConfStatusSuccess()");
        if (liveModel == null) {
            return;
        }

        Participant roster = liveModel.getMyRoster();
        if (roster != null && roster.isInAudioConf()) {
            boolean isMuted = roster.isMuted();
            log("onUpdateAudioConfStatusSuccess(), is Muted? " + isMuted);
            if (isMuted) {
                // muted
                UiUtils.showToastById(AppContext.getContext(), R.string.You_are_muted);
            } else {
                // unmuted
                UiUtils.showToastById(AppContext.getContext(), R.string.You_are_unmuted);
            }
        }
        updateVoipIconByRosterStatus();
        log("onUpdateAudioConfStatusSuccess() end");
    }

    @Override
    public void onUpdateAudioConfStatusFailed(int errno, final String errstr) {
        log("onUpdateAudioConfStatusFailed(), code = " + errno + ", message = " + errstr);
    }

    @Override
    public void onInviteToLiveShareSuccess() {
        log("onInviteToLiveShareSuccess()");
        UiUtils.showToast(AppContext.getContext(), getResString(R.string.Your_invitation_has_been_sent_out));
    }

    @Override
    public void onInviteToLiveShareFailed(int errno, final String errstr) {
        log("onInviteToLiveShareFailed()");
        UiUtils.showToast(AppContext.getContext(), getResString(R.string.Unable_to_send_your_invitation_Please_try_again));
    }

    @Override
    public void onAudioConfStarted(String type, String address, long port, String token) {
        super.onAudioConfStarted(type, address, port, token);
        log("onAudioConfStarted(), confId = " + type + ", address = " + address + ", token = ***");

        if (!liveModel.hasAudioConf()) {
            return;
        }

        setMyAudioStatus(LiveStatus.AudioStatus.kAudioConfStatusOfflined);
        if (!sessionParams.audioDisabled) {
            joinAudioSession(false);
            log("onAudioConfStarted() end");
        }
    }

    @Override
    public void onAudioConfUpdated(String type, String address, long port, String token) {
        log("onAudioConfUpdated(), confId = " + type + ", address = " + address + ", token = ***");
        if (liveModel == null) {
            return;
        }

        if (liveModel.getMyRoster().isInAudioConf() && liveModel.hasAudioConf()) {
            joinAudioConference(false, 1);
            if (wasMutedBeforeCall) {
                mediaModel.muteAudio();
                liveModel.setMyMuted(true);
                setMyAudioStatus(LiveStatus.AudioStatus.kAudioConfStatusMuted);
            }
        }
        log("onAudioConfUpdated() end");
    }

    @Override
    public void onAudioConfEnded() {
        log("onAudioConfEnded()");
    }

    @Override
    public void onLiveShareDisconnected() {
        log("onLiveShareDisconnected()");
        super.onLiveShareDisconnected();
        reconnecting = true;

        showReconnectingDialog();
        leaveAudioSession();
        stopScreenShareSession();
    }

    /**
     * The listener is kept in reconnectListener so dismissReconnectingDlg can close the same
     * dialog. The Cancel button ends the session.
     */
    public void showReconnectingDialog() {
        log("showReconnectingDlg()");

        if (reconnectListener == null) {
            reconnectListener = new ReconnectDialogListener();
        }

        MXAlertDialog.showMessage(AppContext.getContext(), AppContext.getString(R.string.Reconnecting),
                R.string.Cancel, reconnectListener);
    }

    /**
     * Pressing Cancel ends the session locally through onSessionEnded. endByMyself is left as it
     * is, so the "Meet ended" alert appears unless an end was confirmed earlier.
     */
    private class ReconnectDialogListener implements MXAlertDialog.Callback {
        @Override
        public void onResult() {
            LiveMeetPresenter.this.onSessionEnded();
            reconnectListener = null;
        }
    }

    @Override
    public void onLiveShareReconnected() {
        super.onLiveShareReconnected();
        reconnecting = false;
        log("onLiveShareReconnected()");
        if (isMeetEnded()) {
            log("onLiveShareReconnected(), meet ended");
            return;
        }

        dismissReconnectingDlg();

        if (isPresenter()) {
            log("onLiveShareReconnected(), called by presenter");
            if (liveModel.getSwitchedPage() == null) {
                log("onLiveShareReconnected(), switch to participants panel");
                liveModel.stopPageSharing();
                if (viewListener != null) {
                    viewListener.onSwitchToParticipants();
                }
            }
        } else {
            checkToJoinScreenShareSession();
        }

        // The media model was released on disconnect, so joinAudioConference passes its guard and
        // rejoins when the roster is still in the audio conference.
        Participant roster = getMyRoster();
        if (roster != null && roster.isInAudioConf()) {
            joinAudioConference(false, 1);
        }

        log("onLiveShareReconnected() end");
    }

    /**
     * Does nothing when no reconnecting dialog is tracked.
     */
    private void dismissReconnectingDlg() {
        log("dismissReconnectingDlg()");
        if (reconnectListener != null) {
            MXAlertDialog.dismissDialog(reconnectListener);
            reconnectListener = null;
        }
    }

    @Override
    public void onDesktopSharePageCreatedSuccess(Page page) {
        log("onDesktopSharePageCreatedSuccess()");
        super.onDesktopSharePageCreatedSuccess(page);

        desktopSharePage = page;

        int ret = liveModel.switchPage(page);
        log("onDesktopSharePageCreatedSuccess(), switchToPage(page) returns " + ret);

        if (ErrorCodes.isRetryable(ret)) {
            stopScreenShareSession();
            return;
        }

        if (ret == 10000) {
            onSwitchPageRequestSuccess();
        }

        log("onDesktopSharePageCreatedSuccess() end");
    }

    @Override
    public void onDesktopSharePageCreatedFailed(int errcode, String message) {
        super.onDesktopSharePageCreatedFailed(errcode, message);
        log("onDesktopSharePageCreatedFailed(), code = " + errcode + ", message = " + message);
        ProgressDialogs.dismissProgress();
        if (viewListener != null) {
            viewListener.onDesktopShareStopped();
        }
    }

    @Override
    public void onSwitchPageRequestSuccess() {
        log("onSwitchPageRequestSuccess()");

        if (liveModel == null) {
            return;
        }

        Page current = liveModel.getSwitchedPage();
        if (current == null) {
            log("onSwitchPageRequestSuccess(), current page is null");
            return;
        }
        PageTypes.PageType type = current.getPageType();
        log("onSwitchPageRequestSuccess(), page type: " + type);
        if (type == PageTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
            startDesktopShareComponent(current);
        }

        log("onSwitchPageRequestSuccess() end");
    }

    @Override
    public void onSwitchPageRequestFailed(int errcode, String message) {
        log("onSwitchPageRequestFailed()");

        if (liveModel == null) {
            return;
        }

        Page currPage = liveModel.getSwitchedPage();
        if (currPage == null) {
            log("onSwitchPageRequestFailed(), current switched page is null");
            return;
        }
        log("onSwitchPageRequestFailed(), code = " + errcode + ", message = " + message);

        PageTypes.PageType type = currPage.getPageType();
        log("onSwitchPageRequestFailed(), type = " + type);
        if (type == PageTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
            stopScreenShareSession();
        }

        log("onSwitchPageRequestFailed() end");
    }

    @Override
    public void onSetRecordingStatusSuccess() {
        log("onSetRecordingStatusSuccess()");
    }

    @Override
    public void onSetRecordingStatusFailed(int errcode, String message) {
        log("onSetRecordingStatusFailed(), number = " + errcode + ", message = " + message);
    }

    @Override
    public void onSaveRecordingRequestSuccess() {
        log("onSaveRecordingRequestSuccess()");
    }

    @Override
    public void onSaveRecordingRequestFailed(int errcode, String message) {
        log("onSaveRecordingRequestFailed(), number = " + errcode + ", message = " + message);
    }

    /**
     * The recording request callbacks above only log. This update is the one forwarded to the
     * view.
     */
    @Override
    public void onRecordingStatusUpdated(PageTypes.RecordingStatus newStatus) {
        log("onRecordingStatusUpdated(), new status: " + newStatus);
        if (viewListener != null) {
            viewListener.onRecordingStatusUpdated(newStatus);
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
    public void onVideoConftStopBroadcastByHostFailed(int errno, String errstr) {
    }

    @Override
    public void onUpdateVideoConfStatusSuccess() {
    }

    @Override
    public void onUpdateVideoConfStatusFailed(int errno, String errstr) {
    }

    @Override
    public void onSessionTimeout() {
    }

    @Override
    public void onRequestSessionStatusFailed(int errcode, String message) {
    }

    @Override
    public void onRequestSessionStatusSuccess(PageTypes.SessionStatus sessionStatus) {
    }

    @Override
    public void onBoardPageDeleted(Page page) {
        log("boardPageDeleted()");
        if (page.getPageType() == PageTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
            log("boardPageDeleted(), it's DS page");
            if (isPresenter() || isHost()) {
                ProgressDialogs.dismissProgress();
                stopScreenShareComponent();
            }
        }
        super.onBoardPageDeleted(page);
    }

    @Override
    public void onDesktopShareStatusUpdated(Page page, PageTypes.DesktopShareStatus newStatus) {
        log("onDesktopShareStatusUpdated(), new status: " + newStatus);
        if (liveModel == null) {
            return;
        }

        if (newStatus == PageTypes.DesktopShareStatus.DS_STOPPED) {
            stopScreenShareComponent();
        } else if (newStatus == PageTypes.DesktopShareStatus.DS_STARTED) {
            if (!isPresenter()) {
                if (desktopSharePage == null) {
                    log("onDesktopShareStatusUpdated(), assign DS page");
                    desktopSharePage = page;
                }
                joinScreenShareSession();
            } else {
                ProgressDialogs.dismissProgress();
                if (viewListener != null) {
                    viewListener.onDesktopShareStarted(true);
                }
            }
        }
    }

    @Override
    public void onPresenterChanged() {
        log("onPresenterChanged()");
        if (isPresenter()) {
            String msg = getResString(R.string.You_are_the_presenter_now);
            UiUtils.showToast(AppContext.getContext(), msg);
        }

        if (isDesktopShareActive()) {
            stopScreenShareSession();
        }

        if (viewListener != null) {
            viewListener.onPresenterChanged();
        }
        log("onPresenterChanged() end");
    }

    @Override
    public void onSetPresenterSuccess() {
        log("onSetPresenterSuccess()");

        if (hasNoContext()) {
            log("onSetPresenterSuccess(), no context");
            return;
        }

        Participant newPresenter = liveModel.getNewPresenter();

        String msg = newPresenter.getName() + " " + getResString(R.string.Change_to_Presenter);
        UiUtils.showToast(AppContext.getContext(), msg);
        log("onSetPresenterSuccess() end");
    }

    @Override
    public void onAudioMuteByHost() {
        log("onAudioMuteByHost()");
        if (liveModel != null) {
            liveModel.setMyMuted(true);
            if (mediaModel != null) {
                mediaModel.muteAudio();
            }
        }
    }

    @Override
    public void onLiveShareExpired(boolean isExpired) {
        log("onLiveShareExpired(), isExpired = " + isExpired);
        super.onLiveShareExpired(isExpired);
        if (viewListener != null) {
            viewListener.onLiveShareExpired(isExpired);
        }
    }

    @Override
    public void onPageSharingStopped() {
        log("onPageSharingStopped()");
        if (viewListener != null) {
            viewListener.onPageSharingStopped();
        }
        ProgressDialogs.dismissProgress();
    }

    @Override
    public void onStopPageSharingRequestSuccess() {
        log("onStopPageSharingRequestSuccess()");
        ProgressDialogs.dismissProgress();
        if (viewListener != null) {
            viewListener.onPageSharingStopped();
        }
    }

    @Override
    public void onStopPageSharingRequestFailed(int code, String message) {
        log("onStopPageSharingRequestFailed(), code = " + code + ", message = " + message);
        ProgressDialogs.dismissProgress();
        String info = "Fail to stop share";
        UiUtils.showToast(AppContext.getContext(), info);
    }

    @Override
    public void onCallStateOffHook2() {
        log("onCallStateOffHook()");

        beginInterruption();
    }

    @Override
    public void onOutgoingCall2() {
        log("onOutgoingCall()");

        beginInterruption();
    }

    @Override
    public void onCallStateIdle2() {
        log("onCallStateIdle()");

        endInterruption();
    }

    @Override
    public void onCallStateRinging() {
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Acts only when internet audio is active. It records whether the user was muted and marks the
     * interruption so endInterruption knows to rejoin.
     */
    private void beginInterruption() {
        log("beginInterruption()");
        if (mediaModel != null) {
            wasMutedBeforeCall = mediaModel.isMuted();
            audioInterrupted = true;
            leaveAudioSession();
        }
    }

    /**
     * Rejoins without a dialog. The mute restore sets only the model flag and the icon;
     * onACStreamStatusJoined later applies the roster's muted flag to the new media model.
     */
    private void endInterruption() {
        log("endInterruption()");
        if (!audioInterrupted) {
            return;
        }
        audioInterrupted = false;
        joinAudioConference(false, 1);
        if (wasMutedBeforeCall) {
            liveModel.setMyMuted(true);
            setMyAudioStatus(LiveStatus.AudioStatus.kAudioConfStatusMuted);
        }
        wasMutedBeforeCall = false;
        log("endInterruption() end");
    }

    /**
     * Builds the engine connection parameters: a wss URL on port 443 with path /ds, an auth string
     * of "MDS " plus the model's share address and port, and the page key. Example: a page roster
     * id r1 gives "sessionid=r1". Without a page roster, a random long is used.
     */
    private DSTypes.DesktopShareParams buildDesktopShareParams(Page page) {
        DSTypes.DesktopShareParams sParams = new DSTypes.DesktopShareParams();

        Random r = new Random();
        sParams.url = "wss://" + liveModel.getDsHost() + ":" + 443 + "/ds";
        sParams.auth = "MDS " + liveModel.getDsAddress() + ":" + liveModel.getDsPort();
        sParams.pageKey = liveModel.getPageKey(page);

        Participant roster = liveModel.getPageRoster(page);
        sParams.presenter = liveModel.isPresenter();
        if (roster != null) {
            sParams.sessionId = "sessionid=" + roster.getRosterId();
        } else {
            sParams.sessionId = "sessionid=" + String.valueOf(r.nextLong());
        }

        return sParams;
    }


    /**
     * Here are the listeners for Screen Capture Engine
     */
    @Override
    public void onAttendeeFrame(DSTypes.MonitorInfo info, int[] bits) {
        // The bitmap is checked for every frame, so a change in monitor size reallocates it before
        // the frame is forwarded.
        log("OnMointorShared()");

        initSSAttendeeBitmap(info);

        if (monitorListener != null) {
            monitorListener.onAttendeeFrame(info, bits);
        }
    }

    @Override
    public void onAttendeeRemoved(DSTypes.MonitorInfo info) {
        // Only forwarded. The bitmap is kept until capture stops or the share stops.
        log("OnMonitorUnshared()");
        if (monitorListener != null) {
            monitorListener.onAttendeeRemoved(info);
        }
    }

    @Override
    public void onAttendeeBlock(DSTypes.MonitorInfo info, Rect bounds, int[] block) {
        // Blocks allocate only when no holder exists yet. After that, sizing is left to
        // onAttendeeFrame.
        if (monitorBitmap == null) {
            initSSAttendeeBitmap(info);
        }

        if (monitorListener != null) {
            monitorListener.onAttendeeBlock(info, bounds, block);
        }
    }

    @Override
    public void onMouseInfo(DSTypes.MouseInfo info) {
        if (monitorListener != null) {
            monitorListener.onMouseInfo(info);
        }
    }

    @Override
    public void onCaptureStopped() {
        // A presenter stops page sharing in the model. An attendee frees its frame bitmap. Both
        // notify the view that the share stopped.
        log("OnDSEngineStopped()");
        ProgressDialogs.dismissProgress();

        if (liveModel == null) {
            return;
        }

        if (liveModel.isPresenter()) {
            log("OnDSEngineStopped(), it is presenter");
            liveModel.stopPageSharing();
        } else {
            tryReleaseSSAttendeeBitmap();
        }

        if (viewListener != null) {
            viewListener.onDesktopShareStopped();
        }
        log("OnDSEngineStopped() end");
    }


    @Override
    public void onShareStopped() {
        // Attendees free the frame bitmap first. Everyone then goes through stopScreenShareSession
        // unless both the model and the engine are gone.
        final boolean isPresenter = isPresenter();
        log("OnDisconnected(), presenter? " + isPresenter);
        if (!isPresenter) {
            tryReleaseSSAttendeeBitmap();
        }

        if (liveModel == null && screenCaptureEngine == null) {
            Log.w(logTag, "OnDisconnected invalid mLiveModel and mDSModel");
            return;
        }

        ProgressDialogs.dismissProgress();
        stopScreenShareSession();
        log("OnDisconnected() end");
    }

    @Override
    public void onShareStarted() {
        // A presenter starts capturing the stored decorView and marks its share page started. An
        // attendee drops the "Joining" dialog and hands the view the current page.
        log("OnConnected()");

        if (liveModel == null && screenCaptureEngine == null) {
            return;
        }

        boolean isPresenter = isPresenter();
        log("OnConnected(), presenter? " + isPresenter);

        if (isPresenter) {
            Log.d(logTag, "OnConnected, setDesktopShare Status Started");
            screenCaptureEngine.startCapture(decorView);

            int ret = liveModel.setDesktopShareStarted(desktopSharePage);
            log("OnConnected(), ret = " + ret);
        } else {  //for attendee
            ProgressDialogs.dismissProgress();
            if (viewListener != null) {
                viewListener.onDesktopSharePageJoined(liveModel.getCurrentPage());
            }
        }

        log("OnConnected() end");
    }


    /**
     * Two null checks make the first frame always count as a size change. Only width and height
     * are compared, so a monitor that moves without resizing keeps its bitmap.
     */
    private boolean isSameSize(DSTypes.MonitorInfo lastInfo, DSTypes.MonitorInfo info) {
        Log.d(logTag, "isSameSize mon1=" + lastInfo + " mon2=" + info);
        if (lastInfo == null) {
            return false;
        }

        if (info == null) {
            return false;
        }

        if (lastInfo.bounds.width() != info.bounds.width()) {
            return false;
        }

        if (lastInfo.bounds.height() != info.bounds.height()) {
            return false;
        }

        Log.d(logTag, "isSameSize->same size");
        return true;
    }

    /**
     * Keeps one ARGB_8888 bitmap matching the monitor's bounds. A recycled bitmap is cleared
     * without reallocating. The same size reuses the bitmap, and a new size recycles and
     * reallocates. Example: 1920x1080 needs 1920 * 1080 * 4 = 8,294,400 bytes.
     */
    private void initSSAttendeeBitmap(DSTypes.MonitorInfo info) {
        log("initSSAttendeeBitmap(), monitor = " + info);
        if (monitorBitmap == null) {
            monitorBitmap = new MonitorBitmapHolder();
            log("initSSAttendeeBitmap(), mMonBmpData is created");
        }

        boolean sizeChanged = !isSameSize(monitorBitmap.monitorInfo, info);
        log("initSSAttendeeBitmap(), monitor size changed? " + sizeChanged);
        if (monitorBitmap.bitmap != null) {
            // recycled or need to allocate for different size
            if (monitorBitmap.bitmap.isRecycled()) {
                log("initSSAttendeeBitmap(), recycled");
                monitorBitmap.bitmap = null;
                System.gc();
                // Returning here leaves no bitmap until the next call, which then allocates
                // because the bitmap field is null.
                return;
            } else if (!sizeChanged) {
                log("initSSAttendeeBitmap(), reuse old bitmap");
                return;
            } else {
                log("initSSAttendeeBitmap(), recycle old bitmap");
                monitorBitmap.bitmap.recycle();
                System.gc();

                // If the old bitmap did not report recycled, the new one is not allocated and the
                // old one stays.
                if (!monitorBitmap.bitmap.isRecycled()) {
                    return;
                }
            }
        }

        Rect rect = info.bounds;
        // Empty or missing bounds leave the holder without a new bitmap and keep the previous
        // monitor info.
        if (rect == null || rect.width() == 0 || rect.height() == 0) {
            return;
        }

        // A copy is stored so later changes to the engine's object cannot affect the next size
        // comparison.
        monitorBitmap.monitorInfo = new DSTypes.MonitorInfo(info);

        try {
            log("initSSAttendeeBitmap(), create bitmap, size = " + rect);
            monitorBitmap.bitmap =
                    Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            log("initSSAttendeeBitmap(), OutOfMemoryError!!");
            System.gc();
            Log.w(logTag, "Allocate buffer, but out-of-memory");
        }
    }

    /**
     * Returns when there is no holder or no engine. Otherwise it recycles a live bitmap and clears
     * both fields, or just clears the field of a bitmap already recycled.
     */
    private void tryReleaseSSAttendeeBitmap() {
        log("tryReleaseSSAttendeeBitmap()");
        if (monitorBitmap == null || screenCaptureEngine == null) {
            return;
        }

        if (monitorBitmap.bitmap == null) {
            monitorBitmap.monitorInfo = null;
        } else if (monitorBitmap.bitmap.isRecycled()) {
            monitorBitmap.bitmap = null;
        } else {
            monitorBitmap.bitmap.recycle();
            monitorBitmap.bitmap = null;
            monitorBitmap.monitorInfo = null;
            System.gc();
            log("tryReleaseSSAttendeeBitmap() end");
        }
    }

    /**
     * May return null before the first frame or after release. Callers must handle that.
     */
    public Bitmap getMonitorBitmap() {
        if (monitorBitmap == null) {
            return null;
        } else {
            return monitorBitmap.bitmap;
        }
    }

    @Override
    public void onDesktopShareConfUpdated(String confId, String address, String key,
            String token, long port) {
        log(String.format("onDesktopShareConfUpdated, confId = %s, address = %s, port = %d, token = %s",
                confId, address, port, "***"));
    }

    @Override
    public void onDesktopShareConfEnded() {
        log("onDesktopShareConfEnded()");
    }

    @Override
    public void onACStreamActivedSpeakers(long[] ssrcs) {
        Log.d(logTag, "ssrcs = " + Arrays.toString(ssrcs));
        if (ssrcs == null || ssrcs.length == 0) {
            return;
        }

        int rostersLen = ssrcs.length;
        StringBuffer names = new StringBuffer();

        List<String> rosterNames = new ArrayList<>(2);
        boolean more = false;
        for (int i = 0; i < ssrcs.length; i++) {
            Participant roster = findRosterBySsrc(ssrcs[i]);
            if (roster == null) {
                continue;
            }
            if (roster.isMyself()) {
                Log.d(logTag, "got ssrc for myself: " + ssrcs[i]);
            } else {
                // A third named speaker is never looked up further. Finding one sets the ellipsis
                // flag and stops the loop.
                if (rosterNames.size() == 2) {
                    more = true;
                    break;
                }
                rosterNames.add(roster.getName());
            }
        }

        if (rosterNames.size() == 0) {
            return;
        }

        String name_list;
        String sep = "";
        for (String name : rosterNames) {
            names.append(sep).append(name);
            sep = ", ";
        }
        if (more)
            names.append("...");
        if (rosterNames.size() == 1) {
            name_list = names.toString() + AppContext.getString(R.string._is_speaking);
        } else {
            name_list = names.toString() + AppContext.getString(R.string._are_speaking);
        }
        Log.d(logTag, "message = " + name_list);

        if (!StringUtils.isEmpty(name_list)) {
            UiUtils.showToast(AppContext.getContext(), name_list);
        }
    }

    /**
     * Wraps the code in a StatusEvent for LiveMeetEvents subscribers. This class posts 1793, 1794
     * and 1795.
     */
    private void postLiveMeetEvent(int code) {
        LiveMeetEvents.StatusEvent event = new LiveMeetEvents.StatusEvent(code);
        LiveMeetEvents.post(event);
    }

    @Override
    public void onACStreamStatusJoined(int error) {
        audioJoined = true;

        postLiveMeetEvent(1794);

        topActivity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        if (!audioManager.isWiredHeadsetOn()) {
            DeviceUtils.setSpeakerOn(true);
            postLiveMeetEvent(1793);
        }

        log(String.format("onACStreamStatusJoined(), code = %d", error));
        ProgressDialogs.dismissProgress();
        AudioManagerHelper.getInstance().start();
        if (liveModel == null) {
            return;
        }

        // With the Java audio API the start goes through setEcMode(1). Otherwise onNoise posts
        // 1793 and requests mode 4.
        if (MXAudioDeviceUtil.shouldUseJavaAPI()) {
            setEcMode(1);
        } else {
            onNoise();
        }

        if (headsetMonitor != null) {
            headsetMonitor.start();
            // The headset monitor is started only now, so device changes before audio joins go
            // unnoticed.
            headsetMonitor.setListener(this);
        }

        Participant myself = liveModel.getMyRoster();
        if (myself != null) {
            boolean isMuted = myself.isMuted();
            log("onACStreamStatusJoined(), isMuted = " + isMuted);
            if (isMuted) {
                mediaModel.muteAudio();
            } else {
                mediaModel.unmuteAudio();
            }

            long ssrc = mediaModel.getSSRC();
            log("onACStreamStatusJoined(), ssrc = " + ssrc);
            // The model gets this device's ssrc, which is what findRosterBySsrc matches against
            // when speaker and network reports arrive.
            liveModel.updateAudioSsrc(ssrc, mediaModel.isMuted());
            updateVoipIconByRosterStatus();

            if (sessionParams.autoStartDesktopShare) {
                tryAutoStartDesktopShare();
            }
        } else {
            log("onACStreamStatusJoined(), roster is null");
        }
    }

    @Override
    public void onACStreamStatusJoining(int connectionType) {
        log(String.format("onACStreamStatusJoining(), connection type = %d", connectionType));
        ProgressDialogs.dismissProgress();
        if (topActivity != null) {
            String text = getResString(R.string.Reconnecting_Audio);
            ProgressDialogs.showProgress(topActivity, text, false);
        } else {
            UiUtils.showToastById(AppContext.getContext(), R.string.Reconnecting_Audio);
        }
        log("onACStreamStatusJoining(), reconnecting...");
        if (liveModel != null) {
            liveModel.leaveAudio();
        }
    }

    @Override
    public void onACStreamStatusLeft(int error) {
        log(String.format("onACStreamStatusLeft, code = %d", error));
        ProgressDialogs.dismissProgress();

        if (liveModel == null) {
            return;
        }

        if (liveModel.hasAudioConf()) {
            log("onACStreamStatusLeft(), set audio status to left");
            liveModel.leaveAudio();
        }

        log("onACStreamStatusLeft() end");
    }

    @Override
    public void onACStreamStatusError(int error) {
        log(String.format("onACStreamStatusError, code = %d", error));
        ProgressDialogs.dismissProgress();

        if (liveModel == null) {
            return;
        }

        leaveAudioSession();

        if (error == 13) {
            onSessionProxyAuthFailed();
            return;
        } else if (topActivity != null) {
            String message = getResString(R.string.Audio_connection_failed_Please_try_again);
            MXAlertDialog.showSimpleMessage(AppContext.getContext(), message, null);
        } else {
            UiUtils.showToastById(AppContext.getContext(), R.string.Audio_connection_failed_Please_try_again);
        }
        log("onACStreamStatusError() end");
    }

    /**
     * Counts consecutive connection type 1 reports with at least 50% loss. Example: 60, 55, 70
     * triggers on the third report. 60, 10, 60 resets at the 10.
     */
    int poorNetworkCount = 0;

    @Override
    public void onACNetworkIndication(int connectionType, int latency, int lossRate) {

        // Reports for any other connection type only dismiss the progress dialog and never count.
        if (connectionType != 1) {
            ProgressDialogs.dismissProgress();
            return;
        }

        if (lossRate >= 50) {
            LiveMeetManager.log(String.format("onACNetworkIndication, connection type = %d, latency = %d, loss rate = %d", connectionType, latency, lossRate));
            poorNetworkCount++;
        } else {
            poorNetworkCount = 0;
        }
        // The third bad report in a row resets the counter, tears audio down and rejoins with a
        // dialog and connection type 2. The teardown is needed because joinAudioConference refuses
        // to run while a media model exists.
        if (poorNetworkCount >= 3) {
            poorNetworkCount = 0;
            ProgressDialogs.dismissProgress();
            leaveAudioSession();
            LiveMeetManager.log(String.format("onACNetworkIndication, switch to TCP connection"));
            joinAudioConference(true, 2);
        }
    }

    @Override
    public void onACDeviceVolumeLevel(long l, long l2) {
        log("onACDeviceVolumeLevel(), l1 = " + l + ", l2 = " + l2);
    }

    @Override
    public void onACRostersNetwork(MXRosterNetwork[] stream) {
        if (stream == null) {
            return;
        }

        int audioUpdated = 0;
        List<Participant> rosters = new ArrayList<>();
        for (int i = 0; i < stream.length; i++) {
            MXRosterNetwork network = stream[i];
            if (network == null) {
                continue;
            }

            Participant.SignalQuality quality = Participant.SignalQuality.Good;
            switch (network.quality) {
                case AudioQualityMedium:
                    quality = Participant.SignalQuality.Medium;
                    break;
                case AudioQualityWeak:
                    quality = Participant.SignalQuality.Weak;
                    break;
                case AudioQualityBad:
                    quality = Participant.SignalQuality.Bad;
                    break;
                default:
                    break;
            }

            Participant roster = findRosterBySsrc(network.ssrc);
            if (roster == null) {
                continue;
            }

            // A roster already collected is skipped, so a second entry for the same ssrc cannot
            // override the first change.
            if (rosters.indexOf(roster) == -1) {
                if (roster.getSignalQuality() != quality) {
                    roster.setSignalQuality(quality);
                    if (roster.isMyself()) {
                        audioUpdated = 1;
                    }

                    rosters.add(roster);
                }
            }
        }

        for (Participant roster : rosters) {
            LiveMeetEvents.RosterNetworkEvent event = new LiveMeetEvents.RosterNetworkEvent(1026);
            event.participant = roster;
            LiveMeetEvents.post(event);
        }
    }

    @Override
    public void onSessionProxyAuthFailed() {
        // Proxy authentication failures from the share or audio paths are handed to ProxyService
        // with the current top activity.
        log("OnProxyFailed()");
        ProxyService.onProxyFailed(topActivity);
    }

    /**
     * Sends the invitations without a message. True only when the model returns 10001; false
     * without a model.
     */
    public boolean reinviteAttendees(List<String> emails, List<String> ids) {
        log("reinviteAttendee()");
        if (liveModel == null) {
            return false;
        }
        int ret = liveModel.inviteAttendees(emails, ids, null);
        log("reinviteAttendee(), ret = " + ret);
        return ret == 10001;
    }

    /**
     * Returns null for a null member, without a model, or when the model has no roster for that
     * member.
     */
    public String getRosterName(Member member) {
        if (member != null && liveModel != null) {
            Participant roster = liveModel.getRoster(member);
            if (roster == null) {
                return null;
            }
            return roster.getName();
        }
        return null;
    }

    ///////////////// MXAudio Begin //////////////////
    @Override
    public void onNoise() {
        // Posts 1793 and asks for mode 4, which getEcModeName labels kEcAECM. setEcMode ignores
        // the request with the Java audio API.
        Log.w(logTag, "onNoise");
        log("onNoise");
        postLiveMeetEvent(1793);
        setEcMode(4);
    }

    @Override
    public void onQuiet() {
        // Turns the speaker off, posts 1793 and asks for mode -1, which getEcModeName labels
        // disable.
        Log.w(logTag, "onQuiet");
        log("onQuiet");
        DeviceUtils.setSpeakerOn(false);
        postLiveMeetEvent(1793);
        setEcMode(-1);
    }

    private void setEcMode(int mode) {
        // Applies only with a media model and the native audio API. A return of -1 is logged as a
        // failure and otherwise ignored.
        if (mediaModel != null && !MXAudioDeviceUtil.shouldUseJavaAPI()) {
            int ret = mediaModel.setEcStatus(mode);
            String text = getEcModeName(mode);
            Log.w(logTag, "Set EC mode to " + text);
            log("Set EC mode to " + text);
            if (ret == -1) {
                Log.e(logTag, "Can't set mode to " + text);
                log("Can't set mode to " + text);
            }
        }
    }

    /**
     * Labels only for the log lines. Any value outside -1 to 4 is shown as Unknown.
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

    private boolean isTelephonyJoinStateChanged(Participant roster) {
        // True when the roster's update list includes a telephony join state change.
        // onUserRosterUpdated uses it to choose between a status update and a mute toast.
        List<PageTypes.UpdatedType> types = roster.getUpdatedTypes();
        return types.contains(PageTypes.UpdatedType.UpdatedTypeTelephonyJoinStateChanged);
    }

    private boolean isTelephonyJoinChanged(Participant roster) {
        if (isTelephonyJoinStateChanged(roster)) {
            return true;
        }
        return false;
    }
    ///////////////// MXAudio End //////////////////
}
