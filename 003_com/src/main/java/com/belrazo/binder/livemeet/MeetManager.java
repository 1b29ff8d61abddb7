/*
 * Keeps the single meet session for the app and moves its UI between the full-screen meet activity
 * and a floating indicator. init creates the one instance. Its activity tracker follows the top
 * activity and the app's background state to pause or resume screen capture and video, and to show
 * or hide the float view. The static start and join methods refuse while a session is active.
 * Otherwise initializeMeet2 registers on the event bus and creates a presenter before the request
 * is sent. Results arrive as bus events that call the stored listeners or open the meet activity,
 * and end events release the session through uninitializeMeet2.
 */
package com.belrazo.binder.livemeet;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.LiveMeetUtil;
import com.belrazo.binder.MeetSettings;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardInfo;
import com.belrazo.binder.board.BoardItem2;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.ConferenceInfo;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.MeetModelBase;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.landingpage.SplashActivity;
import com.belrazo.binder.notification.NotificationHelper;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.board.BoardProto;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the meet module; it manages the meet session and its floating view (attendee and presenter).
 */
public class MeetManager {

    /**
     * onMeetJoined is called from the joined event with the session key and live board.
     * onMeetJoinFailed is called when there is no manager or the presenter rejects the request.
     */
    public interface MeetJoinListener {
        void onMeetJoined(String meetKey, BoardBase session);

        void onMeetJoinFailed();
    }

    /**
     * onMeetStartFailed gets the code and message carried by the failure event, just before the
     * session is torn down.
     */
    public interface MeetStartListener {
        void onMeetStarted(String meetKey, BoardBase session);

        void onMeetStartFailed(int errorCode, String errorMessage);
    }

    /**
     * Set by endMeet2, then taken and called once by uninitializeMeet2 after the presenter is
     * released.
     */
    public interface MeetEndListener {
        void onMeetEnded();
    }

    /**
     * Called at the end of uninitializeMeet2, after the float view has been hidden.
     */
    public interface PanelListener {
        void onPanelRequested();
    }

    /////////////////////////////////////////////////////////
    protected static MeetManager instance;
    /**
     * The activity class treated as the meet screen. The tracker compares it by exact class, while
     * isMeetActivity uses instanceof.
     */
    private static Class<? extends Activity> meetActivityClass = LiveMeetActivity.class;
    /**
     * True while the meet is minimised to the floating indicator. It decides whether capture
     * resumes on activity changes and whether the float view comes back when the app returns to
     * the foreground.
     */
    protected boolean showingAsFloat = false;

    /**
     * Panel id saved by switchToFloatingView2. It is passed back to the meet activity when
     * returning to full screen and reused when the tracker recreates the float view.
     */
    protected int panelId;

    /**
     * Passed to the indicator's setWidened each time the float view is created.
     */
    protected boolean firstTime;
    /**
     * Created lazily by switchToFloatingView2 and set to null by hideFloatView2, so null means no
     * float view exists. getOrientation and showShareStatusToast rely on this.
     */
    protected MXMeetIndicatorFloatView indicatorView;

    /**
     * Null before the first start or join and again after uninitializeMeet2. The static helpers
     * check it and answer false or null when there is no session.
     */
    protected LiveMeetPresenter meetSession;
    protected MeetJoinListener joinListener;
    protected MeetStartListener startListener;
    protected MeetEndListener endListener;
    protected PanelListener panelListener;

    /**
     * Follows the app's activities and background state and serves as the presenter's view
     * callback. The overrides in the constructor drive capture and the float view from these
     * events.
     */
    protected MeetModelBase activityTracker;

    protected MeetManager(Application app) {
        activityTracker = new MeetModelBase(app) {
            // With a session and a top activity: while floating outside the meet activity, capture
            // resumes on the new activity. Otherwise capture pauses and the presenter is given the
            // new activity. The float view is then hidden on a meet or splash screen, or created
            // elsewhere, and a meet that has ended shows its alert.
            @Override
            protected void onCurrentActivityChanged(Activity topActivity) {
                Logger.debug("MXUIMeetModel",
                        "onActivityChanged(), topActivity = " + topActivity + " mIsShowAsFloatView=" + showingAsFloat);
                logMeet("onActivityChanged(), topActivity = " + topActivity);
                if (null != meetSession) {
                    if (null != topActivity) {
                        // Compares exact classes, so a subclass of the meet activity counts as
                        // another screen here, although isMeetActivity below accepts it.
                        if ((topActivity.getClass() != meetActivityClass) && showingAsFloat) {
                            // resume the screen sharing
                            meetSession.resumeScreenCapture2(topActivity);
                        } else {
                            // pause the sharing
                            meetSession.pauseScreenCapture2();
                            // pass activity to model
                            meetSession.onTopActivityChanged2(topActivity);
                        }

                        // The float view is only changed in the foreground; onAppBackgroundChanged
                        // handles the move back from the background.
                        if (showingAsFloat && !isAppBackground) {
                            if (isMeetActivity(topActivity)) {
                                hideFloatView2();
                            } else {
                                logMeet("onActivityChanged(), switch to floating");
                                // A float view is only created when none exists, and it uses the
                                // panel id saved earlier.
                                if (indicatorView == null) {
                                    switchToFloatingView2(panelId, false);
                                }
                            }
                        }

                        // Checked on every activity change, so the end alert appears on whichever
                        // screen is on top once the meet has ended, and the float view is removed
                        // first.
                        if (meetSession.isMeetEndedFlag()) {
                            logMeet("onActivityChanged(), meet is ended. topActivity=" + topActivity);
                            hideFloatView2();
                            meetSession.showMeetEndAlert();
                        }
                    } else {
                        // A null top activity is still passed to the presenter, but capture and
                        // the float view are left as they are.
                        logMeet("onActivityChanged(), top activity is null");
                        meetSession.onTopActivityChanged2(topActivity);
                    }
                }
            }

            // Called when the user asks for the meet panel; it goes back to the full-screen meet.
            @Override
            public void initView() {
                logMeet("onRequestToMeetPanel()");
                // should switch to meet panel when user request
                switchToFullScreenView2();
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Logger.debug("MXUIMeetModel", "onActivityDestroyed(), activity = " + activity);
                // Only the current activity's reconnecting dialog is hidden, and not when the
                // activity being destroyed is the alert dialog itself.
                if (activity == currentActivity && activity.getClass() != MXAlertDialog.class
                        && (null != meetSession)) {
                    meetSession.hideReconnectingDialog();
                }
                logMeet("onActivityDestroyed(), activity = " + activity);

                // The dialog check runs before the base handler, so it compares against
                // currentActivity as it was before this destruction.
                super.onActivityDestroyed(activity);
            }

            @Override
            protected void onAppBackgroundChanged(boolean isBackground) {
                Logger.debug("MXUIMeetModel", "onAppStateChanged(), isBackground = " + isBackground);
                logMeet("onAppStateChanged(), is in background? " + isBackground);
                // With an active session, going to the background hides the float view and pauses
                // the local video. Coming back recreates the float view unless a meet or splash
                // screen is on top, and resumes the video. The video is handled whether or not the
                // meet is floating.
                if (hasActiveSession()) {
                    if (showingAsFloat) {
                        if (isBackground) {
                            hideFloatView2();
                        } else {
                            if (!isMeetActivity(currentActivity)) {
                                switchToFloatingView2(panelId, false);
                            }
                        }
                    }
                    if (isBackground) {
                        if (getMeetSession() != null) {
                            getMeetSession().pauseMyVideo();
                        }
                    } else {
                        if (getMeetSession() != null) {
                            getMeetSession().resumeMyVideo();
                        }
                    }

                }
            }

            // The remaining callbacks belong to the tracker's base type and do nothing here.
            @Override
            public void onRecordingUploadComplete(Object fileId) {
            }

            @Override
            public void onRecordingUploadProgress(final long bytesWritten, final long totalSize,
                    final Object fileId) {
            }

            @Override
            public void onRecordingUploadFailed(Object fileId) {
            }

            @Override
            public void onBoardRequestUploadAccessTokenSuccess(String accessToken) {
            }

            @Override
            public void onBoardRequestUploadAccessTokenFailed(int errorCode, String errorMsg) {
            }

            @Override
            public void onBoardEmailPublicViewUrlSuccess() {

            }

            @Override
            public void onBoardEmailPublicViewUrlFailed(int errorCode, String errorMessage) {

            }

            @Override
            public void onBoardTagCreateRequestSuccess() {

            }

            @Override
            public void onBoardTagCreateRequestFailed(int errorCode, String errorMessage) {

            }

            @Override
            public void boardTagCreated(BoardInfo binderBoardInfo) {

            }

            @Override
            public void boardTagUpdated(BoardInfo binderBoardInfo) {

            }

            @Override
            public void boardTagDeleted(BoardInfo binderBoardInfo) {

            }

            @Override
            public void onBoardRequestRecordingPublicViewUrlSuccess(String url) {

            }

            @Override
            public void onBoardRequestRecordingPublicViewUrlFailed(int errorCode, String errorMessage) {

            }

            @Override
            public void boardTodoOrderUpdate() {
            }
        };
    }

    /**
     * Creates the instance only once; later calls keep the first one and ignore their argument. A
     * null app throws before anything is created.
     */
    public static void init(final Application app) throws Exception {
        if (app == null) {
            throw new Exception("Invalid Parameter: app");
        }
        if (instance == null) {
            instance = new MeetManager(app);
        }
    }

    /**
     * Logs through the session, so messages before a session exists or after it is released are
     * dropped.
     */
    public static void logMeet(String log) {
        if (instance != null && instance.meetSession != null) {
            instance.meetSession.logMessage(log);
        }
    }

    public static MeetManager getInstance() {
        return instance;
    }

    public static LiveMeetPresenter getMeetSession() {
        if (instance == null) {
            return null;
        }
        return instance.meetSession;
    }

    /**
     * The link an SMS invite to the meet carries: the meet id of the session, as the meet screens
     * send it. Null without a session.
     */
    public String getInviteLink() {
        return meetSession == null ? null : meetSession.getMeetId();
    }

    /**
     * Returns false for an empty token or when there is no session. Otherwise it compares the
     * session key with the token, using null-tolerant equality.
     */
    public static boolean isCurrentMeet(String sessionToken) {
        if (TextUtils.isEmpty(sessionToken)) {
            return false;
        }
        if (instance == null || instance.meetSession == null) {
            return false;
        }
        return TextUtils.equals(instance.meetSession.getSessionKey(), sessionToken);
    }

    public static boolean isHost() {
        if (instance != null && instance.meetSession != null) {
            return instance.meetSession.isHost();
        }
        return false;
    }

    public static boolean isPresenter() {
        if (instance != null && instance.meetSession != null) {
            return instance.meetSession.isPresenter();
        }
        return false;
    }

    public static BoardItem2 getLocalAttendee() {
        if (instance != null && instance.meetSession != null) {
            return instance.meetSession.getMyRoster2();
        }
        return null;
    }

    /**
     * Uses the roster's full name as an email when it is not empty, otherwise its owner name as a
     * user id. So at most one of the two lists is created, each with one entry. If both values are
     * empty, both null lists are still sent.
     */
    public static void reinviteAttendee2(BoardItem2 roster2) {
        if (roster2 == null) {
            return;
        }
        List<String> emails = null;
        List<String> userIds = null;
        String email = roster2.getFullName();
        logMeet("reinviteAttendee(), email = " + email);
        if (TextUtils.isEmpty(email)) {
            String userId = roster2.getOwnerName();
            if (!TextUtils.isEmpty(userId)) {
                if (userIds == null) {
                    userIds = new ArrayList<>();
                }
                userIds.add(userId);
            }
        } else {
            if (emails == null) {
                emails = new ArrayList<>();
            }
            emails.add(email);
        }
        LiveMeetPresenter model = getMeetSession();
        if (model != null) {
            model.reinviteAttendee(emails, userIds);
        }
    }

    public static Activity getTopActivity() {
        if (instance != null && instance.activityTracker != null) {
            return instance.activityTracker.getCurrentActivity();
        }
        return null;
    }

    /**
     * Refuses, with the in-progress alert, while a session is active. Otherwise it starts with
     * audio, video and recording on and the meet unlocked.
     */
    public static boolean startCall2(final String topic, List<String> emails, List<String> userIds, List<String> phoneNumbers,
            final MeetStartListener listener) {
        if (checkMeetInProgress(true)) {
            return false;
        }
        logMeet("startCall(), topic = " + topic);
        return instance.startMeet2(topic, emails, userIds, phoneNumbers, listener);
    }

    /**
     * Same checks as startCall2, but recording and lock come from the caller.
     */
    public static boolean startCallWithOptions(final String topic, List<String> emails, List<String> userIds, List<String> phoneNumbers, boolean enableRecording, boolean enableLock,
                                               final MeetStartListener listener) {
        if (checkMeetInProgress(true)) {
            return false;
        }
        logMeet("startCall(), topic = " + topic);
        return instance.startMeetWithOptions(topic, emails, userIds, phoneNumbers, enableRecording, enableLock, listener);
    }

    /**
     * Only an active scheduled call proceeds. If its session has already begun, this joins it
     * instead, and with a listener a successful join is reported as onMeetStarted with the new
     * live board. Join failures are only logged. Otherwise a new session starts on the call's
     * board.
     */
    public static boolean startScheduledCall2(final BoardItem3 call, final MeetStartListener listener) {
        if (checkMeetInProgress(true)) {
            return false;
        }
        if (call == null) {
            return false;
        }
        if (!call.isSessionActive()) {
            return false;
        }

        // the scheduled call is already started
        logMeet("startScheduledCall(), started? " + call.isCurrentSessionStarted());
        if (call.isCurrentSessionStarted()) {
            if (listener == null) {
                return joinScheduledCall2(call, null);
            } else {
                return joinScheduledCall2(call, new MeetJoinListener() {
                    @Override
                    public void onMeetJoined(String meetId, BoardBase session) {
                        logMeet("onMeetJoined(), meetId = " + meetId);
                        if (listener != null) {
                            // The presenter exists at this point because the join request created
                            // it in initializeMeet2.
                            listener.onMeetStarted(meetId, instance.meetSession.getLiveSession());
                        }
                    }

                    @Override
                    public void onMeetJoinFailed() {
                        logMeet("onMeetJoinFailed()");
                    }
                });
            }
        }
        if (!checkMeetInProgress(true) && (instance != null)) {
            return getInstance().startScheduleMeet2(call, listener);
        }
        return false;
    }

    /**
     * Refuses while a session is active, for a null or inactive call, or when the call has no
     * session token. Otherwise it joins by that token.
     */
    public static boolean joinCall2(BoardItem3 call, MeetJoinListener listener) {
        if (checkMeetInProgress(true)) {
            return false;
        }
        if (call == null) {
            return false;
        }
        if (!call.isSessionActive()) {
            return false;
        }
        // When the call's token equals the current session key, the existing meet is brought back
        // to full screen instead of being joined again.
        if (call.isCurrentSessionStarted() && (instance != null) && (instance.meetSession != null)
                && instance.meetSession.getSessionKey().equals(call.getSessionToken())) {
            // switch to fullscreen
            logMeet("joinCall(), switch to fullscreen");
            instance.switchToFullScreenView2();
            return true;
        }
        if (TextUtils.isEmpty(call.getSessionToken())) {
            return false;
        }
        return MeetManager.joinCallById(call.getSessionToken(), listener);
    }

    /**
     * Needs an instance and no active session, then calls joinCall2, which repeats the session
     * check.
     */
    public static boolean joinScheduledCall2(BoardItem3 call, MeetJoinListener listener) {
        if (instance == null) {
            return false;
        }
        logMeet("joinScheduledCall(), meet started? " + isMeetInProgress());
        if (checkMeetInProgress(true)) {
            return false;
        }
        return joinCall2(call, listener);
    }

    /**
     * Returns true when there is no manager, or when a session exists and endMeet2 has asked it to
     * end. It returns false only when a manager exists without a session. In the ending case the
     * listener is called once the session has been released.
     */
    public static boolean isMeetBusy(MeetEndListener listener) {
        if (instance == null) {
            return true;
        }
        if (instance.endMeet2(listener)) {
            return true;
        }
        return false;
    }

    /**
     * Joins with audio and video off, the invite token as the URL and the meet id set. Recording
     * follows LiveMeetUtil.canRecordMeeting, while joinMeet2 always turns it on. Without an
     * instance the listener is told at once that the join failed.
     */
    public static boolean joinMeetInvite(String token, String meetId,
            MeetJoinListener listener) {
        if (instance == null) {
            if (listener != null) {
                listener.onMeetJoinFailed();
            }
            return false;
        }
        if (MeetManager.checkMeetInProgress(true)) {
            return false;
        }
        ConferenceInfo request = new ConferenceInfo();
        request.videoEnabled = false;
        request.url = token;
        request.audioEnabled = false;
        request.recording = LiveMeetUtil.canRecordMeeting();
        request.id = meetId;
        return instance.joinMeetWithRequest(request, listener);
    }

    /**
     * Returns false with the alert while a session is active; otherwise joinMeet2 checks
     * connectivity and sends the request.
     */
    public static boolean joinCallById(String token, MeetJoinListener listener) {
        if (checkMeetInProgress(true)) {
            return false;
        }
        logMeet("joinCall(), meetId = " + token);
        return instance.joinMeet2(token, listener);
    }

    /**
     * Returns false when there is no instance. The alert appears only when a session is active and
     * showAlert is set, so isMeetInProgress can ask without showing anything.
     */
    public static boolean checkMeetInProgress(boolean showAlert) {
        if (instance == null) {
            return false;
        }
        boolean meetStarted = instance.hasActiveSession();
        if (meetStarted && showAlert) {
            MXAlertDialog.showSimpleMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Meet_In_Progress), null);
        }
        return meetStarted;
    }

    /**
     * Uses instanceof, so the splash screen and subclasses of the meet activity also count. A null
     * activity gives false.
     */
    public static boolean isMeetActivity(Activity activity) {
        return SplashActivity.class.isInstance(activity) || meetActivityClass.isInstance(activity);
    }

    public static boolean isMeetInProgress() {
        return checkMeetInProgress(false);
    }

    /**
     * A session counts as active only once it exists and no longer reports isNotInit, so a
     * presenter that was created but not initialised does not block new meets.
     */
    private boolean hasActiveSession() {
        if (meetSession == null) {
            return false;
        }
        return !meetSession.isNotInit();
    }

    protected void registerEventBus() {
        MeetEventBus.register(this);
    }

    protected void unregisterEventBus() {
        MeetEventBus.unregister(this);
    }

    /**
     * Must run before any start or join. It registers for bus events and replaces meetSession with
     * a new presenter bound to the current top activity.
     */
    protected void initializeMeet2() {
        logMeet("initializeMeet()");
        this.registerEventBus();
        createMeetSession(activityTracker.getCurrentActivity());
    }

    /**
     * Unregisters from the bus first so no more events arrive, then detaches and releases the
     * presenter. The end listener is taken and cleared before it is called, so a listener set
     * during that callback is kept. The float view is hidden and the panel listener is told last.
     */
    protected void uninitializeMeet2() {
        logMeet("uninitializeMeet()");
        unregisterEventBus();
        showingAsFloat = false;
        meetSession.setShareListener(null);
        meetSession.setViewCallback(null);
        meetSession.release();
        meetSession = null;
        MeetEndListener listener = endListener;
        endListener = null;
        if (listener != null) {
            listener.onMeetEnded();
        }
        hideFloatView2();
        if (panelListener != null) {
            panelListener.onPanelRequested();
        }
    }

    /**
     * The tracker becomes the presenter's view callback, so the presenter reports to the same
     * object that follows the activities.
     */
    protected void createMeetSession(Activity activity) {
        logMeet("createMeetModel(), topActivity = " + activity);
        meetSession = new LiveMeetPresenter(activity);
        meetSession.setViewCallback(activityTracker);
    }

    /**
     * When offline, an alert is shown and nothing is initialised. Otherwise the listener is stored
     * for the later start or failure event, the invitees are set, and startLiveSession's result is
     * returned.
     */
    protected boolean startMeet2(String topic, List<String> emails, List<String> userIds, List<String> phoneNumbers,
            final MeetStartListener listener) {
        if (!ApplicationDelegate.isOnline()) {
            logMeet("startMeet(), it is offline");
            MXAlertDialog.showSimpleMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Network_connectivity_is_required_to_complete_the_task), null);
            return false;
        }
        logMeet("startMeet(), topic = " + topic);
        initializeMeet2();
        startListener = listener;
        meetSession.setRosters(null, emails, userIds, phoneNumbers);
        ConferenceInfo info = new ConferenceInfo();
        info.title = topic;
        info.audioEnabled = true;
        info.videoEnabled = true;
        info.recording = true;
        info.locked = false;
        return meetSession.startLiveSession(info);
    }

    /**
     * Same flow as startMeet2; only recording and lock come from the arguments.
     */
    protected boolean startMeetWithOptions(String topic, List<String> emails, List<String> userIds, List<String> phoneNumbers, boolean enableRecording, boolean enableLock,
                                           final MeetStartListener listener) {
        if (!ApplicationDelegate.isOnline()) {
            logMeet("startMeet(), it is offline");
            MXAlertDialog.showSimpleMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Network_connectivity_is_required_to_complete_the_task), null);
            return false;
        }
        logMeet("startMeet(), topic = " + topic);
        initializeMeet2();
        startListener = listener;
        meetSession.setRosters(null, emails, userIds, phoneNumbers);
        ConferenceInfo info = new ConferenceInfo();
        info.title = topic;
        info.audioEnabled = true;
        info.videoEnabled = true;
        info.recording = enableRecording;
        info.locked = enableLock;
        return meetSession.startLiveSession(info);
    }

    /**
     * Skips the online check and invitees. It marks the conference as started and ties it to the
     * call's board through a board message that carries only the call's board key.
     */
    protected boolean startScheduleMeet2(BoardItem3 call, final MeetStartListener listener) {
        logMeet("startScheduleMeet()");
        initializeMeet2();
        startListener = listener;
        ConferenceInfo info = new ConferenceInfo();
        info.title = call.getBoardName();
        info.audioEnabled = true;
        info.videoEnabled = true;
        info.recording = true;
        info.locked = false;
        info.started = true;
        info.board = BoardProto.Board.newBuilder().setId(call.getBoardKey()).build();
        return meetSession.startLiveSession(info);
    }

    /**
     * Returns false when there is no session. Otherwise it stores the listener and asks the
     * presenter to end from the root view of the top activity's window. The listener runs later,
     * when the ended event reaches uninitializeMeet2.
     */
    protected boolean endMeet2(MeetEndListener listener) {
        if (meetSession == null) {
            return false;
        }
        logMeet("endMeet()");
        endListener = listener;
        meetSession.onViewChangedEnd(activityTracker.getCurrentActivity().getWindow().getDecorView());

        return true;
    }

    /**
     * When offline, an alert is shown and false is returned. Otherwise it joins by token with
     * audio and video off and recording on.
     */
    private boolean joinMeet2(String token, final MeetJoinListener listener) {
        if (!ApplicationDelegate.isOnline()) {
            logMeet("joinMeet(), it is offline");
            MXAlertDialog.showSimpleMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Network_connectivity_is_required_to_complete_the_task), null);
            return false;
        }
        ConferenceInfo request = new ConferenceInfo();
        request.videoEnabled = false;
        request.url = token;
        request.audioEnabled = false;
        request.recording = true;
        return joinMeetWithRequest(request, listener);
    }

    /**
     * The listener is stored before initializeMeet2 so the joined event can reach it. An
     * IllegalArgumentException from the presenter is reported as a join failure. Both paths return
     * false; success only reaches the caller through onMeetJoined2.
     */
    private boolean joinMeetWithRequest(ConferenceInfo request, final MeetJoinListener listener) {
        joinListener = listener;
        initializeMeet2();
        try {
            meetSession.joinLiveSession(request);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onMeetJoinFailed();
            }
        }

        return false;
    }

    /**
     * Stops the meet service before the session is released.
     */
    protected void onSessionEnded2() {
        logMeet("onSessionEnded()");
        ApplicationDelegate.endMeetService();
        uninitializeMeet2();
    }

    protected void onAutoStartDesktopShare2() {
        logMeet("onAutoStartDesktopShare()");
    }

    /**
     * Without a join listener, the meet activity opens from the top activity.
     */
    private void onMeetJoined2() {
        logMeet("onMeetJoined()");
        if (joinListener != null) {
            joinListener.onMeetJoined(meetSession.getSessionKey(), meetSession.getLiveSession());
        } else {
            LiveMeetActivity.joinLiveMeet2(activityTracker.getCurrentActivity());
        }
    }

    /**
     * Tags the new board from the default meet flags before any UI opens, adding a "1" tag for
     * each disabled feature. If either invite flag is off, the attendee invite tag is added, and
     * with both off it is added twice.
     */
    private void onMeetStarted2() {
        logMeet("onMeetStarted()");
        if (meetSession == null)
            return;
        BoardBase board = meetSession.getLiveSession();
        // data related
        MeetSettings.MeetFlags settings = MeetSettings.getInstance().getDefaultFlags();
        if (board != null) {
            if (!settings.shareFile) {
                board.addTag("MEET_WITHOUT_SHARE_FILE", "1");
            }
            if (!settings.sharing) {
                board.addTag("MEET_WITHOUT_SHARING", "1");
            }
            if (!settings.attendeeAnnotate) {
                board.addTag("MEET_ATTENDEE_WITHOUT_ANNOTATE", "1");
            }
            if (!settings.invite) {
                board.addTag("MEET_WITHOUT_INVITE", "1");
                board.addTag("MEET_ATTENDEE_WITHOUT_INVITE", "1");
            }
            if (!settings.video) {
                board.addTag("MEET_WITHOUT_VIDEO", "1");
            }
            if (!settings.audio) {
                board.addTag("MEET_WITHOUT_AUDIO", "1");
            }
            if (!settings.attendeeInvite) {
                board.addTag("MEET_ATTENDEE_WITHOUT_INVITE", "1");
            }
        }
        // UI related
        if (startListener != null) {
            startListener.onMeetStarted(meetSession.getSessionKey(), meetSession.getLiveSession());
        } else {
            LiveMeetActivity.startLiveMeet2(activityTracker.getCurrentActivity());
        }
    }

    /**
     * Inflated from the application context with no parent. A tap on its mask returns to full
     * screen unless the meet has ended.
     */
    private void createFloatView() {
        indicatorView = (MXMeetIndicatorFloatView) LayoutInflater.from(ApplicationDelegate.getContext()).inflate(
                R.layout.older_layout_meet_indicator,
                null);
        indicatorView.setWidened(firstTime);
        indicatorView.setOnListener(new MXMeetIndicatorFloatView.OnMaskClickListener() {
            @Override
            public void onMaskClick() {
                if ((meetSession != null) && !meetSession.isMeetEndedFlag()) {
                    logMeet("onResumeMeetView()");
                    switchToFullScreenView2();
                }
            }
        });
    }

    /**
     * The orientation is read from the float view before hideFloatView2 discards it. Without a
     * float view the value passed is ORIENTATION_UNDEFINED.
     */
    public void switchToFullScreenView2() {
        showingAsFloat = false;
        int orientation = getOrientation();
        logMeet("switchToFullScreenView(), orientation = " + orientation);
        LiveMeetActivity.backToMeet2(activityTracker.getCurrentActivity(), panelId, orientation);
        hideFloatView2();
        showShareStatusToast(false);
    }

    /**
     * Detaches the view's page content and drops the reference, so the next switch to floating
     * inflates a new view.
     */
    private void hideFloatView2() {
        logMeet("hideFloatView()");
        if (indicatorView != null) {
            indicatorView.setVisibility(View.GONE);
            indicatorView.removePageView();
            indicatorView.removePageImage();
            indicatorView = null;
        }
    }

    public int getOrientation() {
        if (indicatorView == null) {
            return Configuration.ORIENTATION_UNDEFINED;
        }
        return indicatorView.getOrientation();
    }

    /**
     * @param panelId
     * @param forFirstTime
     */
    public void switchToFloatingView2(int panelId, boolean forFirstTime) {
        // The flag and panel id are stored before the view is built. An existing view is reused
        // and refreshed rather than inflated again.
        showingAsFloat = true;
        this.panelId = panelId;
        logMeet("switchToFloatingView(), panelID = " + panelId + ", forFirstTime = " + forFirstTime);
        if (indicatorView == null) {
            createFloatView();
        }
        updateFloatView();
        indicatorView.setVisibility(View.VISIBLE);

        showShareStatusToast(forFirstTime);
    }

    /**
     * Acts only while screen capture is active. A missing or hidden float view shows the paused
     * toast; a visible one shows the resumed toast, or the sharing-now toast when forFrist is set.
     */
    private void showShareStatusToast(boolean forFrist) {
        if (meetSession == null || !meetSession.isScreenCaptureActive()) {
            return;
        }
        if (indicatorView == null || indicatorView.getVisibility() != View.VISIBLE) {
            //view is paused
            AppUtils.showCenteredToast(ApplicationDelegate.getContext(), ApplicationDelegate.getContext().getString(R.string.Screen_sharing_paused));
        } else {
            if (!forFrist) {
                //view is resumed
                AppUtils.showCenteredToast(ApplicationDelegate.getContext(), ApplicationDelegate.getContext().getString(R.string.Screen_sharing_resumed));
            } else {
                //notify you are sharing your screen
                AppUtils.showCenteredToast(ApplicationDelegate.getContext(), ApplicationDelegate.getContext().getString(R.string.You_are_sharing_your_screen_now));
            }
        }
        return;
    }


    protected void updateFloatView() {
        if (indicatorView != null) {
            indicatorView.refresh();
        }
    }

    /**
     * For share events, 513 runs the auto-start hook, 514 and 518 refresh the float view, and
     * other types are ignored.
     */
    @Subscribe
    public void onProcessMeetShareEvent(MeetEventBus.TripleEvent event) {
        switch (event.getType()) {
            case 513:
                onAutoStartDesktopShare2();
                break;
            case 514:
            case 518:
                updateFloatView();
                break;
            default:
                break;
        }
    }

    /**
     * For session events, 257 releases the session and 258 and 259 report the join and the start.
     * 262 passes the event's Integer and String to onMeetStartFailed and then releases the
     * session, so a failed start also frees the presenter.
     */
    @Subscribe
    public void onProcessMeetSelfEvent(MeetEventBus.PairEvent event) {
        switch (event.getType()) {
            case 257:
                onSessionEnded2();
                break;
            case 258:
                onMeetJoined2();
                break;
            case 259:
                onMeetStarted2();
                break;
            case 262:
                if (startListener != null) {
                    startListener.onMeetStartFailed((Integer) event.first, (String) event.second);
                }
                onSessionEnded2();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onProcessRosterEvent(MeetEventBus.RosterEvent event) {
        switch (event.getType()) {
            // Types 1025 and 1027 refresh the float view. For 1028, a floating meet goes back to
            // full screen when the local attendee is pinned.
            case 1025:
            case 1027:
                updateFloatView();
                break;
            case 1028:
                // resume to full screen if user is pinned.
                if (meetSession.getMyRoster2().isPinned() && (indicatorView != null)) {
                    switchToFullScreenView2();
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onProcessBoardEvent(MeetEventBus.ChannelEvent event) {
        // Types 770 to 772 refresh the float view. 778 updates the indicator's audio state when
        // the indicator exists, and always tries to notify about the comment in event.left.
        switch (event.getType()) {
            case 770:
            case 771:
            case 772:
                updateFloatView();
                break;
            case 778:
                if (indicatorView != null) {
                    indicatorView.updateAudioState(meetSession.getMyRoster2(), meetSession.getCounter());
                }
                showMeetNotification((PageComment) event.left);
                break;
            default:
                break;
        }
    }

    /**
     * Nothing is shown when there is no session or comment, or when the session finds no roster
     * name for the comment. The notification carries the session counter as a long badge extra.
     */
    private void showMeetNotification(PageComment comment) {
        if (null == meetSession || comment == null) {
            return;
        }
        String fullName = meetSession.getRosterName(comment);
        if (TextUtils.isEmpty(fullName)) {
            return;
        }
        String pageName = comment.getFileName();
        String content = ApplicationDelegate.getFormattedString(R.string.BCM, new Object[]{fullName, pageName});
        Intent intent = new Intent();
        intent.putExtra("badge", (long) meetSession.getCounter());
        NotificationHelper.showNotification(ApplicationDelegate.getContext(), content, intent);
    }
}
