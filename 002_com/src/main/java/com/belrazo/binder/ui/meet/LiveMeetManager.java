/*
 * Runs at most one live meet at a time for the whole app. A start or join through MxSessionManager
 * stores the resulting MxSessionCoreImpl in sessionCore. Audio (VoIP), chat, video, screen share
 * and file presenting providers are then attached to that core on demand. SDK callbacks about the
 * session, participants, audio, sharing and annotation are turned into MxMeetBusProvider events
 * and toasts, and foreground/background changes leave and rejoin video. Most public methods first
 * check sessionCore and return an error code or a default value when no session exists.
 * resetMeetState clears every per-meet field, and the leave, end and session-ended paths all reach
 * it.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrazo.binder.model.entity.PhoneNumberInfo;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTag;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.sdk.MXUIFeatureCustomizeConfigure;
import com.belrazo.binder.sdk.MXUIMeetTagConfig;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.CallModel;
import com.belrazo.binder.ui.call.mxaudio.AudioCallModel;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.call.uc.PBXCallManager;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.floating.MeetFloatViewImpl;
import com.belrazo.binder.ui.meet.floating.MeetFloatingViewMgr;
import com.belrazo.binder.ui.meet.ring.RingManager;
import com.belrazo.binder.ui.meet.video.main.MXMainScreenView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.common.framework.R;
import com.belrazo.core.audio.MXAudioManager;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.meetsdk.AnnotationToolProvider;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.ChatProvider;
import com.belrazo.meetsdk.FilePresentingProvider;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.ScreenShareProvider;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.VideoProvider;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.meetsdk.audio.MxVoipProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.fileshare.MxFilePresentingProvider;
import com.belrazo.meetsdk.internal.MxActivityMonitor;
import com.belrazo.meetsdk.internal.MxSessionCoreImpl;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.meetsdk.video.MxVideoProvider;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetExpiredData;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.chat.impl.ChatClientImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton that createInst sets up. As a Foreground.Listener it leaves video when the app goes to
 * the background and rejoins it on return. As a SensorEventListener it receives proximity readings
 * forwarded by MXAudioManager after a VoIP join, and uses them to switch the screen through the
 * wake lock.
 */
public class LiveMeetManager implements Foreground.Listener, SensorEventListener {
    static final String TAG = LiveMeetManager.class.getSimpleName();

    /**
     * View class names passed to the screen share provider through setIgnoreViews in
     * startScreenShare. It holds only the floating meet view's simple name, added once by the
     * static block below.
     */
    private static final List<String> ignoreViewNames = new ArrayList<>();
    static {
        ignoreViewNames.add(MeetFloatViewImpl.class.getSimpleName());
    }

    /**
     * Sent through onPersonalRoomJoined. The join paths shown only report WAITING, when the joined
     * binder is a personal room and no participant is host.
     */
    public enum RoomStatus {
        WAITING,
        HOST_NOT_AVAILABLE,
        HOST_JOINED
    }

    /**
     * Result callbacks for the account and anonymous joins. On the account path onMeetJoined fires
     * before the personal-room check, so a caller can get onMeetJoined followed by
     * onPersonalRoomJoined. The anonymous path reports only one of the two.
     */
    public interface OnMeetJoinCallback {
        void onMeetJoined(String sessionKey);

        void onPersonalRoomJoined(RoomStatus roomStatus);

        void onMeetJoinFailed(int errorCode, String message);
    }

    /**
     * Result callbacks for startMeet and startScheduledMeet. onMeetStartFailed also carries the
     * precondition errors from checkMeetPreconditions, such as 258 when another meet is in
     * progress.
     */
    public interface OnMeetStartCallback {
        void onMeetStarted(String sessionKey);

        void onMeetStartFailed(int errorCode, String message);
    }

    /**
     * Reports the outcome of joinAudio and of the automatic audio join after a start or join.
     * onAudioAutoJoined is also sent when VoIP was already joined, and by PendingJoinHandler when
     * no auto join was wanted.
     */
    public interface OnAudioAutoJoinCallback {
        void onAudioAutoJoined();

        void onAudioAutoJoinFailed(SessionError error);
    }

    /**
     * Tracks the video join steps. Only VideoStatusJoining is ever read, through
     * isVideoSessionJoining. Whether video is joined is decided by videoProvider being non-null,
     * not by this value.
     */
    private enum VideoStatus {
        VideoStatusUnspecified,
        VideoStatusJoining,
        VideoStatusJoined,
        VideoStatusLeaving,
        VideoStatusLeft
    }

    /**
     * Created once by createInst. getInst returns null until then, which is why the static helpers
     * postMeetLog, isMeetInProgress and isMeetRunning check it first.
     */
    private static LiveMeetManager instance;
    private Application application;

    /**
     * Non-null from a successful start or join until resetMeetState. Its presence is what
     * isMeetInProgress and almost every guard in this class test.
     */
    private MxSessionCoreImpl sessionCore;
    /**
     * Values saved by disableVoiceInMeeting, so that enableVoiceInMeeting can put back the earlier
     * VoIP and telephony settings instead of forcing both on.
     */
    private boolean savedVoiceIPEnabled;
    private boolean savedTelephonyEnabled;
    private boolean voiceInMeetingDisabled;
    /**
     * Platform audio service fetched once when the instance is built. Only restoreVoip uses it, to
     * set MODE_NORMAL before rejoining VoIP.
     */
    private AudioManager systemAudioManager =
            (AudioManager) ApplicationDelegate.getContext().getSystemService(Context.AUDIO_SERVICE);
    /**
     * Set when joinChat succeeds. A non-null value makes later joinChat calls return early.
     * resetMeetState clears it.
     */
    private ChatProvider chatProvider;
    /**
     * Current VoIP connection. It is set in joinAudio's completion and cleared by leaveAudio, by
     * onVoipDisconnected and by resetMeetState. joinAudio treats a non-null value as already
     * joined.
     */
    private MxVoipProvider voipProvider;
    private VideoStatus videoStatus = VideoStatus.VideoStatusUnspecified;
    /**
     * Camera source saved by onBecameBackground when my camera was on, so onBecameForeground can
     * reopen the same camera. resetMeetState resets it to Front, not null.
     */
    private CameraCapture.VideoCaptureSource savedCaptureSource;
    /**
     * Local view of my camera state. It is set true right after switchOnCamera is requested,
     * before the result, and set back to false on failure, on turn-off, on leaveVideo, on video
     * disconnect and on reset.
     */
    private boolean myVideoStarted;
    /**
     * Latest VoIP quality report per participant id, filled by onVoipQualityUpdated and cleared
     * per meet. getQualityByParticipantId answers Good for ids with no entry.
     */
    private HashMap<String, VoipProvider.VoipQualityData> voipQualities = new HashMap<>();

    private MxVideoProvider videoProvider;
    private MxScreenShareProvider screenShareProvider;
    private MxFilePresentingProvider filePresentingProvider;
    /**
     * Set by onBecameBackground when my camera was on. onBecameForeground uses it to reopen the
     * camera after rejoining video, then clears it.
     */
    private boolean resumeVideoOnForeground;
    /**
     * Guards the reads of sessionCore in getMyRoster and getHostRoster. Other accessors read the
     * field without it.
     */
    private Object lock = new Object();
    /**
     * Render view created lazily by joinVideo and handed to the SDK. leaveVideo and resetMeetState
     * detach it with setOwnerView(null) and drop it, so each video join gets a new view.
     */
    private MXMainScreenView videoScreenView;

    /**
     * Once-per-meet latches, so the expiry and the five-minute warning are each reported once.
     * resetMeetState clears both.
     */
    private boolean expiredNotified = false;
    private boolean expiryWarningSent = false;
    /**
     * True between onSessionStartReconnecting and reconnected, reconnect timeout, session end or
     * reset. isReconnecting exposes it.
     */
    private boolean reconnecting = false;
    /**
     * When true this client stays out of screen share. checkToJoinScreenShare returns early, and a
     * join that completes afterwards quits at once. resetMeetState does not clear it, so the
     * choice carries over to later meets.
     */
    private boolean screenShareHidden = false;
    /**
     * Set by the UI through setMeetUIActive. Join, leave and audio-state toasts for participants
     * only appear while it is true.
     */
    private boolean meetUIActive;
    /**
     * True only after my own startScreenShare succeeds. onScreenShareStopped2 uses it to decide on
     * switching back to full screen, then clears it.
     */
    private boolean screenShareStartedByMe = false;

    /**
     * Invited ids grouped by org id; ids invited without an org sit under key_no_org.
     * onParticipantJoined uses it to decide whether a joining participant is reported to the
     * invited-users listener. When it is empty, every joiner with an identify id is reported.
     */
    private Map<String, List<String>> inviteesByOrg = new HashMap<>();
    private Foreground foreground;
    /**
     * Holds the remaining join steps (chat, auto audio, auto video) when a personal room is joined
     * before its host is present. joinOthersAfterHostJoined runs them once and drops it.
     */
    private PendingJoinHandler pendingJoinHandler;
    /**
     * Audio routing manager created after each successful joinAudio. It is stopped and dropped by
     * leaveAudio and resetMeetState, and an older one is stopped before a new one is made.
     */
    private MXAudioManager audioManager;

    /**
     * Attached to the core after every start and join. It receives elapsed-time and expiry
     * callbacks and compares them with the duration caps from UserCapUtil, where a cap of zero
     * means no limit.
     */
    private MxSessionProvider.MxSessionEventListener sessionEventListener = new MxSessionProvider.MxSessionEventListener() {

        @Override
        public void onSessionUpToDate(MxSession session) {
            Log.d(TAG, "onSessionUpToDate");
        }

        @Override
        public void onSessionTimeElapsed(MxSession session, long ms) {
            // Non-hosts are measured against the meet owner's cap, fetched by joinMeet before
            // joining. The host is measured against their own maximum.
            long maxDuration;
            if (!isHost()) {
                maxDuration = UserCapUtil.getMeetOwnerDurationValue();
            } else {
                maxDuration = UserCapUtil.getMeetDurationMax();
            }
            if (maxDuration == 0) {
                // no limit
                return;
            }

            // The warning goes only to the host, once, inside the last five minutes. Example: a
            // cap of 3,600,000 ms and 3,420,000 ms elapsed leave 180,000 ms, under 300,000, so
            // listeners receive MeetExpiredData(60, 3) in whole minutes and the customizer gets
            // the raw millisecond values.
            long remaining = maxDuration - ms;
            // warn the host during the last five minutes
            if (isHost() && !expiryWarningSent && remaining > 0
                    && remaining < 300000L) {
                // The public MeetSession object is looked up by meet id from
                // ActionListenerManager. A null result or a missing listener simply skips that
                // notification.
                MeetSessionImpl meetSession = (MeetSessionImpl) ActionListenerManager.getInstance().getObject(getMeetId(), "MeetSession");
                if (meetSession != null && meetSession.getOnMeetWillExpiredEventListener() != null) {
                    MeetExpiredData data = new MeetExpiredData(maxDuration / 60000, remaining / 60000);
                    meetSession.getOnMeetWillExpiredEventListener().onEvent(data);
                }
                if (MXUICustomizer.getUserActionExceededCallback() != null) {
                    MXUICustomizer.getUserActionExceededCallback().onMeetWillExpired(getMeetId(), remaining, maxDuration);
                }
                // Latched so later ticks inside the five-minute window do not repeat the warning.
                expiryWarningSent = true;
            }
        }

        @Override
        public void onSessionExpired(MxSession session) {
            // Expiry notifications are host-only and latched. The cast applies to maxDuration
            // before dividing, so listeners receive whole minutes, e.g. 3,600,000 ms gives 60.
            if (isHost() && !expiredNotified) {
                long maxDuration = UserCapUtil.getMeetDurationMax();
                MeetSessionImpl meetSession = (MeetSessionImpl) ActionListenerManager.getInstance().getObject(getMeetId(), "MeetSession");
                if (meetSession != null && meetSession.getOnMeetExpiredEventListener() != null) {
                    meetSession.getOnMeetExpiredEventListener().onEvent((int) maxDuration / 60000);
                }
                if (MXUICustomizer.getUserActionExceededCallback() != null) {
                    MXUICustomizer.getUserActionExceededCallback().onMeetExpired(getMeetId(), maxDuration);
                }
                expiredNotified = true;
            }

            // The host then ends the meet for everyone through endMeet. Success also posts
            // MeetSelfEvent 257 from here; a failure is only logged.
            if (isHost()) {
                endMeet(new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Log.i(TAG, "End meet because of expiration successfully!");
                        MxMeetBusProvider.post(new MxMeetBusProvider.MeetSelfEvent(257));
                    }

                    @Override
                    public void onFailed(SessionError error) {
                        Log.e(TAG, "End meet because of expiration failed and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                    }
                });
            }
        }

    };

    /**
     * Passed to MxSessionManager on every start and join. It turns session state and participant
     * changes into bus events, toasts and video-view updates, and starts automatic joins of video
     * and sharing.
     */
    private MxSession.OnSessionEventListener onSessionEventListener = new MxSession.OnSessionEventListener() {

        @Override
        public void onSessionStartReconnecting(MxSession session) {
            // The flag and the floating reconnect view stay up until reconnected, timed out or
            // ended.
            reconnecting = true;
            MxMeetBusProvider.post(new MxMeetBusProvider.MeetSelfEvent(265));
            Log.w(TAG, "onSessionStartReconnecting");
            MeetFloatingViewMgr.getInstance().showReconnectingView();
        }

        @Override
        public void onSessionReconnected(MxSession session) {
            Log.i(TAG, "onSessionReconnected");
            reconnecting = false;
            MxMeetBusProvider.post(new MxMeetBusProvider.MeetSelfEvent(264));
            MeetFloatingViewMgr.getInstance().hideReconnectingView();
            // A screen share that is still running but has no local provider after reconnecting is
            // joined again.
            if (isScreenSharingStarted() && getScreenShareProvider() == null) {
                checkToJoinScreenShare();
            }
            SessionRoster myself = getMyRoster();
            if (myself!=null && myself.isInTelephonyChannel()) {
                if (getHostRoster() == null) {
                    BinderObject board = getBinderObject();
                    BinderMember owner = board==null?null:board.getOwner();
                    if (owner!=null && owner.isMyself()) {
                        reclaimHost(null);
                    }
                }
            }
        }

        @Override
        public void onSessionReconnectTimeout(MxSession session) {
            // Reconnect gave up: the flag is cleared, 266 is posted and the session is left, which
            // resets all local state.
            reconnecting = false;
            MxMeetBusProvider.post(new MxMeetBusProvider.MeetSelfEvent(266));
            leaveMeet((ApiCallback<Void>) null);
        }


        @Override
        public void onRecordingStatusChanged(MxSession session, MxSession.RecordingStatus status) {
            // The new recording status travels as the tag of MeetRecordEvent 1281.
            MxMeetBusProvider.MeetRecordEvent event = new MxMeetBusProvider.MeetRecordEvent(1281);
            event.setTag(status);
            MxMeetBusProvider.post(event);
        }

        @Override
        public void onComponentStarted(MxSession session, MxSession.ComponentType type) {
            if (type == MxSession.ComponentType.ScreenShare) {
                MxMeetBusProvider.post(new MxMeetBusProvider.MeetShareEvent(519));
                checkToJoinScreenShare();
            } else if (type == MxSession.ComponentType.FilePresenting) {
                checkToJoinFileShare(null);
            }

        }

        @Override
        public void onComponentStopped(MxSession session, MxSession.ComponentType type) {
            if (type == MxSession.ComponentType.ScreenShare) {
                MxMeetBusProvider.post(new MxMeetBusProvider.MeetShareEvent(520));
            }

        }

        @Override
        public void onSessionEnded(MxSession session) {
            // Clears the reconnect flag and view before resetMeetState drops every provider and
            // the core, so the UI does not keep a reconnect view over an ended meet.
            Log.d(TAG, "onSessionEnded");
            reconnecting = false;
            MeetFloatingViewMgr.getInstance().hideReconnectingView();

            MxMeetBusProvider.post(new MxMeetBusProvider.MeetSelfEvent(257));

            resetMeetState();
        }

        @Override
        public void onSessionLockStateChange(boolean locked) {
            // The lock state travels as param1 of MeetSelfEvent 267.
            MxMeetBusProvider.MeetSelfEvent event = new MxMeetBusProvider.MeetSelfEvent(267);
            event.param1 = locked;
            MxMeetBusProvider.post(event);
        }

        @Override
        public void onParticipantJoined(MxSession session, Participant participant) {
            // Posts roster event 1025, re-checks video, toasts the join and adds the roster to the
            // video view. It then decides whether the joiner counts as an invited user.
            Log.d("mSessionEventsListener", "onRosterEnter RosterID=" + participant.getParticipantId());
            MxMeetBusProvider.MeetRosterEvent event = new MxMeetBusProvider.MeetRosterEvent(1025);
            event.roster = (SessionRoster)participant;
            MxMeetBusProvider.post(event);
            // A joiner may already be sending video, so the video decision is made again on every
            // roster change.
            checkToJoinOrLeaveVideo();

            SessionRoster roster = (SessionRoster) participant;
            showRosterJoined(roster);

            if (getVideoScreenView() != null) {
                getVideoScreenView().addParticipant(roster);
            }

            // Notify when the joiner has an identify id and either nothing was recorded by
            // invite() or the id is listed under the joiner's org key. Example: with {key_no_org:
            // [u1]}, a joiner u1 without an org is reported, while u2 without an org is not.
            boolean shouldNotify = false;

            if (participant != null) {
                String identifyId = roster.getIdentifyId();
                if (!TextUtils.isEmpty(identifyId)) {
                    if (inviteesByOrg != null && !inviteesByOrg.isEmpty()) {
                        String key;
                        String orgId = roster.getOrgId();
                        // Participants without an org are looked up under the same key_no_org that
                        // invite() uses for unique ids.
                        if (TextUtils.isEmpty(orgId)) {
                            key = "key_no_org";
                        } else {
                            key = roster.getOrgId();
                        }
                        List<String> invitees = inviteesByOrg.get(key);
                        if (invitees != null && invitees.contains(identifyId)) {
                            shouldNotify = true;
                        }
                    } else {
                        shouldNotify = true;
                    }
                }
            }

            if (shouldNotify) {
                // The invited-users listener receives a one-element list that wraps the roster in
                // a UserImpl.
                MeetSession meetSession = (MeetSession) ActionListenerManager.getInstance().getObject(getMeetId(), "MeetSession");
                if (meetSession != null) {
                    MeetSessionImpl meetSessionImpl = (MeetSessionImpl) meetSession;
                    if (meetSessionImpl.getOnUsersInvitedEventListener() != null) {
                        UserImpl user = new UserImpl(roster);
                        meetSessionImpl.getOnUsersInvitedEventListener().onEvent(Arrays.asList(new User[]{user}));
                    }
                }
            }
        }

        @Override
        public void onParticipantUpdated(MxSession session, Participant participant) {
            Log.d("mSessionEventsListener", "onRosterUpdate RosterID=" + participant.getParticipantId()
                    + ", the audio status is " + participant.getVoipStatus());
            MxMeetBusProvider.MeetRosterEvent event = new MxMeetBusProvider.MeetRosterEvent(1026);
            event.roster = (SessionRoster)participant;
            MxMeetBusProvider.post(event);
            checkToJoinOrLeaveVideo();

            SessionRoster roster = (SessionRoster) participant;
            if (getVideoScreenView() != null) {
                getVideoScreenView().updateParticipant(roster);
                getVideoScreenView().updateRoleInfo(roster);
            }

            // When my own participant is on both VoIP and a telephone call-in, VoIP is dropped.
            if (participant.isMyself()
                    && participant.getVoipStatus() != Participant.VoipStatus.None
                    && participant.getCallInStatus() != Participant.CallInStatus.None) {
                postMeetLog("Quit audio because of telephony joined");
                // 电话接入后，不需要VOIP接入了
                LiveMeetManager.getInst().leaveAudio(null);
            }

            // Toast about the audio change, shown only for others and only while the meet UI is
            // active.
            showAudioStateChange(roster);
        }

        @Override
        public void onParticipantLeft(MxSession session, Participant participant) {
            // Mirror of the join handler: event 1027, video re-check, leave toast and removal from
            // the video view.
            MxMeetBusProvider.MeetRosterEvent event = new MxMeetBusProvider.MeetRosterEvent(1027);
            event.roster = (SessionRoster)participant;
            MxMeetBusProvider.post(event);
            checkToJoinOrLeaveVideo();

            SessionRoster roster = (SessionRoster) participant;
            showRosterLeft(roster);

            if (getVideoScreenView() != null) {
                getVideoScreenView().removeParticipant(roster);
            }
        }

    };

    /**
     * Attached to the core on start and join. It posts roster event 1028 on presenter changes and
     * 1034 on host changes.
     */
    private MxSessionProvider.OnRosterRoleChangedListener roleChangedListener = new MxSessionProvider.OnRosterRoleChangedListener() {
        @Override
        public void onPresenterChanged() {
            Log.d(TAG, "onPresenterChanged isPresenter=" + isPresenter());
            MxMeetBusProvider.post(new MxMeetBusProvider.MeetRosterEvent(1028));
        }

        @Override
        public void onHostChanged() {
            Log.d(TAG, "onHostChanged isHost=" + isHost());
            MxMeetBusProvider.post(new MxMeetBusProvider.MeetRosterEvent(1034));
        }
    };


    /**
     * Checks the PBX call manager first, then the meet ring manager. It is true if either holds a
     * last ringing call.
     */
    public static boolean isAlreadyRinging() {
        if (PBXCallManager.getInstance().getLastRingCall() != null) {
            Log.w(TAG, "isAlreadyRinging: uc ringing");
            return true;
        } else if (RingManager.getInstance().getLastRingCall() != null) {
            Log.w(TAG, "isAlreadyRinging: meet ringing");
            return true;
        } else {
            return false;
        }
    }

    /**
     * For an incoming call whose session key is not the current meet, fetches that meet's binder
     * and shows an alert naming its owner. With no meet running, getMeetId() returns the empty
     * string, so any non-empty key goes through the lookup.
     */
    public static void checkReceivedCall(String sessionKey) {
        if (sessionKey != null && !StringUtils.equals(LiveMeetManager.getInst().getMeetId(), sessionKey)) {
            getInst().retrieveMeetBinder(sessionKey, false, new Interactor.Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder meet) {
                    if (meet != null) {
                        BinderMember owner = meet.getOwner();
                        if (owner != null) {
                            Log.i(TAG, "checkReceivedCall: received normal call");
                            MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                                    ApplicationDelegate.getString(R.string.Concurrent_Meet_Tip, owner.getName()), null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "retrieveMeetBinder: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Double-checked locking creates the singleton once. Later calls with a non-null app are
     * ignored, even with a different app. A null app throws IllegalArgumentException.
     */
    public static void createInst(Application app) throws Exception {
        if (null != app) {
            if (instance == null) {
                synchronized (LiveMeetManager.class) {
                    if (instance == null) {
                        instance = new LiveMeetManager(app);
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("<app> must not be null!");
        }
    }

    public static LiveMeetManager getInst() {
        return instance;
    }

    /**
     * A meet counts as in progress from a successful start or join until resetMeetState clears
     * sessionCore, except while the core reports it is ending.
     */
    public static boolean isMeetInProgress() {
        if (instance == null) {
            return false;
        } else {
            return instance.getSessionCore() != null && !instance.getSessionCore().isEnding();
        }
    }

    /**
     * Leaves the session without ending it for others. Both outcomes reset local state, post 257
     * and complete the callback, so callers never see onFailed from this method. With no meet in
     * progress it returns without calling back.
     */
    private void leaveMeet(final ApiCallback<Void> callback) {
        if (!isMeetInProgress()) {
            Log.e(TAG, "Leave meet failed, meet not in progress");
            return;
        }

        Log.i(TAG, "Leave meet begin");
        getSessionCore().quitSession(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // State is reset before 257 is posted, so subscribers reacting to it already see
                // no meet in progress.
                resetMeetState();
                MxMeetBusProvider.post(new MxMeetBusProvider.MeetSelfEvent(257));
                Log.i(TAG, "Leave meet successfully!");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                resetMeetState();
                MxMeetBusProvider.post(new MxMeetBusProvider.MeetSelfEvent(257));
                Log.i(TAG, "Leave meet failed and error is " + error);
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        });
    }

    /**
     * Only the host may end the meet; for anyone else this returns without calling back.
     * forceEndMeet does the work.
     */
    private void endMeet(final ApiCallback<Void> callback) {
        if (!isHost()) {
            Log.e(TAG, "end meet failed for no meet in progress or is not host");
            return;
        }

        Log.i(TAG, "End meet begin");
        forceEndMeet(callback);
    }

    /**
     * Ends the session for everyone. On success, a PBX call session, if one exists, is marked
     * ENDED, then 257 is posted, then the caller is told, and state is reset last. On failure
     * state is kept, except that a 403 error also posts 257 and resets.
     */
    private void forceEndMeet(final ApiCallback<Void> callback) {
        if (!isMeetInProgress()) {
            Log.w(TAG, "forceEndMeet: the meet is not in progress.");
            return;
        }

        Log.i(TAG, "forceEndMeet");
        getInst().getSessionCore().forceEndSession(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "End meet successfully!");
                CallSession callSession = PBXCallManager.getInstance().getCallSession();
                // Only a CallSessionImpl can have its call updated this way; other CallSession
                // types are left as they are.
                if (callSession instanceof CallSessionImpl) {
                    CallSessionImpl.updateCallStatus(((CallSessionImpl) callSession).getCall(), CallState.ENDED, null);
                }
                MxMeetBusProvider.post(new MxMeetBusProvider.MeetSelfEvent(257));
                if (callback != null) {
                    callback.onCompleted(null);
                }
                resetMeetState();
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "End meet failed and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                if (error.getErrorCode() == 403) {
                    MxMeetBusProvider.post(new MxMeetBusProvider.MeetSelfEvent(257));
                    resetMeetState();
                }
                if (callback != null) {
                    callback.onFailed(error);
                }

            }

        });
    }

    /**
     * An activity class annotated with PreventFloatWindowShown hides the floating meet view. A
     * null activity never does.
     */
    public static boolean isWhiteListActivityToHideFloatView(Activity activity) {
        if (activity != null) {
            Class<?> clz = activity.getClass();
            return clz.isAnnotationPresent(PreventFloatWindowShown.class);
        }
        return false;
    }

    /**
     * Decides from the roster whether this client should be in video, posting requests instead of
     * joining directly. 1030 is posted when someone else has video and video is neither joined nor
     * joining. 1031 is posted when nobody else has video, my camera is off and video is joined.
     * Example: the last remote video stops while my camera is off, so 1031 is posted.
     */
    private void checkToJoinOrLeaveVideo() {
        Log.d(TAG, "checkToJoinOrLeaveVideo");
        boolean isOtherStarted = isOtherVideoStarted();
        if (isOtherStarted) {
            if (!isVideoSessionJoined() && !isVideoSessionJoining()) {
                MxMeetBusProvider.MeetRosterEvent event = new MxMeetBusProvider.MeetRosterEvent(1030);
                event.roster = null;
                MxMeetBusProvider.post(event);
            }
        } else {
            boolean bMyVideoStarted = isMyVideoStarted();
            if (!bMyVideoStarted) {
                Log.w(TAG, "checkToJoinOrLeaveVideo my video isn't started, leaveVideo");
                if (isVideoSessionJoined()) {
                    MxMeetBusProvider.MeetRosterEvent event = new MxMeetBusProvider.MeetRosterEvent(1031);
                    event.roster = null;
                    MxMeetBusProvider.post(event);
                }
            } else {
                Log.w(TAG, "checkToJoinOrLeaveVideo my video is started");
            }
        }
    }

    /**
     * Wires the activity monitor that shows or hides the floating view, sets up Foreground and
     * MxSession, and registers on the action bus. An exception is only printed, and construction
     * still returns.
     */
    protected LiveMeetManager(Application app) {
        application = app;

        try {
            MxActivityMonitor.getInstance().initialize(application);
            MxActivityMonitor.getInstance().setOnActivityChangeListener(new MxActivityMonitor.OnActivityChangeListener() {
                @Override
                public void onActivityChanged(boolean mainUiSwitched, Activity currentActivity) {
                    // Activity changes are ignored when the monitor reports a main UI switch or no
                    // activity, outside a meet, and while a personal room waits for its host.
                    if (mainUiSwitched || currentActivity == null) {
                        return;
                    }

                    // not in-meet
                    if (!isMeetInProgress()) {
                        return;
                    }

                    if (isPersonalRoomWithoutHost()) {
                        return;
                    }

                    // Annotated activities hide the float view. Others show it only when float
                    // mode is on.
                    if (LiveMeetManager.isWhiteListActivityToHideFloatView(currentActivity)) {
                        MeetFloatingViewMgr.getInstance().hideFloatView();
                    } else {
                        if (MeetFloatingViewMgr.getInstance().isFloatMode()) {
                            MeetFloatingViewMgr.getInstance().showFloatView();
                        }
                    }
                }

                @Override
                public void onAppStateChanged(boolean isBackground, Activity appCurActivity) {
                    Log.d(TAG, "onAppStateChanged isBackground=" + isBackground);
                    if (!isMeetInProgress()) {
                        Log.w(TAG, "onAppStateChanged there isn't Meet in progress");
                        return;
                    }

                    if (isPersonalRoomWithoutHost()) {
                        return;
                    }

                    // Going to the background hides the float view. Coming back shows it unless
                    // the current activity is annotated, without checking float mode.
                    if (isBackground) {
                        MeetFloatingViewMgr.getInstance().hideFloatView();
                    } else if (!LiveMeetManager.isWhiteListActivityToHideFloatView(appCurActivity)) {
                        MeetFloatingViewMgr.getInstance().showFloatView();
                    }
                }
            });
            // Listeners are added to foreground per session in the start and join callbacks and
            // removed in resetMeetState.
            foreground = Foreground.init(application);

            MxSession.initialize(app);

            // Registration on the action bus delivers ActionEvents to onSubscribeEvent.
            BusProvider.getInstance().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setResumeVideoOnForeground(boolean resume) {
        resumeVideoOnForeground = resume;
    }

    private boolean isResumeVideoOnForeground() {
        return resumeVideoOnForeground;
    }

    private void setSavedCaptureSource(CameraCapture.VideoCaptureSource source) {
        savedCaptureSource = source;
    }

    private CameraCapture.VideoCaptureSource getSavedCaptureSource() {
        return savedCaptureSource;
    }

    private MxSessionCoreImpl getSessionCore() {
        return sessionCore;
    }

    /**
     * Clears only the per-meet flag. When meetFlags is null, the global MXUIFeatureConfig default
     * still decides audioNeedAutoJoin.
     */
    private void resetAutoJoinAudioFlag() {
        if (meetFlags != null) {
            Log.i(TAG, "reset 'audio on' flag.");
            meetFlags.autoJoinVOIP = false;
        }
    }

    /**
     * Same as the audio flag reset, for videoNeedAutoStart.
     */
    private void resetAutoStartVideoFlag() {
        if (meetFlags != null) {
            Log.i(TAG, "reset 'video on' flag.");
            meetFlags.autoStartVideo = false;
        }
    }

    /**
     * Returns every per-meet field to its starting value so the singleton can host another meet.
     * It cancels the toast, detaches the video view, stops audio routing, drops all providers and
     * the core, removes the foreground listener, clears invitees and unread count, and releases
     * the wake lock. It only drops local references; quitting on the server is left to the
     * callers' quit or end requests.
     */
    private void resetMeetState() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        meetStartTime = 0;
        lastToastTime = 0;
        lastToastText = null;

        if (videoScreenView != null) {
            videoScreenView.setOwnerView(null);
            videoScreenView = null;
        }

        callModel = null;
        resetAutoStartVideoFlag();
        resetAutoJoinAudioFlag();
        // The meet service is stopped only when the enable_meet_service flag is on.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_meet_service)) {
            stopMeetService();
        }
        myVideoStarted = false;
        meetUIActive = false;
        meetFlags = null;
        binderTags = null;
        MXUIMeetTagConfig.getInstance().cleanup();
        voipQualities.clear();
        videoStatus = VideoStatus.VideoStatusUnspecified;
        expiredNotified = false;
        expiryWarningSent = false;
        chatProvider = null;
        voipProvider = null;
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        // Releases any wake lock hold before the lock reference itself is released and dropped
        // further down.
        turnonScreen();
        videoProvider = null;
        screenShareProvider = null;
        filePresentingProvider = null;
        resumeVideoOnForeground = false;
        savedCaptureSource = CameraCapture.VideoCaptureSource.Front;
        sessionCore = null;
        // Removing the listener stops background/foreground video handling between meets.
        foreground.removeListener(this);
        pendingJoinHandler = null;
        toggleAutoScreenOff(false);
        resetUnreadMessageCount();
        inviteesByOrg.clear();
        // The release is wrapped so a platform error cannot abort the reset, and the reference is
        // dropped either way.
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Throwable th) {
                Log.e(TAG, "failed to release wake lock: e={}", th);
            } finally {
                wakeLock = null;
            }
        }
        powerManager = null;
        reconnecting = false;
    }

    /**
     * Keeps the first provider only. A second start while one is held is logged and ignored, with
     * no second 519.
     */
    private void onScreenShareStarted(ScreenShareProvider shareProvider) {
        if (screenShareProvider != null) {
            Log.w(TAG, "screenshareStarted but mScreenShareProvider is not null!");
            return;
        }
        screenShareProvider = (MxScreenShareProvider) shareProvider;
        MxMeetBusProvider.MeetShareEvent shareEvent = new MxMeetBusProvider.MeetShareEvent(519);
        MxMeetBusProvider.post(shareEvent);
    }

    /**
     * Shared stop handler for disconnect, stop, quit and force end. It returns at once once
     * screenShareProvider is null, so quitScreenShare's direct call and a later SDK stop callback
     * post 520 only once.
     */
    private void onScreenShareStopped2(SessionError sessionError) {
        if (screenShareProvider == null) {
            return;
        }

        screenShareProvider = null;
        MxMeetBusProvider.post(new MxMeetBusProvider.MeetShareEvent(520));

        Log.i(TAG, "screenshareStopped: mIsPresenter={}", screenShareStartedByMe);
        if (screenShareStartedByMe) {
            Log.i(TAG, "screenshareStopped: meet ended? " + (!isMeetInProgress()));
            if ((MeetFloatingViewMgr.getInstance().isFloatMode()
                || !AndroidUtils.isSystemAlertPermissionGranted(ApplicationDelegate.getContext()))
                && isMeetInProgress()) {
                getSessionCore().postServerLog(TAG, "onScreenShareStopped need switch to FullScreen ");
                MeetFloatingViewMgr.getInstance().switchToFullScreen();
            }
        }

        // Only error code 522 gets the connectivity toast.
        if (sessionError != null && 522 == sessionError.getErrorCode()) {
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Unable_To_Screen_Share_Please_Check_Your_Network_Connectivity);
        }

        // Cleared last so the full-screen check above still knows who started the share.
        screenShareStartedByMe = false;
    }

    /**
     * Posts MeetShareEvent 517 after each successful share and after joining file presenting
     * through checkToJoinFileShare.
     */
    private void notifyFileShared() {
        MxMeetBusProvider.MeetShareEvent meetShareEvent = new MxMeetBusProvider.MeetShareEvent(517);
        MxMeetBusProvider.post(meetShareEvent);
    }

    /**
     * State for the showToast throttle, cleared by resetMeetState.
     */
    private Toast toast;
    private String lastToastText = null;
    private long lastToastTime = 0;
    /**
     * Drops a toast while the previous one is still on screen, and drops the same text again
     * within 10 seconds. Example: one speaking text at t=0 s and t=4 s shows once, and again at
     * t=11 s. Different text shows as soon as the previous toast is gone.
     */
    private void showToast(String text) {
        // When getView() returns null this on-screen check is skipped and only the text throttle
        // applies.
        if (toast != null && toast.getView() != null && toast.getView().isShown()) {
            Log.w(TAG, "showToast: already showing!");
            return;
        }

        if (text != null && StringUtils.equals(text, lastToastText)) {
            if (System.currentTimeMillis() - lastToastTime < 10000) {
                Log.w(TAG, "showToast: too short!");
                return;
            }
        }

        lastToastTime = System.currentTimeMillis();
        lastToastText = text;
        toast = Toast.makeText(ApplicationDelegate.getContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * The share helpers below use getFilePresentingProvider() directly. Their start* callers make
     * sure it exists by joining file presenting first. Each helper passes the outcome on and posts
     * 517 after the caller has been told.
     */
    private void shareExistingFiles(final ApiCallback<Void> callback) {
        getFilePresentingProvider().shareExistedFile(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyFileShared();
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (callback != null) {
                    callback.onFailed(sessionError);
                }
            }
        });
    }

    /**
     * Width and height come from the device size read in startShareWhiteBoard.
     */
    private void shareWhiteBoard(long width, long height, String title, final ApiCallback<Void> callback) {
        getFilePresentingProvider().shareWhiteBoard(width, height, title, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyFileShared();
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (callback != null) {
                    callback.onFailed(sessionError);
                }
            }
        });
    }

    /**
     * Adds a local file by path to the presenting session.
     */
    private void shareFile(String filePath, final ApiCallback<Void> callback) {
        getFilePresentingProvider().addFile(filePath, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyFileShared();
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (callback != null) {
                    callback.onFailed(sessionError);
                }
            }
        });
    }

    private void shareVideoFile(String videoPath, String thumbPath, long videoDuration, long pendingHandle, String name,
            String sessionKey, long fileSize, final ApiCallback<Void> callback) {
        getFilePresentingProvider().shareVideoFile(videoPath, name, new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                        notifyFileShared();
                    }

                    @Override
                    public void onFailed(SessionError sessionError) {
                        if (callback != null) {
                            callback.onFailed(sessionError);
                        }
                    }
                });
    }

    /**
     * Shares files from a binder, identified by the session key, in one request.
     */
    private void shareBinderFiles(String sessionKey, List<BinderFile> fileList,
            final ApiCallback<Void> callback) {
        getFilePresentingProvider().shareBinderFiles(sessionKey, fileList, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyFileShared();
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (callback != null) {
                    callback.onFailed(sessionError);
                }
            }
        });
    }

    /**
     * Shares a web note from its title and HTML content.
     */
    private void shareWebNote(String title, String content, final ApiCallback<Void> callback) {
        getFilePresentingProvider().shareWebNote(title, content, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyFileShared();
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (callback != null) {
                    callback.onFailed(sessionError);
                }
            }
        });
    }

    private void shareUrlFile(String title, String url, final ApiCallback<Void> callback) {
        getFilePresentingProvider().shareUrlFile(title, url, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyFileShared();
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (callback != null) {
                    callback.onFailed(sessionError);
                }
            }
        });
    }

    private void shareGeoLocation(String sessionKey, String latitude, long latitudeRef, long longitude, String longitudeRef,
            Map<String, String> additionalData, final ApiCallback<Void> callback) {
        getFilePresentingProvider().shareGeoLocation(sessionKey, latitude, latitudeRef, longitude, longitudeRef, additionalData, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyFileShared();
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (callback != null) {
                    callback.onFailed(sessionError);
                }
            }
        });
    }

    /**
     * Shares an agent folder's files through the presenting provider.
     */
    private void shareAgentFiles(final XeAgent agent, final Entry folder, final ApiCallback<Void> callback) {
        getFilePresentingProvider().shareAgentFiles(agent, folder, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                notifyFileShared();
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (callback != null) {
                    callback.onFailed(sessionError);
                }
            }
        });
    }

    /**
     * Static so code without the instance can log to the server. The message is dropped when there
     * is no instance or no session.
     */
    public static void postMeetLog(String message) {
        if (instance == null) {
            return;
        }

        MxSessionCoreImpl sessionProvider = instance.getSessionCore();
        if (sessionProvider != null) {
            sessionProvider.postServerLog(TAG, message);
        }
    }

    /**
     * True only when a non-empty key equals the current session id. With no session, getMeetId
     * returns the empty string, and an empty key has already returned false.
     */
    public static boolean isMeetRunning(String sessionKey) {
        if (TextUtils.isEmpty(sessionKey)) {
            return false;
        }

        if (instance == null || instance.getMeetId() == null) {
            return false;
        }

        return TextUtils.equals(instance.getMeetId(), sessionKey);
    }

    /**
     * Builds a toast naming at most two speakers other than me, skipping nulls. An ellipsis is
     * added when a third is found. Example: [me, P1, P2, P3] gives "P1, P2..." with the plural
     * string. [me, P1] gives "P1" with the singular string.
     */
    private void showActiveSpeakers(List<Participant> rosterList) {
        if (rosterList == null || rosterList.size() == 0) {
            return;
        }

        StringBuffer buffer = new StringBuffer();
        List<String> names = new ArrayList<>(2);
        boolean hasMore = false;
        for (Participant participant : rosterList) {
            if (participant == null) {
                continue;
            }

            if (participant.isMyself()) {
                continue;
            }

            // The loop only breaks when a third eligible name turns up, so exactly two names never
            // get the ellipsis.
            if (names.size() == 2) {
                hasMore = true;
                break;
            }

            names.add(((SessionRoster) participant).getName());
        }

        if (names.size() == 0) {
            return;
        }
        buffer.append(StringUtils.join(names, ", "));
        if (hasMore) {
            buffer.append("...");
        }

        String text;
        if (names.size() == 1) {
            text = ApplicationDelegate.getString(R.string._is_speaking, buffer.toString());
        } else {
            text = ApplicationDelegate.getString(R.string._are_speaking, buffer.toString());
        }

        if (!StringUtils.isEmpty(text)) {
            showToast(text);
        }
    }

    /**
     * Toasts only for others whose audio state changed, and only while the meet UI is active.
     * Being in neither VoIP nor phone gives "left audio". Being in either with neither muted gives
     * "unmuted". Otherwise the toast says "muted".
     */
    private void showAudioStateChange(SessionRoster roster) {
        if (!isMeetUIActive()) {
            return;
        }

        String buffer;
        if (roster != null && !roster.isMyself() && roster.isAudioStateChanged()) {
            if (!roster.isInVoipChannel() && !roster.isInTelephonyChannel()) {
                buffer = ApplicationDelegate.getString(R.string._left_audio_session, UserNameUtil.getFirstName(roster));
            } else {
                if (!roster.isVoipMuted() && !roster.isTelephonyMuted()) {
                    buffer = ApplicationDelegate.getString(R.string._is_unmuted, UserNameUtil.getFirstName(roster));
                } else {
                    buffer = ApplicationDelegate.getString(R.string._is_muted, UserNameUtil.getFirstName(roster));
                }
            }

            showToast(buffer);
        }
    }

    /**
     * Toasts only JOINED participants who are not me, are online and are not team rosters.
     */
    private void showRosterJoined(SessionRoster roster) {
        if (roster == null || !isMeetUIActive()) {
            return;
        }

        String buffer;
        if (roster.getInvitedState() == SessionRoster.InviteState.JOINED) {
            buffer = UserNameUtil.getFirstName(roster);
            if (!roster.isMyself() && roster.isRosterOnline() && !roster.isTeamRoster()) {
                UIDevice.showShortToast(ApplicationDelegate.getContext(), ApplicationDelegate.getString(
                        R.string._joined_Meet, buffer), false);
            }
        }
    }

    /**
     * Same filter as the join toast, without the online check.
     */
    private void showRosterLeft(SessionRoster roster) {
        if (roster == null || !isMeetUIActive()) {
            return;
        }

        String buffer;
        if (roster.getInvitedState() == SessionRoster.InviteState.JOINED) {
            buffer = UserNameUtil.getFirstName(roster);
            if (!roster.isMyself() && !roster.isTeamRoster()) {
                UIDevice.showShortToast(ApplicationDelegate.getContext(), ApplicationDelegate.getString(
                        R.string._left_Meet, buffer), false);
            }
        }

    }

    /**
     * Called on a proxy change. It drops and rejoins screen share, then leaves video and lets
     * checkToJoinOrLeaveVideo ask for a rejoin if others still have video. It does nothing without
     * a session.
     */
    private void resetSession() {
        Log.i(TAG, "resetSessionWithNewProxy");
        if (sessionCore == null) {
            return;
        }

        // quitScreenShare clears the provider at once through onScreenShareStopped2, which lets
        // the join right after it pass its already-joined check.
        quitScreenShare(null);
        checkToJoinScreenShare();

        // leaveVideo resets myVideoStarted, so the following check depends only on other
        // participants' video.
        leaveVideo();
        checkToJoinOrLeaveVideo();
    }

    /**
     * True only for a personal-room binder whose participant list contains no host. It is false
     * without a session, binder or list. The activity monitor uses it to leave the float view
     * alone while waiting for the host.
     */
    private boolean isPersonalRoomWithoutHost() {
        boolean result = false;

        if (sessionCore != null) {
            BinderObject binderObject = sessionCore.getBinderObject();
            List<Participant> participants = sessionCore.getParticipants();
            if (binderObject == null || participants == null) {
                return result;
            }

            if (binderObject.isPersonalRoom()) {
                boolean hasHost = false;
                for (Participant participant : participants) {
                    if (((SessionRoster) participant).isHost()) {
                        hasHost = true;
                        break;
                    }
                }

                if (!hasHost) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Saves the last call-in location and number in the private last_user preferences. Empty
     * values leave the stored ones as they were. commit writes synchronously on the calling
     * thread.
     */
    public static void writeLastCallInData(Context context, String location, String callInNumber) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("last_user",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (!StringUtils.isEmpty(location)) {
            editor.putString("last_call_in_location", location);
        }

        if (!StringUtils.isEmpty(callInNumber)) {
            editor.putString("last_call_in_num", callInNumber);
        }

        editor.commit();
    }

    /**
     * Returns [location, number] only when both keys exist, otherwise an empty array, so one
     * stored value alone reads as nothing.
     */
    public static String[] readLastCallInData(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("last_user", Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains("last_call_in_location")
                && sharedPreferences.contains("last_call_in_num")
                ? new String[] {sharedPreferences.getString("last_call_in_location", null),
                        sharedPreferences.getString("last_call_in_num", null)}
                : new String[0];
    }

    /**
     * Sends one DTMF digit through the session, or logs a warning when there is no session.
     */
    public void sendDtmfCode(char c) {
        if (getSessionCore() != null) {
            getSessionCore().sendDtmfCode(c);
        } else {
            Log.w(TAG, "sendDtmfCode: session provider is invalid");
        }
    }

    /**
     * Shows an alert and returns error 258 when a meet is already in progress, or 4 when the user
     * is not ONLINE. It returns null when a new meet may start. The listener is handed to the
     * alert dialog.
     */
    public SessionError checkMeetPreconditions(MXAlertDialog.OnAlertDialogListener listener) {
        if (isMeetInProgress()) {
            Log.w(TAG, "checkMeetPreconditions: in-progress meet id: {}", getInst().getMeetId());
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString(R.string.Unable_to_make_the_call_Another_meet_is_in_progress),
                    listener);
            return SessionErrorImp.getError(258);
        }
        if (SdkFactory.getBinderSdk().getUserState() != MxBinderSdk.UserState.ONLINE) {
            Log.w(TAG, "checkMeetPreconditions: offline");
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString(R.string.Err_User_Not_Online),
                    listener);
            return SessionErrorImp.getError(4);
        }
        return null;
    }

    public void leaveOrEndMeet(final ApiCallback<Void> callback) {
        leaveOrEndMeet(false, callback);
    }

    /**
     * The host always ends the meet. A non-host ends it only with forceEnd and otherwise leaves.
     * With no meet, the callback completes at once.
     */
    public void leaveOrEndMeet(boolean forceEnd, final ApiCallback<Void> callback) {
        Log.i(TAG, "leaveOrEndMeet: forceEnd={}", forceEnd);
        if (isMeetInProgress()) {
            if (instance.isHost()) {
                endMeet(callback);
            } else {
                if (forceEnd) {
                    forceEndMeet(callback);
                } else {
                    leaveMeet(callback);
                }
            }
        } else {
            if (callback != null) {
                callback.onCompleted(null);
            }
            Log.w(TAG, "leaveOrEndMeet failed for no meet in progress");
        }
    }

    public void checkToJoinScreenShare() {
        Log.d(TAG, "checkToJoinScreenShare");
        if (isPresenter()) {
            Log.w(TAG, "checkToJoinFileShare presenter can't join screenshare");
            return;
        }
        if (screenShareHidden) {
            Log.w(TAG, "checkToJoinFileShare screenshare is currently being hidden");
            return;
        }
        if (getFilePresentingProvider() != null) {
            Log.d(TAG, "checkToJoinFileShare need quit filepresenting firstly");
            quitFileShare(null);
        }
        joinScreenShare(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "joinScreenShare completed");
            }

            @Override
            public void onFailed(SessionError sessionError) {
                Log.e(TAG, "joinScreenShare Failed error=" + sessionError.toString());
            }
        });
    }

    /**
     * For a presenter the callback fails with a null error, so onFailed handlers must accept null.
     */
    public void checkToJoinFileShare(final ApiCallback<Void> callback) {
        Log.d(TAG, "checkToJoinFileShare");
        if (isPresenter()) {
            Log.w(TAG, "checkToJoinFileShare presenter can't join fileSharing");
            if (callback != null) {
                callback.onFailed(null);
            }
            return;
        }

        if (getScreenShareProvider() != null) {
            Log.d(TAG, "checkToJoinFileShare need quit screenshare firstly");
            quitScreenShare(null);
        }
        joinFileShare(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "joinFileShare completed");
                if (callback != null) {
                    callback.onCompleted(result);
                }
                // 517 is posted after the callback, as in the share helpers.
                notifyFileShared();
            }

            @Override
            public void onFailed(SessionError sessionError) {
                Log.e(TAG, "joinScreenShare onFailed error=" + sessionError);
                if (callback != null) {
                    callback.onFailed(sessionError);
                }
            }
        });
    }

    /**
     * The role queries below ask the session core, and answer false or null when there is no
     * session.
     */
    public boolean isHost() {
        if (getSessionCore() == null) {
            return false;
        }

        return getSessionCore().isHost();
    }

    public boolean isFlexible() {
        if (getSessionCore() == null) {
            return false;
        }

        return getSessionCore().isFlexible();
    }

    public boolean isPresenter() {
        if (getSessionCore() == null) {
            return false;
        }

        return getSessionCore().isPresenter();
    }

    public SessionRoster getPresenter() {
        if (getSessionCore() == null) {
            return null;
        }

        return getSessionCore().getPresenter();
    }

    public boolean isAttendee() {
        if (getSessionCore() == null) {
            Log.e(TAG, "isAttendee failed for session provider is null!");
            return false;
        }

        return  getSessionCore().isAttendee();
    }

    /**
     * Fails with 274 without a session, the same code most other no-session guards use.
     */
    public void reclaimHost(ApiCallback<Void> callback) {
        if (getSessionCore() == null) {
            Log.e(TAG, "reclaimHost failed for session provider is null!");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
        } else {
            getSessionCore().reclaimHost(callback);
        }
    }

    /**
     * No callback; the outcome is not reported from here.
     */
    public void setHostTo(Participant participant) {
        if (getSessionCore() == null) {
            Log.e(TAG, "setHostTo failed for session provider is null!");
        } else {
            Log.i(TAG, "set host to " + participant);
            getSessionCore().setHostTo(participant);
        }
    }

    public boolean isOtherVideoStarted() {
        if (getSessionCore() == null) {
            return false;
        }
        return getSessionCore().isOtherVideoStarted();
    }

    /**
     * Local flag, not roster state; see myVideoStarted for when it changes.
     */
    public boolean isMyVideoStarted() {
        return myVideoStarted;
    }

    /**
     * Null while video is not joined. Otherwise it returns the source the camera capture is using.
     */
    public CameraCapture.VideoCaptureSource getCaptureSource() {
        MxVideoProvider videoProvider = getVideoProvider();
        if (videoProvider == null) {
            return null;
        }
        return videoProvider.getCameraCapture().getCaptureSource();
    }

    /**
     * STOPPED when there is no session.
     */
    public MxSessionProvider.MxRecordingStatus getMxRecordingStatus() {
        if (getSessionCore() == null) {
            return MxSessionProvider.MxRecordingStatus.STOPPED;
        }
        MxSessionCoreImpl sessionCore = getSessionCore();
        return sessionCore.getMxRecordingStatus();
    }

    /**
     * The convenience overloads below build an MxSessionConfig and end up in the five-argument
     * startMeet with the speaker on. Every variant except the one taking originalBinderId and
     * autoRecord passes participantIds on for invitation.
     */
    public void startMeet(String topic, List<String> participantIds, OnMeetStartCallback listener) {
        MxSessionProvider.MxSessionConfig config = new MxSessionProvider.MxSessionConfig();
        config.topic = topic;
        startMeet(config, participantIds, listener, null);
    }

    public void startMeet(String topic, List<String> participantIds, boolean autoRecord, OnMeetStartCallback listener) {
        MxSessionProvider.MxSessionConfig config = new MxSessionProvider.MxSessionConfig();
        config.topic = topic;
        config.autoRecordEnabled = autoRecord;
        startMeet(config, participantIds, listener, null);
    }

    public void startMeet(String topic, String originalBinderId, boolean autoRecord, OnMeetStartCallback listener) {
        MxSessionProvider.MxSessionConfig config = new MxSessionProvider.MxSessionConfig();
        config.topic = topic;
        config.autoRecordEnabled = autoRecord;
        config.originalBinderId = originalBinderId;
        startMeet(config, null, listener, null);
    }

    /**
     * Delegates with personalRoom set to false.
     */
    @Deprecated
    public void startMeet(String topic, List<String> participantIds, String originalBinderId, OnMeetStartCallback listener) {
        startMeet(topic, participantIds, originalBinderId, false, listener);
    }

    /**
     * With personalRoom, the config carries the user's personal room from the profile interactor.
     */
    public void startMeet(String topic, List<String> participantIds, String originalBinderId, boolean personalRoom, OnMeetStartCallback listener) {
        MxSessionProvider.MxSessionConfig config = new MxSessionProvider.MxSessionConfig();
        config.topic = topic;
        config.originalBinderId = originalBinderId;
        if (personalRoom) {
            config.personalRoom = MyProfileInteractorImpl.getInstance().getPersonalRoom();
        }
        startMeet(config, participantIds, listener, null);
    }

    public void startMeet(MxSessionProvider.MxSessionConfig config, List<String> participantIds, OnMeetStartCallback listener, OnAudioAutoJoinCallback audioCallback) {
        startMeet(config, participantIds, true, listener, audioCallback);
    }

    public void startMeet(String topic, List<String> participantIds, String originalBinderId, boolean personalRoom, boolean autoRecord, OnMeetStartCallback listener) {
        MxSessionProvider.MxSessionConfig config = new MxSessionProvider.MxSessionConfig();
        config.topic = topic;
        config.originalBinderId = originalBinderId;
        config.autoRecordEnabled = autoRecord;
        if (personalRoom) {
            config.personalRoom = MyProfileInteractorImpl.getInstance().getPersonalRoom();
        }
        startMeet(config, participantIds, listener, null);
    }

    /**
     * User capabilities are fetched first, and startMeetSession runs on either outcome, so a fetch
     * error never blocks the start. When participantIds is empty or null the listener is used as
     * given; otherwise it is wrapped to invite them first.
     */
    public void startMeet(final MxSessionProvider.MxSessionConfig config, final List<String> participantIds,
            final boolean speakerOnStart, final OnMeetStartCallback listener,
            final OnAudioAutoJoinCallback audioCallback) {
        // Participants are invited once the session has started and sessionCore is set.
        final OnMeetStartCallback startCallback = participantIds == null || participantIds.isEmpty() ? listener : new OnMeetStartCallback() {
            @Override
            public void onMeetStarted(String sessionKey) {
                // Invites by user id only. Emails, unique ids, teams, orgs and message are null,
                // and no result callback is used.
                invite(null, participantIds, null, null, null, null, null);
                if (listener != null) {
                    listener.onMeetStarted(sessionKey);
                }
            }

            @Override
            public void onMeetStartFailed(int errorCode, String message) {
                if (listener != null) {
                    listener.onMeetStartFailed(errorCode, message);
                }
            }
        };
        UserCapInteractorImpl.getInstance().fetchUserCap(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                startMeetSession(config, speakerOnStart, startCallback, audioCallback);

            }

            @Override
            public void onError(int errorCode, String message) {
                startMeetSession(config, speakerOnStart, startCallback, audioCallback);
            }
        });

    }

    /**
     * Audio call model created on first use by the call methods and dropped by resetMeetState.
     */
    private CallModel callModel;

    /**
     * Each startAudioCall variant creates the model if needed and records the callback hash before
     * starting the call.
     */
    public void startAudioCall(UserBinder binder, User user, String sessionKey, CallModel.CallConfig callConfig, com.belrazo.sdk.common.ApiCallback<CallSession> callback) {
        prepareAudioCall(callback);
        callModel.startCall(binder, user, sessionKey, callConfig, callback);
    }

    public void startAudioCall(UserBinder binder, User user, com.belrazo.sdk.common.ApiCallback<CallSession> callback) {
        Log.i(TAG, "startAudioCall");
        prepareAudioCall(callback);
        callModel.startCall(binder, user, null, null, callback);
    }

    public void startAudioCall(String sessionKey, User user, CallModel.CallConfig callConfig, com.belrazo.sdk.common.ApiCallback<CallSession> callback) {
        Log.i(TAG, "startAudioCall");
        prepareAudioCall(callback);
        callModel.startCall(null, user, sessionKey, callConfig, callback);
    }

    /**
     * A non-null callback's hash is stored with MXAudioCallManager. A null callback stores
     * nothing.
     */
    private void prepareAudioCall(com.belrazo.sdk.common.ApiCallback<CallSession> callback) {
        if (callModel==null) {
            callModel = new AudioCallModel();
        }

        if (callback != null) {
            MXAudioCallManager.getInstance().setCallbackHash(callback.hashCode());
            Log.i(TAG, "startAudioCall: callback hash={}", callback.hashCode());
        }
    }

    public void joinAudioCall(Meet meet, com.belrazo.sdk.common.ApiCallback<CallSession> callback) {
        Log.i(TAG, "joinAudioCall");
        if (callModel==null) {
            callModel = new AudioCallModel();
        }
        callModel.joinCall(meet, callback);
    }

    /**
     * Calling myself is refused with code 500 before anything else. Otherwise the callback hash
     * goes to PBXCallManager and the chat client places the call.
     */
    public void startPBXCall(User callee, String parentBizId, com.belrazo.sdk.common.ApiCallback<CallSession> callback) {
        Log.i(TAG, "startPBXCall");
        if (callee != null && callee.isMyself()) {
            if (callback != null) {
                callback.onError(500, "cannot call self");
            }
            return;
        }

        if (callback != null) {
            PBXCallManager.getInstance().setCallbackHash(callback.hashCode());
            Log.i(TAG, "startCall: callback hash={}", callback.hashCode());
        }
        ChatClientImpl.getInstance().startPBXCall(callee, parentBizId, callback);
    }

    /**
     * A null call is ignored without calling back.
     */
    public void joinPBXCall(Call call, com.belrazo.sdk.common.ApiCallback<CallSession> callback) {
        Log.i(TAG, "joinPBXCall, call={}", call);
        if (call != null) {
            ChatClientImpl.getInstance().joinCall(call, callback);
        }
    }

    /**
     * Rejects a null or non-meet binder with code 0, then loads the binder.
     * ScheduledMeetBinderCallback carries the config and callbacks into the next step after
     * loading.
     */
    public void startScheduledMeet(UserBinder meet, MxSessionProvider.MxSessionConfig config, OnMeetStartCallback listener, OnAudioAutoJoinCallback audioCallback) {
        if (meet == null || !meet.isMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            if (listener != null) {
                listener.onMeetStartFailed(0, "Meet Binder is invalid!");
            }
            return;
        }

        BinderInteractor binderInteractor = new BinderInteractorImpl();
        binderInteractor.init(new ScheduledMeetBinderCallback(this, binderInteractor, config, meet, listener, audioCallback));
        binderInteractor.load(meet, null);
    }

    /**
     * A null meet is ignored silently. If this meet is already the running one, the UI only
     * switches to full screen; otherwise it joins by session key with no audio callback.
     */
    public void joinScheduledMeet(UserBinder meet, OnMeetJoinCallback listener) {
        if (meet == null) {
            Log.w(TAG, "joinScheduledMeet(), <meet> cannot be null!");
            return;
        }

        if (meet.isMeetStarted() && StringUtils.equals(meet.getSessionKey(), getMeetId())) {
            Log.i(TAG, "joinScheduledMeet(), the meet has already started, swith to fullscreen.");
            MeetFloatingViewMgr.getInstance().switchToFullScreen();
            return;
        }

        joinMeet(meet.getSessionKey(), listener, null);
    }

    public void joinMeet(String sessionId, OnMeetJoinCallback listener, OnAudioAutoJoinCallback audioCallback) {
        joinMeet(sessionId, true, listener, audioCallback);
    }

    /**
     * Fetches the session owner's capabilities before joining. Unlike startMeet, a fetch error
     * aborts the join with that error. The owner cap fetched here is what onSessionTimeElapsed
     * measures non-hosts against.
     */
    public void joinMeet(final String sessionId, final boolean speakerOnStart, final OnMeetJoinCallback listener, final OnAudioAutoJoinCallback audioCallback) {
        UserCapInteractorImpl.getInstance().fetchSessionOwnerCap(sessionId, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                joinMeetSession(sessionId, speakerOnStart, listener, audioCallback);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (listener != null) {
                    listener.onMeetJoinFailed(errorCode, message);
                }
            }
        });
    }

    /**
     * Preconditions are checked here, after the asynchronous capability fetch and just before the
     * start request.
     */
    private void startMeetSession(final MxSessionProvider.MxSessionConfig config, final boolean speakerOnStart,
            final OnMeetStartCallback listener, final OnAudioAutoJoinCallback audioCallback) {
        SessionError error = checkMeetPreconditions(null);
        if (error != null) {
            if (listener != null) {
                listener.onMeetStartFailed(error.getErrorCode(), error.getErrorMessage());
            }
            return;
        }

        // Auto recording is on when either the config or the feature config asks for it.
        config.autoRecordEnabled = config.autoRecordEnabled || MXUIFeatureConfig.isAutoRecordingEnabled();

        Log.i(TAG, "startSession begin");
        try {
            MxSessionManager.getInstance().joinSessionWithAccountForApp(application, SDKConstant.BOARD_DOMAIN_URL, SdkFactory.getBinderSdk(), config, onSessionEventListener, new ApiCallback<MxSessionCoreImpl>() {
                @Override
                public void onCompleted(MxSessionCoreImpl core) {
                    Log.i(TAG, "startSession successfully!");
                    // The core is stored before the listeners and helpers run, because isHost,
                    // updateMeetTags, joinChat and joinAudio all read sessionCore.
                    foreground.addListener(LiveMeetManager.this);
                    sessionCore = core;
                    core.setMxSessionEventListener(sessionEventListener);
                    core.setOnRosterRoleChangedListener(roleChangedListener);
                    setProximityEnabled(true);
                    if (isHost()) {
                        // Only the host writes the local meet tag flags to the binder.
                        updateMeetTags();
                    }
                    joinChat();
                    String sessionKey = core.getSessionId();
                    if (listener != null) {
                        listener.onMeetStarted(sessionKey);
                    }
                    // Without VoIP, only a UC call reports failure to audioCallback. With VoIP,
                    // audio joins when auto join is set or the call is audio or UC. When neither
                    // case applies, audioCallback is never called on this path.
                    boolean hasCallFlag = config != null && config.isUCCall;
                    boolean isAudioCall = config != null && config.isAudioCall;
                    if (!MXUIFeatureConfig.hasVOIP()) {
                        if (audioCallback != null && hasCallFlag)
                            audioCallback.onAudioAutoJoinFailed(SessionErrorImp.getError(1025, "audio disabled"));
                    } else if (audioNeedAutoJoin() || isAudioCall || hasCallFlag) {
                        joinAudio(false, speakerOnStart, audioCallback);
                    }
                    // Auto video starts on the front camera, and the flag is cleared at once so it
                    // only applies to this meet.
                    if (videoNeedAutoStart()) {
                        Log.i(TAG, "auto start video.");
                        startVideo(MXCamerasUtil.getFrontCameraId(), null);
                        resetAutoStartVideoFlag();
                    }
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    // UserCapUtil checks the error code for a meet limitation before the listener
                    // is told.
                    UserCapUtil.checkMeetLimitationErrorCode(sessionError.getErrorCode());
                    Log.e(TAG, "Start session failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                    if (listener != null) {
                        listener.onMeetStartFailed(sessionError.getErrorCode(), sessionError.getErrorMessage());
                    }
                    // The per-meet flags are cleared on failure, so they do not carry into the
                    // next attempt.
                    resetAutoJoinAudioFlag();
                    resetAutoStartVideoFlag();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joining the meet that is already running switches to full screen and skips the precondition
     * check. The join request follows in both cases.
     */
    private void joinMeetSession(final String sessionId,
            final boolean speakerOnStart, final OnMeetJoinCallback listener,
            final OnAudioAutoJoinCallback audioCallback) {
        // check precondition
        if (getInst().getMeetId().equals(sessionId)) {
            MeetFloatingViewMgr.getInstance().switchToFullScreen();
        } else {
            SessionError error = checkMeetPreconditions(null);
            if (error != null) {
                if (listener != null) {
                    listener.onMeetJoinFailed(error.getErrorCode(), error.getErrorMessage());
                }
                return;
            }
        }

        MxSessionProvider.MxSessionConfig config = new MxSessionProvider.MxSessionConfig();
        config.sessionId = sessionId;

        try {
            Log.i(TAG, "joinMeetWithAccount begin!");
            MxSessionManager.getInstance().joinSessionWithAccountForApp(application, SDKConstant.BOARD_DOMAIN_URL, SdkFactory.getBinderSdk(), config, onSessionEventListener, new ApiCallback<MxSessionCoreImpl>() {
                @Override
                public void onCompleted(MxSessionCoreImpl core) {
                    Log.i(TAG, "joinMeetWithAccount successfully!");
                    foreground.addListener(LiveMeetManager.this);
                    sessionCore = core;
                    core.setOnRosterRoleChangedListener(roleChangedListener);
                    core.setMxSessionEventListener(sessionEventListener);
                    setProximityEnabled(true);
                    if (listener != null) {
                        listener.onMeetJoined(core.getSessionId());
                    }
                    // The handler is built before the personal-room check, so
                    // joinOthersAfterHostJoined can finish chat, audio and video later when the
                    // host is missing.
                    pendingJoinHandler = new PendingJoinHandler(core, listener, speakerOnStart, audioCallback);

                    // Cancel the notification of this meet.
                    NotificationManager notificationManager = (NotificationManager) ApplicationDelegate.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // The meet's notification id is the session id parsed as an int with
                    // Integer.parseInt.
                    if (null!=core && !TextUtils.isEmpty(core.getSessionId())) {
                        notificationManager.cancel(Integer.parseInt(core.getSessionId()));
                    }

                    BinderObject binderObject = core.getBinderObject();
                    boolean hasHost = false;
                    List<Participant> participants = sessionCore.getParticipants();
                    if (participants != null) {
                        for (Participant p : participants) {
                            if (p != null && ((SessionRoster)p).isHost()) {
                                hasHost = true;
                                break;
                            }
                        }
                    }
                    // In a hostless personal room the listener gets WAITING and pendingJoinHandler
                    // is kept for later.
                    if (binderObject != null && binderObject.isPersonalRoom() && !hasHost) {
                        Log.i(TAG, "joinMeetWithAccount: completed, it is personal room.");
                        if (listener != null) {
                            listener.onPersonalRoomJoined(RoomStatus.WAITING);
                        }
                        return;
                    }

                    // Otherwise the remaining join steps run now and the handler is dropped.
                    pendingJoinHandler.handleSessionJoined();
                    pendingJoinHandler = null;
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    Log.e(TAG, "JoinSessionWithAccountForApp failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                    if (listener != null) {
                        listener.onMeetJoinFailed(sessionError.getErrorCode(), sessionError.getErrorMessage());
                    }

                    resetAutoJoinAudioFlag();
                    resetAutoStartVideoFlag();

                    UserCapUtil.checkJoinMeetLimitationErrorCode(sessionId, sessionError.getErrorCode());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        int sensorType = event.sensor.getType();

        if (sensorType == Sensor.TYPE_PROXIMITY) {
            if (values[0] == 0) {
                turnoffScreen();
            } else {
                turnonScreen();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void setProximityEnabled(boolean enabled) {
        Log.i(TAG, "setProximityEnabled: enabled={}", enabled);
    }

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Creates the proximity wake lock only once. Until this is called, turnoffScreen and
     * turnonScreen do nothing. resetMeetState drops both references, so it has to be called again
     * for each meet that needs it.
     */
    public void initWakeLock() {
        if (powerManager == null) {
            powerManager = (PowerManager) ApplicationDelegate.getContext().getSystemService(Context.POWER_SERVICE);
        }
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MXMeet");
        }
    }

    /**
     * Holds what is needed to finish a join (chat, automatic audio, automatic video), so it can
     * run at once or after a personal room's host arrives.
     */
    private class PendingJoinHandler {

        private MxSessionCoreImpl sessionCore;
        private boolean speakerOnStart;
        private OnAudioAutoJoinCallback audioCallback;

        public PendingJoinHandler(MxSessionCoreImpl sessionCore,
                OnMeetJoinCallback listener,
                boolean speakerOnStart,
                OnAudioAutoJoinCallback audioCallback) {
            this.sessionCore = sessionCore;
            this.speakerOnStart = speakerOnStart;
            this.audioCallback = audioCallback;
        }

        public void handleSessionJoined() {
            joinChat();

            // A UC meet forces the audio join, like the UC flag in startMeetSession.
            boolean hasCallFlag = false;
            if (sessionCore != null) {
                LiveSessionInteractor interactor = sessionCore.getLiveSessionInteractor();
                hasCallFlag = interactor != null && interactor.isUCMeet();
            }
            Log.i(TAG, "invoke: hasCallFlag={}", hasCallFlag);
            // Unlike startMeetSession, the callback always hears back: failure without VoIP, the
            // joinAudio result, or onAudioAutoJoined when no join is needed.
            if (!MXUIFeatureConfig.hasVOIP()) {
                Log.w(TAG, "invoke: VoIP disabled!");
                if (this.audioCallback != null) {
                    this.audioCallback.onAudioAutoJoinFailed(SessionErrorImp.getError(1025, "no VoIP privilege."));
                }
            } else if (LiveMeetManager.this.audioNeedAutoJoin() || hasCallFlag) {
                LiveMeetManager.this.joinAudio(false, speakerOnStart, this.audioCallback);
            } else if (this.audioCallback != null) {
                this.audioCallback.onAudioAutoJoined();
            }
            // Auto video uses the front camera and clears the flag, as in startMeetSession.
            if (LiveMeetManager.this.videoNeedAutoStart()) {
                Log.i(TAG, "auto start video.");
                LiveMeetManager.this.startVideo(MXCamerasUtil.getFrontCameraId(), null);
                LiveMeetManager.this.resetAutoStartVideoFlag();
            }
        }
    }

    /**
     * Runs the deferred join steps once. Later calls do nothing because the handler is cleared.
     */
    public void joinOthersAfterHostJoined() {
        if (pendingJoinHandler != null) {
            pendingJoinHandler.handleSessionJoined();
            pendingJoinHandler = null;
        }
    }


    /**
     * Delegates with no email and no password.
     */
    public void joinSessionAsAnonymousForApp(final String sessionKey, final String nickName, final OnMeetJoinCallback listener) {
        joinSessionAsAnonymousForApp(sessionKey, nickName, null, null, listener);
    }

    /**
     * As above, with the email and the meet password the anonymous user gave.
     */
    public void joinSessionAsAnonymousForApp(final String sessionKey, final String nickName, final String email, final String password, final OnMeetJoinCallback listener) {
        // Only the in-progress check applies here. The online check of checkMeetPreconditions is
        // not used for anonymous joins.
        if (isMeetInProgress()) {
            if (listener != null) {
                listener.onMeetJoinFailed(258, "Another meet is in progress");
            }
            return;
        }
        MxSessionProvider.MxSessionConfig mxSessionConfig = new MxSessionProvider.MxSessionConfig();
        mxSessionConfig.sessionId = sessionKey;
        mxSessionConfig.username = nickName;
        mxSessionConfig.email = email;
        mxSessionConfig.password = password;

        Log.i(TAG, "joinSessionAsAnonymousForApp begin!");
        MxSessionManager.getInstance().joinSessionAsAnonymousForApp(application, SDKConstant.BOARD_DOMAIN_URL, SdkFactory.getBinderSdk(), mxSessionConfig, onSessionEventListener, new ApiCallback<MxSession>() {
            @Override
            public void onCompleted(MxSession session) {
                Log.i(TAG, "joinSessionAsAnonymousForApp successfully!");
                // Unlike the account join, no pending handler is kept and audio and video are not
                // joined automatically. A hostless personal room returns before chat is joined.
                foreground.addListener(LiveMeetManager.this);
                sessionCore = (MxSessionCoreImpl) session;
                sessionCore.setOnRosterRoleChangedListener(roleChangedListener);
                sessionCore.setMxSessionEventListener(sessionEventListener);

                BinderObject binderObject = sessionCore.getBinderObject();
                boolean hasHost = false;
                List<Participant> participants = sessionCore.getParticipants();
                if (participants != null) {
                    for (Participant p : participants) {
                        if (p != null && ((SessionRoster)p).isHost()) {
                            hasHost = true;
                            break;
                        }
                    }
                }
                if (binderObject != null && binderObject.isPersonalRoom() && !hasHost) {
                    Log.i(TAG, "joinMeetWithAccount: completed, it is personal room.");
                    if (listener != null) {
                        listener.onPersonalRoomJoined(RoomStatus.WAITING);
                    }
                    return;
                }

                joinChat();

                if (listener != null) {
                    listener.onMeetJoined(sessionCore.getSessionId());
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                Log.e(TAG, "joinSessionAsAnonymousForApp failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                if (listener != null) {
                    listener.onMeetJoinFailed(sessionError.getErrorCode(), sessionError.getErrorMessage());
                }
                if (UserCapUtil.checkJoinMeetLimitationErrorCode(sessionKey, sessionError.getErrorCode())) {
                    return;
                }

            }
        });
    }

    /**
     * Asks the live-session interactor to turn the current call into a meet. It needs an active
     * session, since sessionCore is used without a null check.
     */
    public void switchCallToMeet(Interactor.Callback<Void> callback) {
        LiveSessionInteractor liveSessionInteractor = getSessionCore().getLiveSessionInteractor();
        if (liveSessionInteractor != null) {
            liveSessionInteractor.switchToMeet(callback);
        }
    }

    /**
     * Expands the VO's lists into the full invite call.
     */
    public void invite(InviteesVO inviteesVO, String message, ApiCallback<Void> callback) {
        invite(inviteesVO.getEmails(), inviteesVO.getUserIds(), inviteesVO.getUniqueIds(), inviteesVO.getTeamIds(),
                inviteesVO.getOrgIds(), message, callback);
    }

    /**
     * Records who was invited, then sends the invitation with the given message. Unique ids
     * replace any earlier list under key_no_org. Org maps are merged key by key, so a later call
     * overwrites an earlier list for the same org. With no session it returns without calling
     * back.
     */
    public void invite(List<String> emails, List<String> userIds, List<String> uniqueIds,
            List<String> teamIds, Map<String, List<String>> orgIds, String message,
            ApiCallback<Void> callback) {
        if (getSessionCore() == null) {
            Log.w(TAG, "Invite to meet failed for session provider is null!");
            return;
        }
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            inviteesByOrg.put("key_no_org", uniqueIds);
        }
        if(orgIds != null && !orgIds.isEmpty()) {
            inviteesByOrg.putAll(orgIds);
        }
        getSessionCore().inviteToMeet(null, emails, userIds, uniqueIds, teamIds, orgIds, message,
                callback);
    }

    // 音频
    public void joinAudio(boolean muted, final boolean speakerOn, final OnAudioAutoJoinCallback joinCallback) {
        // Joins VoIP. It fails with error 1 without a session and reports success at once if
        // already joined. On success a fresh MXAudioManager is built for routing, with the
        // proximity sensor wired unless the meet controller turns monitoring off. It is started
        // with the speaker set by speakerOn.
        if (getSessionCore() == null) {
            Log.e(TAG, "Not in session, joinAudio failed!");
            if (null != joinCallback) {
                joinCallback.onAudioAutoJoinFailed(SessionErrorImp
                        .getError(1));
            }
            return;
        }
        if (getVoipProvider() != null) {
            Log.e(TAG, "Already joined voip, join voip failed!");
            if (null != joinCallback) {
                joinCallback.onAudioAutoJoined();
            }
            return;
        }
        Log.i(TAG, "joinAudio");
        try {
            MxSessionCoreImpl sessionProviderInternal = getSessionCore();
            sessionProviderInternal.joinAudioWithVoip(muted, new VoipProvider
                    .OnVoipEventListener() {
                @Override
                public void onVoipQualityUpdated(VoipProvider provider, List<VoipProvider
                        .VoipQualityData> list) {
                    // Qualities are stored per participant id, and event 1797 carries the raw
                    // list.
                    for (VoipProvider.VoipQualityData item : list) {
                        voipQualities.put(item.participant.getParticipantId(), item);
                    }

                    if (null != list && !list.isEmpty()) {
                        MxMeetBusProvider.AudioEvent event = new MxMeetBusProvider.AudioEvent(1797);
                        event.setTag(list);
                        MxMeetBusProvider.post(event);
                    }
                }

                @Override
                public void onActiveSpeakers(VoipProvider provider, List<Participant>
                        participantList) {
                    // Speaker toasts are skipped while an audio or PBX call is in progress.
                    if (isInCall()) {
                        return;
                    }
                    showActiveSpeakers(participantList);
                }

                @Override
                public void onVoipConnecting(VoipProvider provider) {
                    MxMeetBusProvider.AudioEvent ae = new MxMeetBusProvider.AudioEvent(1800);
                    MxMeetBusProvider.post(ae);
                }

                @Override
                public void onVoipConnected(VoipProvider provider) {
                    MxMeetBusProvider.post(new MxMeetBusProvider.AudioEvent(1794));
                }

                @Override
                public void onVoipDisconnected(VoipProvider provider, SessionError sessionError) {
                    Log.e(TAG, "onAudioLeft and error is " + sessionError);
                    // Dropping the provider lets a later joinAudio start over.
                    voipProvider = null;
                    MxMeetBusProvider.AudioEvent event = new MxMeetBusProvider.AudioEvent(1795);
                    event.param1 = sessionError;
                    MxMeetBusProvider.post(event);
                }


            }, new ApiCallback<VoipProvider>() {
                @Override
                public void onCompleted(VoipProvider provider) {
                    // The auto-join flag is cleared on either outcome, so it only fires once per
                    // meet.
                    resetAutoJoinAudioFlag();
                    voipProvider = (MxVoipProvider) provider;
                    MxMeetBusProvider.post(new MxMeetBusProvider.AudioEvent(1794));

                    // The controller is looked up by meet id; a missing controller counts as
                    // proximity monitoring enabled.
                    MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(getMeetId(), "MeetSessionController");
                    // An earlier audio manager is stopped before it is replaced.
                    if (audioManager != null) {
                        audioManager.stop();
                    }
                    audioManager = new MXAudioManager(ApplicationDelegate.getContext(), true,
                            AndroidUtils.hasTelephony(ApplicationDelegate.getContext()));
                    if (controller == null || controller.getMeetSessionConfig().isProximityMonitoringEnabled()) {
                        audioManager.setSensorEventListener(LiveMeetManager.this);
                    }
                    audioManager.setOnMXAudioStateListener(new MXAudioManager.OnMXAudioStateListener() {
                        @Override
                        public void onScoAudioStateUpdated(int state) {
                            postMeetLog("SCO Audio state updated: " + state);
                        }
                    });
                    audioManager.start(speakerOn);
                    // When the speaker is not wanted, speaker-on is explicitly forced off after
                    // start.
                    if (!speakerOn) {
                        audioManager.forceSpeakerOn(false);
                    }

                    if (null != joinCallback) {
                        joinCallback.onAudioAutoJoined();
                    }
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    Log.e(TAG, "joinAudioWithVoip failed and error=" + sessionError);
                    resetAutoJoinAudioFlag();
                    if (null != joinCallback) {
                        joinCallback.onAudioAutoJoinFailed(sessionError);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the audio call session first. The PBX session is consulted only when there is no
     * audio call session.
     */
    public boolean isInCall() {
        CallSession callSession = MXAudioCallManager.getInstance().getCallSession();
        if (callSession!=null) {
            return callSession.isInCall();
        } else {
            callSession = PBXCallManager.getInstance().getCallSession();
            if (callSession!=null) {
                return callSession.isInCall();
            }
        }
        return false;
    }

    /**
     * Stops audio routing first, then asks VoIP to quit and posts 1795 at once, without waiting
     * for quitVoip's result. With no VoIP, the callback completes at once.
     */
    public void leaveAudio(final ApiCallback<Void> callback) {
        Log.i(TAG, "leaveAudio");
        postMeetLog("leaveAudio callback=" + callback);
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }

        VoipProvider provider = getVoipProvider();
        if (provider != null) {
            provider.quitVoip(callback);
            voipProvider = null;
            MxMeetBusProvider.post(new MxMeetBusProvider.AudioEvent(1795));
        } else {
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    /**
     * Joins meet chat once per session. A failure is only logged and leaves chatProvider null, so
     * a later call can try again.
     */
    public void joinChat() {
        if (getSessionCore() == null) {
            Log.e(TAG, "Session not joined and join chat failed!");
            return;
        }
        if (chatProvider != null) {
            Log.e(TAG, "Already joined chat and join chat failed!");
            return;
        }
        try {
            getSessionCore().joinChat(new ChatProvider.OnChatEventListener() {
                @Override
                public void onReceiveMessages(final ChatProvider provider, final List<ChatMessage> list) {
                    if (list != null) {
                        // Only messages from others raise the unread count. The event still
                        // carries the full list.
                        for (ChatMessage message : list) {
                            Participant sender = message.getSender();
                            if (sender != null && !sender.isMyself()) {
                                unreadMessageCount.incrementAndGet();
                            }
                        }
                    }
                    MxMeetBusProvider.MeetChatEvent event = new MxMeetBusProvider.MeetChatEvent(2058);
                    event.param1 = list;
                    MxMeetBusProvider.post(event);
                }

                @Override
                public void onDeleteMessages(ChatProvider provider, List<ChatMessage> list) {
                    // Deleted messages are forwarded as event 2060 and do not change the unread
                    // count.
                    MxMeetBusProvider.MeetChatEvent event = new MxMeetBusProvider.MeetChatEvent(2060);
                    event.param1 = list;
                    MxMeetBusProvider.post(event);
                }
            }, new ApiCallback<ChatProvider>() {
                @Override
                public void onCompleted(final ChatProvider provider) {
                    Log.i(TAG, "Join chat successfully!");
                    chatProvider = provider;
                }

                @Override
                public void onFailed(final SessionError sessionError) {
                    Log.e(TAG, "Join chat failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 视频
    public void joinVideo(final ApiCallback<Void> callback) {
        // Creates the render view if needed and joins video; videoStatus goes to Joining, then
        // Joined or back to Unspecified. Already joined completes at once. After success
        // checkToJoinOrLeaveVideo runs again and may post 1031 if by then nobody, me included, has
        // video.
        if (getSessionCore() == null) {
            Log.e(TAG, "Session not joined, join video failed!");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }
        if (isVideoSessionJoined()) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        try {
            Log.d(TAG, "joinVideo...");
            videoStatus = VideoStatus.VideoStatusJoining;
            if(videoScreenView == null) {
                videoScreenView = new MXMainScreenView(ApplicationDelegate.getContext());
            }
            getSessionCore().joinVideo(videoScreenView, new ApiCallback<VideoProvider>() {
                @Override
                public void onCompleted(VideoProvider provider) {
                    Log.d(TAG, "joinVideo successfully!");
                    videoStatus = VideoStatus.VideoStatusJoined;
                    if (MXUICustomizer.getOnVideoStatusChangeListener() != null) {
                        MXUICustomizer.getOnVideoStatusChangeListener().onVideoJoined();
                    }
                    videoProvider = (MxVideoProvider) provider;
                    MxMeetBusProvider.MeetRosterEvent event = new MxMeetBusProvider.MeetRosterEvent(1033);
                    event.param1 = Boolean.TRUE;
                    MxMeetBusProvider.post(event);
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    checkToJoinOrLeaveVideo();
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    Log.i(TAG, "joinVideo failed!");
                    videoStatus = VideoStatus.VideoStatusUnspecified;
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }
                }
            });
        } catch (Exception e) {
            videoStatus = VideoStatus.VideoStatusUnspecified;
            e.printStackTrace();
        }
    }

    public void leaveVideo() {
        // The view is detached before the session checks, so it is released even when there is
        // nothing else to leave. quitVideo runs without a callback and local state is cleared at
        // once.
        if (videoScreenView != null) {
            videoScreenView.setOwnerView(null);
            videoScreenView = null;
        }
        if (getSessionCore() == null) {
            Log.e(TAG, "leaveVideo,  mSessionProvider is null");
            return;
        }
        if (getVideoProvider() == null) {
            Log.e(TAG, "leaveVideo failed for video provider is already null!");
            return;
        }
        videoStatus = VideoStatus.VideoStatusLeaving;
        VideoProvider provider = getVideoProvider();
        if (provider != null) {
            provider.quitVideo(null);
        }
        videoProvider = null;
        videoStatus = VideoStatus.VideoStatusLeft;

        if (MXUICustomizer.getOnVideoStatusChangeListener() != null) {
            MXUICustomizer.getOnVideoStatusChangeListener().onVideoLeft();
        }
        myVideoStarted = false;
        MxMeetBusProvider.MeetRosterEvent event = new MxMeetBusProvider.MeetRosterEvent(1033);
        event.param1 = Boolean.FALSE;
        MxMeetBusProvider.post(event);
    }

    /**
     * Needs a session (274) and joined video (1296). myVideoStarted becomes true right after the
     * camera request and is set back to false only if the switch fails. On success event 1032 is
     * posted with TRUE.
     */
    public void turnOnMyVideo(CameraCapture.VideoCaptureSource sourceType, final ApiCallback<Void> callback) {
        Log.i(TAG, "turnOnMyVideo begin");
        if (getSessionCore() == null) {
            Log.e(TAG, "turnOnMyVideo,  mSessionProvider is null");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }
        if (getVideoProvider() == null) {
            Log.e(TAG, "Has not joined video yet!");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(1296));
            }
            return;
        }
        MxVideoProvider videoProvider = getVideoProvider();
        if (videoProvider != null) {
            videoProvider.getCameraCapture().switchOnCamera(sourceType, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "turnOnMyVideo successfully!");

                    MxMeetBusProvider.MeetRosterEvent event = new MxMeetBusProvider.MeetRosterEvent(1032);
                    event.param1 = Boolean.TRUE;
                    MxMeetBusProvider.post(event);
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    Log.e(TAG, "turnOnMyVideo failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                    myVideoStarted = false;
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }
                }
            });
            myVideoStarted = true;
        }
    }

    /**
     * Requests the camera off, then clears the flag and posts 1032 with FALSE without waiting; the
     * callback goes to switchOffCamera. Both guard failures also clear myVideoStarted.
     */
    public void turnOffMyVideo(final ApiCallback<Void> callback) {
        Log.i(TAG, "turnOffMyVideo begin");
        if (getSessionCore() == null) {
            Log.e(TAG, "turnOffMyVideo, mSessionProvider is null");
            myVideoStarted = false;
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }
        if (getVideoProvider() == null) {
            Log.e(TAG, "turnOffMyVideo, Has not joined video yet!");
            myVideoStarted = false;
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(1296));
            }
            return;
        }
        getVideoProvider().getCameraCapture().switchOffCamera(callback);
        myVideoStarted = false;
        MxMeetBusProvider.MeetRosterEvent event = new MxMeetBusProvider.MeetRosterEvent(1032);
        event.param1 = Boolean.FALSE;
        MxMeetBusProvider.post(event);

        Log.i(TAG, "turnOffMyVideo successfully!");
    }

    public boolean isVideoSessionJoining() {
        return videoStatus == VideoStatus.VideoStatusJoining;
    }

    /**
     * Based on the provider, not on videoStatus.
     */
    public boolean isVideoSessionJoined() {
        return videoProvider != null;
    }

    public MxScreenShareProvider getScreenShareProvider() {
        return screenShareProvider;
    }

    public boolean hasTelephony() {
        if (getSessionCore() == null) {
            Log.e(TAG, "Session not joined, hasTelephony failed!");
            return false;
        }
        boolean enabled = Branding.getInstance().hasMeetTelephony();
        Log.i(TAG, "telephony feature is enabled? " + enabled);
        if (!enabled) {
            return false;
        }
        if (getSessionCore().getTelephonyCallinNumbers().size() <= 0) {
            Log.w(TAG, "No telephone numbers!");
            return false;
        }
        Log.i(TAG, "telephony status:" + getSessionCore().getMyself().getCallInStatus());
        return (getSessionCore().getMyself().getCallInStatus() ==
                Participant.CallInStatus.None);
    }

    public VoipProvider getVoipProvider() {
        return voipProvider;
    }

    public MXAudioManager getMXAudioManager() {
        return audioManager;
    }

    public ChatProvider getChatProvider() {
        return chatProvider;
    }

    public MxVideoProvider getVideoProvider() {
        return videoProvider;
    }

    /**
     * Empty list without a session, otherwise the core's list.
     */
    public List<Participant> getAllParticipants() {
        if (getSessionCore() == null) {
            return new ArrayList<>();
        }

        return getSessionCore().getParticipants();
    }

    /**
     * Counts only JOINED participants; invited but absent ones are left out.
     */
    public int getRosterCount() {
        int count = 0;

        List<Participant> rosters = getAllParticipants();
        for (Participant participant : rosters) {
            SessionRoster roster = (SessionRoster) participant;
            if (roster.getInvitedState() == SessionRoster.InviteState.JOINED) {
                ++count;
            }
        }

        return count;
    }

    public boolean isAudioStarted() {
        if (getSessionCore() == null) {
            return false;
        }
        return getSessionCore().isComponentStarted(MxSession.ComponentType.Audio);
    }

    public boolean isFileSharingStarted() {
        if (getSessionCore() == null) {
            return false;
        }
        return getSessionCore().isComponentStarted(MxSession.ComponentType.FilePresenting);
    }

    /**
     * Answers from the component state, except that a presenter with no local provider counts as
     * not sharing.
     */
    public boolean isScreenSharingStarted() {
        MxSessionCoreImpl core = getSessionCore();
        if (core == null) {
            return false;
        }

        if (isPresenter() && getScreenShareProvider() == null) {
            // 主持人已经退出共享后才会走这里，参见quitScreenShare
            Log.d(TAG, "isScreenSharingStarted, false as ScreenShareProvider does not exist");
            return false;
        }

        return core.isComponentStarted(MxSession.ComponentType.ScreenShare);
    }

    public boolean isSharingInProgress() {
        return isFileSharingStarted() || isScreenSharingStarted();
    }

    /**
     * Reads sessionCore under the lock and casts my participant to SessionRoster.
     */
    public SessionRoster getMyRoster() {
        synchronized (lock) {
            if (sessionCore == null) {
                Log.e(TAG, "getMyRoster failed for session provider is null!");
                return null;
            }
            return (SessionRoster) sessionCore.getMyself();
        }
    }

    public SessionRoster getHostRoster() {
        synchronized (lock) {
            if (sessionCore == null) {
                Log.e(TAG, "getHostRoster failed for session provider is null!");
                return null;
            }
            return (SessionRoster) sessionCore.getHostRoster();
        }
    }

    public BinderObject getBinderObject() {
        if (getSessionCore() == null) {
            Log.w(TAG, "getBinderObject failed for session provider is null!");
            return null;
        }

        return getSessionCore().getBinderObject();
    }

    /**
     * Empty string when there is no session or no interactor.
     */
    public String getMeetBinderId() {
        if (getSessionCore() == null) {
            return "";
        }
        LiveSessionInteractor liveSessionInteractor = getSessionCore().getLiveSessionInteractor();
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.getBinderId();
        } else {
            return "";
        }
    }

    public List<PhoneNumberInfo> getTelephonyCallinNumbers() {
        if (getSessionCore() == null) {
            return new ArrayList<>();
        }

        return getSessionCore().getTelephonyCallinNumbers();
    }

    public boolean hasFilesToSave() {
        if (getSessionCore() == null) {
            Log.w(TAG, "hasFilesToSave return false for session provider is null!");
            return false;
        }
        return getSessionCore().hasFilesToSave();
    }

    public boolean isAudioConfReady() {
        if (getSessionCore() == null) {
            Log.w(TAG, "isAudioConfReady return false for session provider is null!");
            return false;
        }
        return getSessionCore().isAudioConfReady();
    }

    /**
     * The mute methods use 259 as their no-session code, unlike the 274 used elsewhere.
     */
    public void muteAll(ApiCallback<Void> callback) {
        if (getSessionCore() == null) {
            Log.w(TAG, "muteAll failed for session provider is null!");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            return;
        }

        getSessionCore().muteAllPeers(callback);
    }

    public void mutePeers(List<Participant> peers, ApiCallback<Void> callback) {
        if (getSessionCore() == null) {
            Log.w(TAG, "mutePeers failed for session provider is null!");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            return;
        }

        getSessionCore().mutePeers(peers, callback);
    }

    public void unmutePeers(List<Participant> peers, ApiCallback<Void> callback) {
        if (getSessionCore() == null) {
            Log.w(TAG, "unmutePeers failed for session provider is null!");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            return;
        }

        getSessionCore().unmutePeers(peers, callback);
    }

    public MxSession.RecordingStatus getRecordingStatus() {
        if (getSessionCore() == null) {
            Log.w(TAG, "Get recording status failed for session provider is null!");
            return MxSession.RecordingStatus.None;
        }
        return getSessionCore().getRecordingStatus();
    }

    // Share files
    public List<EntityBase> getAllPages() {
        // Null, not an empty list, without a session.
        if (getSessionCore() == null) {
            Log.w(TAG, "getAllPages failed for session provider is null!");
            return null;
        }
        return getSessionCore().getAllPages();
    }

    public List<BinderFile> getAllFiles() {
        if (getSessionCore() == null) {
            Log.w(TAG, "getAllPages failed for session provider is null!");
            return null;
        }
        return getSessionCore().getAllFiles();
    }

    public Bitmap getMonitorBitmap() {
        if (getSessionCore() == null) {
            Log.w(TAG, "getMonitorBitmap failed for session provider is null!");
            return null;
        }
        return getSessionCore().getMonitorBitmap();
    }

    /**
     * Turns the interactor callback into an ApiCallback, wrapping code and message in a
     * SessionError. With no session it returns without calling back.
     */
    public void IsSameUser(SessionRoster roster1, SessionRoster roster2, final ApiCallback<Void> callback) {
        if (getSessionCore() == null) {
            Log.w(TAG, "isSameUser call failed for session provider is null!");
            return;
        }
        getSessionCore().IsSameUser(roster1, roster2, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (null != callback) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (null != callback) {
                    callback.onFailed(SessionErrorImp.getError(errorCode, message));
                }
            }
        });
    }

    public void setPresenterTo(SessionRoster participant) {
        if (getSessionCore() == null) {
            Log.w(TAG, "setPresenterTo failed for session provider is null!");
        } else {
            Log.i(TAG, "set presenter to " + participant);
            getSessionCore().setPresenterTo(participant);
        }
    }

    public void fetchMeetRecordingPublicViewUrl(OnRequestPublicViewUrlCallback callback) {
        if (getSessionCore() == null) {
            Log.w(TAG, "fetchMeetRecordingPublicViewUrl failed for session provider is null!");
        } else {
            getSessionCore().fetchMeetRecordingPublicViewUrl(callback);
        }
    }

    public BinderPage getSharingPage() {
        if (getSessionCore() == null) {
            Log.w(TAG, "getSharingPage failed for session provider is null!");
            return null;
        }
        return getSessionCore().getSharingPage();
    }

    /**
     * Per-meet overrides for auto audio and auto video. With null, the MXUIFeatureConfig defaults
     * decide. resetMeetState clears them, and each flag is cleared after its auto join.
     */
    public void setMeetFlags(MXUIFeatureCustomizeConfigure.MeetFlags meetFlags) {
        Log.i(TAG, "setMeetFlags(), flags={}", meetFlags);
        this.meetFlags = meetFlags;
    }

    /**
     * Builds a flags object and stores it on the singleton through the other setter.
     */
    public void setMeetFlags(boolean autoJoinVOIP, boolean autoStartVideo) {
        MXUIFeatureCustomizeConfigure.MeetFlags meetFlags = new MXUIFeatureCustomizeConfigure.MeetFlags();
        meetFlags.autoJoinVOIP = autoJoinVOIP;
        // Attendees without video permission never auto start video
        if (LiveMeetManager.getInst().isAttendee() && !MXUIFeatureConfig.hasVideoForAttendee()) {
            meetFlags.autoStartVideo = false;
        } else {
            meetFlags.autoStartVideo = autoStartVideo;
        }
        LiveMeetManager.getInst().setMeetFlags(meetFlags);
    }

    private MXUIFeatureCustomizeConfigure.MeetFlags meetFlags;

    /**
     * The per-meet flags take priority over the global feature config.
     */
    public boolean audioNeedAutoJoin() {
        if (meetFlags != null) {
            return meetFlags.autoJoinVOIP;
        } else {
            return MXUIFeatureConfig.hasAutoJoinVOIP();
        }
    }

    public boolean videoNeedAutoStart() {
        if (meetFlags != null) {
            return meetFlags.autoStartVideo;
        } else {
            return MXUIFeatureConfig.hasAutoStartVideo();
        }
    }

    public boolean dsNeedAutoStart() {
        return MXUIFeatureConfig.hasAutoStartDS();
    }

    /**
     * A cameraId of -1 fails with code 2. The id is also an index into
     * VideoCaptureSource.values(), so it must lie within that enum's range. With video joined the
     * camera is turned on directly; otherwise video is joined first and the camera turned on from
     * its success. A null callback is replaced by one that only logs.
     */
    public void startVideo(final int cameraId, final ApiCallback<Void> callback) {
        if (cameraId == -1) {
            postMeetLog("<cameraId> invalid!");
            if (callback != null) {
                callback.onFailed(new SessionError() {
                    @Override
                    public int getErrorCode() {
                        return 2;
                    }

                    @Override
                    public String getErrorMessage() {
                        return "<cameraId> invalid!";
                    }
                });
            }
            return;
        }

        if (isVideoSessionJoined()) {
            CameraCapture.VideoCaptureSource captureSource = CameraCapture.VideoCaptureSource.values()[cameraId];
            ApiCallback<Void> defCallback = callback;
            if (defCallback == null) {
                defCallback = new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void param) {
                        Log.i(TAG, "turnOnMyVideo(), success");
                    }

                    @Override
                    public void onFailed(SessionError error) {
                        Log.e(TAG, "turnOnMyVideo(), code={}, message={}", error.getErrorCode(), error.getErrorMessage());
                    }

                };
            }
            turnOnMyVideo(captureSource, defCallback);
            return;
        }

        final ApiCallback<Void> finalCallback = callback;
        joinVideo(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void param) {
                CameraCapture.VideoCaptureSource captureSource = CameraCapture.VideoCaptureSource.values()[cameraId];
                ApiCallback<Void> defCallback = finalCallback;
                if (defCallback == null) {
                    defCallback = new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void param) {
                            Log.i(TAG, "turnOnMyVideo(), success");
                        }

                        @Override
                        public void onFailed(SessionError error) {
                            Log.e(TAG, "turnOnMyVideo(), code={}, message={}", error.getErrorCode(), error.getErrorMessage());
                        }

                    };
                }
                turnOnMyVideo(captureSource, defCallback);
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "joinVideo(), errorCode={}, errorMessage={}",
                        error.getErrorCode(), error.getErrorMessage());

                if (finalCallback != null) {
                    finalCallback.onFailed(error);
                }
            }
        });
    }

    /**
     * Good is assumed for participants without a report yet.
     */
    public VoipProvider.VoipQuality getQualityByParticipantId(String participantId) {
        if (voipQualities.get(participantId) != null) {
            return voipQualities.get(participantId).quality;
        }
        return VoipProvider.VoipQuality.Good;
    }

    public MXMainScreenView getVideoScreenView() {
        return videoScreenView;
    }

    /**
     * Maps the status to the matching start, resume, pause or stop request, none with a callback.
     * Other values do nothing.
     */
    public void setRecordingStatus(MxSessionProvider.MxRecordingStatus newStatus) {
        Log.i(TAG, "setRecordingStatus(), newStatus=" + newStatus);
        if (getSessionCore() == null) {
            Log.w(TAG, "setRecordingStatus(), session provider cannot be null!");
        } else if (newStatus == MxSessionProvider.MxRecordingStatus.STARTED) {
            getSessionCore().startRecording(null);
        } else if (newStatus == MxSessionProvider.MxRecordingStatus.RESUMED) {
            getSessionCore().resumeRecording(null);
        } else if (newStatus == MxSessionProvider.MxRecordingStatus.PAUSED) {
            getSessionCore().pauseRecording(null);
        } else if (newStatus == MxSessionProvider.MxRecordingStatus.STOPPED) {
            getSessionCore().stopRecording(null);
        }
    }
    /**
     * Empty string, not null, without a session; callers compare against it with equals.
     */
    public String getMeetId() {
        if (getSessionCore() == null) {
            return "";
        }
        return getSessionCore().getSessionId();
    }

    /**
     * Domain URL, a slash, then the session id; null without a session.
     */
    public String getMeetUrl() {
        if (getSessionCore() == null) {
            Log.e(TAG, "getMeetUrl failed for session provider is null!");
            return null;
        }
        return String.format("%s/%s", ApplicationDelegate.getInstance().getDomainUrl(),
                getSessionCore().getSessionId());
    }

    /**
     * Sends USER_QUERY_USERBOARD_BY_MEET_KEY for the binder of a meet key, with fetch_latest set
     * from latest. On success the binder has only its id and object id filled, or is null when the
     * response has no data. An empty key returns without calling back.
     */
    public void retrieveMeetBinder(String sessionKey, boolean latest, final Interactor.Callback<UserBinder> callback) {
        if (StringUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "retrieveMeetBinder(), <sessionKey> cannot be empty!");
            return;
        }

        final MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
        if (binderSdk != null) {
            final JsonRequest req = new JsonRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binderSdk.getUserId());
            req.addDataItem("meet_key", sessionKey);
            req.addDataItem("fetch_latest", latest);

            Log.i(TAG, "retrieveMeetBinder(), req={}", req);
            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String obsolete) {
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        JsonResponseData data = response.getDatas();
                        UserBinder binder = null;
                        if (data != null) {
                            binder = new UserBinder();
                            binder.setId(data.stringValueWithKey("id"));
                            binder.setObjectId(binderSdk.getUserId());
                        }
                        if (callback != null) {
                            callback.onCompleted(binder);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(),
                                    response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            // Without a binder SDK this only logs; no callback is made.
            Log.e(TAG, "Binder SDK is not ");
        }
    }

    /**
     * Starts presenting my screen. It fails with 274 without a session and 514 while a provider is
     * held. On success screenShareStartedByMe is set before the provider is stored. On failure, if
     * another share is running, this client joins it as viewer unless it is presenter or sharing
     * is hidden.
     */
    public void startScreenShare(Object params, final ApiCallback<Void> callback) {
        if (getSessionCore() == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }
        if (getScreenShareProvider() != null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(514));
            }
            return;
        }
        try {
            Log.i(TAG, "start screen share begin.");
            getSessionCore().startScreenShare(params, new ScreenShareProvider.OnScreenShareEventListener() {
                @Override
                public void onScreenShareDisconnected(ScreenShareProvider screenShareProvider, SessionError sessionError) {
                    Log.e(TAG, "startScreenShare=>onScreenShareDisconnected and error is " + sessionError);
                    onScreenShareStopped2(sessionError);

                }

                @Override
                public void onScreenShareStopped(ScreenShareProvider screenShareProvider) {
                    Log.i(TAG, "startScreenShare->onScreenShareStopped ");
                    onScreenShareStopped2(null);
                }
            }, new ApiCallback<ScreenShareProvider>() {
                @Override
                public void onCompleted(final ScreenShareProvider screenShareProvider) {
                    Log.i(TAG, "startScreenShare successfully!");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    screenShareStartedByMe = true;
                    onScreenShareStarted(screenShareProvider);
                }

                @Override
                public void onFailed(final SessionError sessionError) {
                    Log.i(TAG, "startScreenShare failed error=" + sessionError);
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }

                    if (isScreenSharingStarted() && !isPresenter() &&
                            !screenShareHidden) {
                        joinScreenShare(null);
                    }
                }
            });

            // If the core already holds a provider when the call returns, the ignored views and
            // the toast listener are attached to it.
            if (getSessionCore().getScreenShareProvider() != null) {
                getSessionCore().getScreenShareProvider().setIgnoreViews(ignoreViewNames);
                getSessionCore().getScreenShareProvider().setScreenShareEventListener(screenShareEventListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows toasts for connecting, paused and resumed screen share; connected is silent.
     */
    private final MxScreenShareProvider.MxOnScreenShareEventListener screenShareEventListener = new MxScreenShareProvider.MxOnScreenShareEventListener() {

        @Override
        public void onScreenShareConnecting(final ScreenShareProvider screenShareProvider) {
            UIDevice.showToastMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Connecting));
        }

        @Override
        public void onScreenShareConnected(ScreenShareProvider shareProvider) {

        }

        @Override
        public void onScreenSharePaused(ScreenShareProvider provider) {
            UIDevice.showToastMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Screen_sharing_paused));
        }

        @Override
        public void onScreenShareResumed(ScreenShareProvider provider) {
            UIDevice.showToastMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Screen_sharing_resumed));
        }
    };

    /**
     * Quits my screen share connection. Error 260 from the quit counts as success. Local state is
     * cleared at once through onScreenShareStopped2, without waiting for the quit result.
     */
    public void quitScreenShare(final ApiCallback<Void> callback) {
        if (getSessionCore() == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            Log.e(TAG, "Not in session, stop screen share failed!");
            return;
        }
        if (getScreenShareProvider() == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        getScreenShareProvider().quitShare(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "Stop screen share successfully!");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                Log.e(TAG, "Stop screen share failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                if (sessionError.getErrorCode() == 260) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }
                }
            }
        });
        onScreenShareStopped2(null);
    }

    /**
     * Ends the share for everyone. Unlike quitScreenShare, local state is cleared only after
     * success or a 260 error.
     */
    public void forceendScreenShare(final ApiCallback<Void> callback) {
        if (getSessionCore() == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            Log.e(TAG, "Not in session, force end screen share failed!");
            return;
        }
        if (getScreenShareProvider() == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        getScreenShareProvider().forceEndShare(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                onScreenShareStopped2(null);
                Log.i(TAG, "Force end screen share successfully!");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                Log.e(TAG, "Force end screen share failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                if (sessionError.getErrorCode() == 260) {
                    onScreenShareStopped2(null);
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }
                }
            }

        });
    }

    /**
     * Joins another participant's screen share as viewer, completing at once if already joined. If
     * sharing was hidden while the join was underway, the new connection is quit right after it is
     * stored.
     */
    public void joinScreenShare(final ApiCallback<Void> callback) {
        if (getSessionCore() == null) {
            Log.e(TAG, "Failed to join screen share for has not joined session yet!");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }
        if (getScreenShareProvider() != null) {
            Log.w(TAG, "Join screen share failed for we has joined screen share already!");
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        try {
            Log.i(TAG, "join screen share begin!");
            getSessionCore().joinScreenShare(new ScreenShareProvider.OnScreenShareEventListener() {
                @Override
                public void onScreenShareDisconnected(ScreenShareProvider screenShareProvider, SessionError sessionError) {
                    Log.e(TAG, "join screen share=>screen share disconnected and error is " + sessionError);
                    onScreenShareStopped2(sessionError);
                }

                @Override
                public void onScreenShareStopped(ScreenShareProvider screenShareProvider) {
                    Log.i(TAG, "join screen share=>screen share stopped!");
                    onScreenShareStopped2(null);
                }
            }, new ApiCallback<ScreenShareProvider>() {
                @Override
                public void onCompleted(final ScreenShareProvider screenShareProvider) {
                    Log.i(TAG, "Join screen share successfully!");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    onScreenShareStarted(screenShareProvider);
                    if (screenShareHidden) {
                        Log.i(TAG, "Screen share was blocked while joining; exiting to avoid " +
                                "race condition.");
                        quitScreenShare(null);
                    }
                }

                @Override
                public void onFailed(final SessionError sessionError) {
                    Log.e(TAG, "Join screen failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }
                }
            });

            if (getSessionCore().getScreenShareProvider() != null) {
                getSessionCore().getScreenShareProvider().setScreenShareEventListener(screenShareEventListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps and outcomes as joinScreenShare.
     */
    public void joinOrRefreshScreenShare(final ApiCallback<Void> callback) {
        if (getSessionCore() == null) {
            Log.e(TAG, "Failed to join screen share for has not joined session yet!");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }
        if (getScreenShareProvider() != null) {
            Log.w(TAG, "Join screen share failed for we has joined screen share already!");
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        try {
            Log.i(TAG, "join screen share begin!");
            getSessionCore().joinScreenShare(new ScreenShareProvider.OnScreenShareEventListener() {
                @Override
                public void onScreenShareDisconnected(ScreenShareProvider screenShareProvider, SessionError sessionError) {
                    Log.e(TAG, "join screen share=>screen share disconnected and error is " + sessionError);
                    onScreenShareStopped2(sessionError);
                }

                @Override
                public void onScreenShareStopped(ScreenShareProvider screenShareProvider) {
                    Log.i(TAG, "join screen share=>screen share stopped!");
                    onScreenShareStopped2(null);
                }
            }, new ApiCallback<ScreenShareProvider>() {
                @Override
                public void onCompleted(final ScreenShareProvider screenShareProvider) {
                    Log.i(TAG, "Join screen share successfully!");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    onScreenShareStarted(screenShareProvider);
                    if (screenShareHidden) {
                        Log.i(TAG, "Screen share was blocked while joining; exiting to avoid " +
                                "race condition.");
                        quitScreenShare(null);
                    }
                }

                @Override
                public void onFailed(final SessionError sessionError) {
                    Log.e(TAG, "Join screen failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }
                }
            });
            if (getSessionCore().getScreenShareProvider() != null) {
                getSessionCore().getScreenShareProvider().setScreenShareEventListener(screenShareEventListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while a share is running and a local provider exists.
     */
    public void resumeScreenShare(boolean resume) {
        if (isScreenSharingStarted() && getScreenShareProvider() != null) {
            getScreenShareProvider().resumeShare(resume, null);
        }
    }

    /**
     * Tags cached from the binder on the first getTagValue in a meet. resetMeetState clears the
     * cache; until then later tag changes are not read again.
     */
    private List<BinderTag> binderTags;
    /**
     * Returns the first tag whose name matches, or defaultValue when there is no session, binder
     * or match.
     */
    public String getTagValue(String tagName, String defaultValue) {
        if (getSessionCore() == null || getBinderObject() == null) {
            return defaultValue;
        }

        if (binderTags == null) {
            binderTags = getBinderObject().getTags();
        }

        if (binderTags != null) {
            for (BinderTag tag : binderTags) {
                if (tag.getName().equals(tagName)) {
                    return tag.getValue();
                }
            }
        }

        return defaultValue;
    }

    /**
     * Writes one boolean tag as "true" or "false" on the meet binder; the result is only logged.
     */
    public void setTag(String tagName, boolean tagValue) {
        if (getSessionCore() == null) {
            Log.w(TAG, "setTag: no session provider!!");
            return;
        }

        if (StringUtils.isEmpty(tagName)) {
            Log.w(TAG, "setTag: key must not be empty!");
            return;
        }

        BinderObject binderObject = getSessionCore().getBinderObject();
        BinderInteractor binderInteractor = new BinderInteractorImpl(binderObject);
        Map<String, String> tags = new HashMap<>();
        tags.put(tagName, Boolean.toString(tagValue));
        binderInteractor.createTags(tags, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "onCompleted: set tag successfully.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "set tag failed. errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Turns the local MXUIMeetTagConfig flags into binder tags and writes them in one createTags
     * call, skipped when every flag is unspecified. Most flags send "1" for 1 and "0" for any
     * other value. participantPanelDisabled, hasAutoJoinMeet, attendeeJoinMeetMuted and both
     * unMute flags send "1" for 0 instead. Example: hasVideo 1 sends MEET_WITHOUT_VIDEO "1";
     * hasAutoJoinMeet 0 sends MEET_AUTO_JOIN_AUDIO "1".
     */
    public void updateMeetTags() {
        if (getSessionCore() == null) {
            return;
        }

        BinderObject binderObject = getSessionCore().getBinderObject();
        BinderInteractor binderInteractor = new BinderInteractorImpl(binderObject);
        MXUIMeetTagConfig.MeetTagsFlags flags = MXUIMeetTagConfig.getInstance().getLocalMeetTagFlags();
        Map<String, String> tags = new HashMap<>();
        // a flag value of 2 means unspecified and is not sent
        if (flags.hasSharingFiles != 2) {
            tags.put("MEET_WITHOUT_SHARE_FILE", flags.hasSharingFiles == 1 ? "1" : "0");
        }
        if (flags.hasSharing != 2) {
            tags.put("MEET_WITHOUT_SHARING", flags.hasSharing == 1 ? "1" : "0");
        }
        if (flags.enableAttendeeAnnotate != 2) {
            tags.put("MEET_ATTENDEE_WITHOUT_ANNOTATE", flags.enableAttendeeAnnotate == 1 ? "1" : "0");
        }
        if (flags.hasInviteParticipants != 2) {
            tags.put("MEET_WITHOUT_INVITE", flags.hasInviteParticipants == 1 ? "1" : "0");
        }
        if (flags.hasVideo != 2) {
            tags.put("MEET_WITHOUT_VIDEO", flags.hasVideo == 1 ? "1" : "0");
        }
        if (flags.hasAudio != 2) {
            tags.put("MEET_WITHOUT_AUDIO", flags.hasAudio == 1 ? "1" : "0");
        }
        if (flags.hasInviteForAttendee != 2) {
            tags.put("MEET_ATTENDEE_WITHOUT_INVITE", flags.hasInviteForAttendee == 1 ? "1" : "0");
        }
        if (flags.participantPanelDisabled != 2) {
            tags.put("MEET_WITHOUT_PARTICIPANT", flags.participantPanelDisabled == 0 ? "1" : "0");
        }
        if (flags.hasAutoJoinMeet != 2) {
            tags.put("MEET_AUTO_JOIN_AUDIO", flags.hasAutoJoinMeet == 0 ? "1" : "0");
        }
        if (flags.hasUnmuteForAttendee != 2) {
            tags.put("MEET_ATTENDEE_AUDIO_WITHOUT_UNMUTE", flags.hasUnmuteForAttendee == 1 ? "1" : "0");
        }
        if (flags.attendeeJoinMeetMuted != 2) {
            tags.put("MEET_ATTENDEE_AUDIO_MUTEONENTRY", flags.attendeeJoinMeetMuted == 0 ? "1" : "0");
        }
        if (flags.hasVideoForAttendee != 2) {
            tags.put("MEET_ATTENDEE_WITHOUT_VIDEO", flags.hasVideoForAttendee == 1 ? "1" : "0");
        }
        if (flags.unMuteAttendeeForHost != 2) {
            tags.put("MEET_HOST_ENABLE_UNMUTE_ALL", flags.unMuteAttendeeForHost == 0 ? "1" : "0");
        }
        if (flags.unMuteAttendeeForPresenter != 2) {
            tags.put("MEET_PRESENTER_ENABLE_UNMUTE_ALL", flags.unMuteAttendeeForPresenter == 0 ? "1" : "0");
        }

        if (tags.size() > 0) {
            // Both outcomes of the tag write are ignored.
            binderInteractor.createTags(tags, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * Acts only with a session, a running share and a local provider.
     */
    public void pauseScreenShare(boolean pause) {
        if (getSessionCore() == null) {
            return;
        }
        if (isScreenSharingStarted() && getScreenShareProvider() != null) {
            getScreenShareProvider().pauseShare(pause, null);
        }

    }

    /**
     * Count of chat messages from others. onReceiveMessages increments it; resetUnreadMessageCount
     * and resetMeetState set it to zero.
     */
    private AtomicInteger unreadMessageCount = new AtomicInteger(0);

    public int getUnreadMessageCount() {
        return unreadMessageCount.get();
    }

    public void resetUnreadMessageCount() {
        unreadMessageCount.set(0);
    }

    /**
     * Same pattern as the other start* share methods: fail with 274 without a session, join file
     * presenting if not joined, then run the share helper. Join failures go to the callback.
     */
    public void startShareExistedFiles(final ApiCallback<Void> callback) {
        Log.d(TAG, "startShareExistedFiles");
        if (getSessionCore() == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }

        if (getFilePresentingProvider() == null) {
            joinFileShare(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share existed files, join file share successfully!");
                    shareExistingFiles(callback);
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }
                    Log.e(TAG, "start share existed files failed, join file share failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                }
            });
        } else {
            shareExistingFiles(callback);
        }

    }

    /**
     * The board size is the device width and height, read when sharing.
     */
    public void startShareWhiteBoard(final String title, final ApiCallback<Void> callback) {
        Log.d(TAG, "startShareWhiteBoard");
        if (getSessionCore() == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }

        if (getFilePresentingProvider() == null) {
            joinFileShare(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share WhiteBoard, join file share successfully!");
                    int[] size = AndroidUtils.getWidthAndHeight(application);
                    shareWhiteBoard(size[0], size[1], title, callback);
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }
                    Log.e(TAG, "start share WhiteBoard failded, join file share failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                }
            });
        } else {
            int[] size = AndroidUtils.getWidthAndHeight(application);
            shareWhiteBoard(size[0], size[1], title, callback);
        }
    }

    /**
     * A true result from checkFileSize rejects the file with 772, before the session is checked.
     */
    public void startShareWithFile(final String filePath, final ApiCallback<Void> callback) {
        Log.d(TAG, "startShareWithFile");
        if (UserCapUtil.checkFileSize(filePath)) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(772));
            }
            return;
        }
        if (getSessionCore() == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }
        if (getFilePresentingProvider() == null) {
            joinFileShare(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share files, join file share successfully!");
                    shareFile(filePath, callback);
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }
                    Log.e(TAG, "start share files failded, join file share failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                }
            });
        } else {
            shareFile(filePath, callback);
        }
    }

    /**
     * Checks the video's size like startShareWithFile, then joins file presenting if needed.
     */
    public void startShareVideoFile(final String videoPath, final String thumbPath, final long videoDuration, final long pendingHandle, final String name,
            final String type, final long sizeInBytes, final ApiCallback<Void> callback) {
        Log.d(TAG, "startShareVideoFile");
        if (UserCapUtil.checkFileSize(videoPath)) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(772));
            }
            return;
        }
        if (getSessionCore() == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }
        if (getFilePresentingProvider() == null) {
            joinFileShare(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share video file, join file share successfully!");
                    shareVideoFile(videoPath, thumbPath, videoDuration, pendingHandle, name, type, sizeInBytes, callback);
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }
                    Log.e(TAG, "start share video file failded, join file share failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                }
            });
        } else {
            shareVideoFile(videoPath, thumbPath, videoDuration, pendingHandle, name, type, sizeInBytes, callback);
        }
    }

    /**
     * Logs a missing session before failing with 274; otherwise follows the usual join-then-share
     * steps.
     */
    public void startShareBinderFiles(final String sessionKey, final List<BinderFile> files,
            final ApiCallback<Void> callback) {
        Log.d(TAG, "startShareBinderFiles");
        if (getSessionCore() == null) {
            Log.e(TAG, "startShareBinderFiles sessionProvider is invalid");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }
        if (getFilePresentingProvider() == null) {
            joinFileShare(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share binder files, join file share successfully!");
                    shareBinderFiles(sessionKey, files, callback);
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }
                    Log.e(TAG, "start share binder files failded, join file share failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                }
            });
        } else {
            shareBinderFiles(sessionKey, files, callback);
        }

    }

    public void startShareWebNote(final String title, final String content, final ApiCallback<Void> callback) {
        Log.d(TAG, "startShareWebNote");
        if (UserCapUtil.checkFileSize(title)) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(772));
            }
            return;
        }
        if (getSessionCore() == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }
        if (getFilePresentingProvider() == null) {
            joinFileShare(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share web note, join file share successfully!");
                    shareWebNote(title, content, callback);
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }
                    Log.e(TAG, "start share web note failded, join file share failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                }
            });
        } else {
            shareWebNote(title, content, callback);
        }
    }

    /**
     * Joins file presenting if needed, then shares the URL.
     */
    public void startShareUrlFile(final String sessionKey, final String url, final ApiCallback<Void> callback) {
        Log.d(TAG, "startShareUrlFile");
        if (getSessionCore() == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }
        if (getFilePresentingProvider() == null) {
            joinFileShare(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share url files, join file share successfully!");
                    shareUrlFile(sessionKey, url, callback);
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }
                    Log.e(TAG, "start share url files failded, join file share failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                }
            });
        } else {
            shareUrlFile(sessionKey, url, callback);
        }
    }

    /**
     * Joins file presenting if needed, then shares the location.
     */
    public void startShareGeoLocation(final String sessionKey, final String latitude, final long latitudeRef, final long longitude, final String longitudeRef,
            final Map<String, String> locationData, final ApiCallback<Void> callback) {
        Log.d(TAG, "startShareGeoLocation");
        if (getSessionCore() == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }
        if (getFilePresentingProvider() == null) {
            joinFileShare(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share geo location, join file share successfully!");
                    shareGeoLocation(sessionKey, latitude, latitudeRef, longitude, longitudeRef, locationData, callback);
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }
                    Log.e(TAG, "start share geo location failded, join file share failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                }
            });
        } else {
            shareGeoLocation(sessionKey, latitude, latitudeRef, longitude, longitudeRef, locationData, callback);
        }
    }


    /**
     * Joins file presenting if needed, then shares the agent folder.
     */
    public void startShareAgentFiles(final XeAgent agent, final Entry folder, final ApiCallback<Void> callback) {
        Log.d(TAG, "startShareAgentFiles");
        if (getSessionCore() == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }
        if (getFilePresentingProvider() == null) {
            joinFileShare(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Start share agent files, join file share successfully!");
                    shareAgentFiles(agent, folder, callback);
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }
                    Log.e(TAG, "start share agent files failded, join file share failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                }
            });
        } else {
            shareAgentFiles(agent, folder, callback);
        }
    }

    /**
     * Like quitScreenShare, error 260 counts as success and the provider is dropped right after
     * the request.
     */
    public void quitFileShare(final ApiCallback<Void> callback) {
        if (getSessionCore() == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }
        if (getFilePresentingProvider() == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        getFilePresentingProvider().quitShare(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (sessionError.getErrorCode() == 260) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }
                }
            }
        });
        filePresentingProvider = null;
    }

    /**
     * Ends presenting for everyone. The provider is dropped only on success or error 260.
     */
    public void endFilePresenting(final ApiCallback<Void> callback) {
        if (getSessionCore() == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }
        if (getFilePresentingProvider() == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        getFilePresentingProvider().endShare(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                filePresentingProvider = null;
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (sessionError.getErrorCode() == 260) {
                    filePresentingProvider = null;
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }
                }
            }
        });
    }

    /**
     * Joins file presenting. If already joined it logs to the server and completes at once. On
     * success it stores the provider and attaches the internal event listener and the annotation
     * tools listener, which both forward to the bus.
     */
    public void joinFileShare(final ApiCallback<Void> callback) {
        Log.d(TAG, "joinFileShare start");
        if (getSessionCore() == null) {
            Log.e(TAG, "Join file presenting failed for has not joined session yet!");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(274));
            }
            return;
        }
        if (getFilePresentingProvider() != null) {
            Log.w(TAG, "Join file presenting failed for has joined file presenting already!");
            getSessionCore().postServerLog(TAG, "joinFileShare start, filePresentingProvider isn't null");
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        try {
            getSessionCore().joinFilePresenting(new FilePresentingProvider.OnFilePresentingEventListener() {
                @Override
                public void onFilePresentingStopped(FilePresentingProvider provider) {
                    // Stopped from the SDK side: the provider is dropped and 518 is posted.
                    filePresentingProvider = null;
                    MxMeetBusProvider.post(new MxMeetBusProvider.MeetShareEvent(518));
                }

                @Override
                public void showFileUploadingDeniedAlert() {
                    MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                            ApplicationDelegate.getString(R.string.File_uploading_denied), null);
                }
            }, new ApiCallback<FilePresentingProvider>() {
                @Override
                public void onCompleted(final FilePresentingProvider provider) {
                    Log.i(TAG, "Join file presenting successfully!");
                    MxFilePresentingProvider presentingProvider = (MxFilePresentingProvider) provider;
                    filePresentingProvider = presentingProvider;
                    presentingProvider.setOnIFilePresentingEventListener(filePresentingEventListener);
                    provider.getToolProvider().setOnToolsEventListener(toolsEventListener);

                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onFailed(final SessionError sessionError) {
                    Log.e(TAG, "Join file presenting failed and error code is " + sessionError.getErrorCode() + ", error message is " + sessionError.getErrorMessage());
                    if (callback != null) {
                        callback.onFailed(sessionError);
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Forwards annotation UI requests to the bus as MeetShareEvents 521 to 527, with provider and
     * geometry in param1 to param4. Page switches post 514. Text-style and bubble-text calls are
     * ignored.
     */
    private MxFilePresentingProvider.OnInternalFilePresentingEventListener filePresentingEventListener = new MxFilePresentingProvider.OnInternalFilePresentingEventListener() {
        @Override
        public void onPickImage(FilePresentingProvider filePresentingProvider) {
            MxMeetBusProvider.MeetShareEvent shareEvent = new MxMeetBusProvider.MeetShareEvent(521);
            shareEvent.param1 = filePresentingProvider;
            MxMeetBusProvider.post(shareEvent);
        }

        @Override
        public void onEditSignature(FilePresentingProvider filePresentingProvider) {
            MxMeetBusProvider.MeetShareEvent shareEvent = new MxMeetBusProvider.MeetShareEvent(522);
            shareEvent.param1 = filePresentingProvider;
            MxMeetBusProvider.post(shareEvent);
        }

        @Override
        public void onShowSelectContextMenu(FilePresentingProvider filePresentingProvider, RectF rectF,
                ShapeDrawStyle shapeDrawStyle, boolean noClipBoardData) {
            MxMeetBusProvider.MeetShareEvent shareEvent = new MxMeetBusProvider.MeetShareEvent(523);
            shareEvent.param1 = filePresentingProvider;
            shareEvent.param2 = rectF;
            shareEvent.param3 = shapeDrawStyle;
            shareEvent.param4 = noClipBoardData;
            MxMeetBusProvider.post(shareEvent);
        }

        @Override
        public void onHideSelectContextMenu(FilePresentingProvider filePresentingProvider) {
            MxMeetBusProvider.MeetShareEvent shareEvent = new MxMeetBusProvider.MeetShareEvent(524);
            shareEvent.param1 = filePresentingProvider;
            MxMeetBusProvider.post(shareEvent);
        }

        @Override
        public void onCreateAudioBubble(FilePresentingProvider filePresentingProvider, Object annotationAudio) {
            MxMeetBusProvider.MeetShareEvent shareEvent = new MxMeetBusProvider.MeetShareEvent(525);
            shareEvent.param1 = filePresentingProvider;
            shareEvent.param2 = annotationAudio;
            MxMeetBusProvider.post(shareEvent);
        }

        @Override
        public void onEditAudioBubble(FilePresentingProvider filePresentingProvider, Object annotationAudio) {
            MxMeetBusProvider.MeetShareEvent shareEvent = new MxMeetBusProvider.MeetShareEvent(526);
            shareEvent.param1 = filePresentingProvider;
            shareEvent.param2 = annotationAudio;
            MxMeetBusProvider.post(shareEvent);
        }

        @Override
        public void onShowBubblePlayIndicator(FilePresentingProvider filePresentingProvider, boolean isPlay, RectF rectF) {
            MxMeetBusProvider.MeetShareEvent shareEvent = new MxMeetBusProvider.MeetShareEvent(527);
            shareEvent.param1 = filePresentingProvider;
            shareEvent.param2 = isPlay;
            shareEvent.param3 = rectF;
            MxMeetBusProvider.post(shareEvent);
        }

        @Override
        public void onShowTextStyleSelectView(FilePresentingProvider filePresentingProvider) {
        }

        @Override
        public void onHideTextStyleSelectView(FilePresentingProvider filePresentingProvider) {

        }

        @Override
        public void onShowBubbleText(FilePresentingProvider filePresentingProvider, String text, float left, float top, Integer fontColor, float fontSize, Integer fillColor, float width, Typeface typeface) {

        }

        @Override
        public void onSharingPageSwitched() {
            MxMeetBusProvider.post(new MxMeetBusProvider.MeetShareEvent(514));
        }
    };

    public MxFilePresentingProvider getFilePresentingProvider() {
        return filePresentingProvider;
    }

    /**
     * Tool type changes post 2305. Undo and redo changes both post 2306, without the enabled flag.
     */
    private AnnotationToolProvider.OnToolsEventListener toolsEventListener = new AnnotationToolProvider.OnToolsEventListener() {
        @Override
        public void onToolTypeChanged(AnnotationToolProvider toolProvider, AnnotationToolProvider.AnnotationToolType newType) {
            MxMeetBusProvider.MeetAnnotationEvent event = new MxMeetBusProvider.MeetAnnotationEvent(2305);
            event.param1 = toolProvider;
            event.param2 = newType;
            MxMeetBusProvider.post(event);
        }

        @Override
        public void onToolUndoChanged(AnnotationToolProvider annotationToolProvider, boolean enabled) {
            MxMeetBusProvider.MeetAnnotationEvent event = new MxMeetBusProvider.MeetAnnotationEvent(2306);
            event.param1 = annotationToolProvider;
            MxMeetBusProvider.post(event);
        }

        @Override
        public void onToolRedoChanged(AnnotationToolProvider annotationToolProvider, boolean enabled) {
            MxMeetBusProvider.MeetAnnotationEvent event = new MxMeetBusProvider.MeetAnnotationEvent(2306);
            event.param1 = annotationToolProvider;
            MxMeetBusProvider.post(event);
        }
    };

    /**
     * Locks by requesting the page editor role and unlocks by removing it. A null page returns
     * without calling back.
     */
    public void lockWebEditor(BinderPage page, boolean lock, final Interactor.Callback<Void> callback) {
        if (page == null) {
            Log.w(TAG, "lockWebEditor(), <page> cannot be null!");
            return;
        }
        PageProfileInteractor interactor = new PageProfileInteractorImpl();
        interactor.init(page, null);

        if (lock) {
            interactor.requestPageEditor(callback);
        } else {
            interactor.removePageEditor(callback);
        }
    }

    /**
     * Same as above, with a callback that only logs.
     */
    public void lockWebEditor(BinderPage page, boolean lock) {
        Interactor.Callback<Void> cb;
        if (lock) {
            cb = new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "requestPageEditor(), completed!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "requestPageEditor(), errorCode={}, message={}", errorCode, message);
                }
            };
        } else {
            cb = new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "removePageEditor(), completed!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "removePageEditor(), errorCode={}, message={}", errorCode, message);
                }
            };
        }
        lockWebEditor(page, lock, cb);
    }

    /**
     * Uploads new HTML for the page's vector. A null page or empty HTML is ignored; the result is
     * only logged.
     */
    public void updateWebNote(BinderPage page, String html) {
        if (page == null || StringUtils.isEmpty(html)) {
            Log.w(TAG, "updateWebNote(), <page> or <path> cannot be null!");
            return;
        }

        PageProfileInteractor interactor = new PageProfileInteractorImpl();
        interactor.init(page, null);
        interactor.updateVector(html, true, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "updateVector(), completed!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateVector(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Starts MeetService with the start action. stopMeetService sends the end action to the same
     * service through startService.
     */
    public void startMeetService(Context context) {
        Log.i(TAG, "startMeetService()");
        Intent serviceIntent = new Intent(context, MeetService.class);
        serviceIntent.setAction("belrazo.intent.action.START_MEET");
        context.startService(serviceIntent);
    }

    public void stopMeetService() {
        Log.i(TAG, "stopMeetService()");
        Intent serviceIntent = new Intent(ApplicationDelegate.getContext(), MeetService.class);
        serviceIntent.setAction("belrazo.intent.action.END_MEET");
        ApplicationDelegate.getContext().startService(serviceIntent);
    }

    @Deprecated
    public void toggleAutoScreenOff(boolean add) {
    }

    /**
     * Turns reference counting off before releasing, so one release undoes any number of earlier
     * acquires.
     */
    public void turnonScreen() {
        if (null != wakeLock) {
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
        }
    }

    /**
     * Acquires only when not already held.
     */
    public void turnoffScreen() {
        if (null != wakeLock) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    public void saveAndLeaveVoip() {
        if (getSessionCore() == null || getSessionCore().getSessionId() == null) {
            return;
        }
        Participant me = getSessionCore().getMyself();
        if (me == null) {
            return;
        }
        Log.i(TAG, "saveAndLeaveVoip: myself={}", me);
        if (me.getVoipStatus() != Participant.VoipStatus.None) {
            GlobalSettings.write("KEY_MEET_SAVED_MUTE_STATUS"
                    , me.getVoipStatus() == Participant.VoipStatus.Mute);
            GlobalSettings.write("KEY_MEET_SAVED_SESSION_ID"
                    , getSessionCore().getSessionId());

            leaveAudio(null);
        }
    }

    public void restoreVoip() {
        boolean mute = GlobalSettings.read("KEY_MEET_SAVED_MUTE_STATUS", false);
        String sessionId = GlobalSettings.read("KEY_MEET_SAVED_SESSION_ID", "");
        GlobalSettings.delete("KEY_MEET_SAVED_MUTE_STATUS");
        GlobalSettings.delete("KEY_MEET_SAVED_SESSION_ID");

        if (getSessionCore() == null) { // we have left session
            return;
        }
        Log.i(TAG, "restoreVoip: sessionId={}", sessionId);
        if (sessionId == null || TextUtils.isEmpty(sessionId)
                || !(sessionId.equals(getSessionCore().getSessionId()))) {
            return;
        }
        Participant me = getSessionCore().getMyself();
        if (me == null) {
            return;
        }
        Log.i(TAG, "restoreVoip: myself={}", me);
        if (me.getVoipStatus() == Participant.VoipStatus.None) {
            systemAudioManager.setMode(AudioManager.MODE_NORMAL);
            joinAudio(mute, true, null);
        }
    }

    /**
     * Puts back the flags saved by disableVoiceInMeeting, or turns both on when voice was not
     * disabled, then posts 1798.
     */
    public void enableVoiceInMeeting() {
        if (voiceInMeetingDisabled) {
            MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().voiceIPEnabled = savedVoiceIPEnabled;
            MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().telephonyEnabled = savedTelephonyEnabled;
        } else {
            MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().voiceIPEnabled = true;
            MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().telephonyEnabled = true;
        }
        voiceInMeetingDisabled = false;
        MxMeetBusProvider.post(new MxMeetBusProvider.AudioEvent(1798));
    }

    /**
     * Saves the current VoIP and telephony flags before turning both off, then posts 1799.
     */
    public void disableVoiceInMeeting() {
        voiceInMeetingDisabled = true;
        savedVoiceIPEnabled = MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().voiceIPEnabled;
        savedTelephonyEnabled = MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().telephonyEnabled;

        MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().voiceIPEnabled = false;
        MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().telephonyEnabled = false;
        MxMeetBusProvider.post(new MxMeetBusProvider.AudioEvent(1799));
    }

    public boolean isMeetUIActive() {
        return meetUIActive;
    }

    public void setMeetUIActive(boolean meetUIActive) {
        this.meetUIActive = meetUIActive;
    }

    private long meetStartTime = 0;

    public long getMeetStartedTimestamp() {
        return meetStartTime;
    }

    public void setMeetStartedTimestamp(long ts) {
        meetStartTime = ts;
    }

    /**
     * Rejoins video on return when others have video or my camera was on when backgrounded. The
     * camera is reopened, and the resume flag cleared, only in the second case and only with a
     * saved source.
     */
    @Override
    public void onBecameForeground() {
        if ((isOtherVideoStarted() || isResumeVideoOnForeground())
                && !isVideoSessionJoined()) {
            joinVideo(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void param) {
                    if (!isResumeVideoOnForeground() || getSavedCaptureSource() == null) {
                        return;
                    }
                    turnOnMyVideo(getSavedCaptureSource(), new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void param) {

                        }

                        @Override
                        public void onFailed(SessionError error) {
                            Log.e(TAG, "Reopen camera failed after switching from background");
                        }
                    });
                    setResumeVideoOnForeground(false);
                }

                @Override
                public void onFailed(SessionError error) {
                    Log.e(TAG, "joinVideo() after switching back from background, errorCode={}, "
                            + "errorMessage={}", error.getErrorCode(), error.getErrorMessage());
                }
            });
        }
    }

    /**
     * Leaves video whenever joined. If my camera was on, its source is saved first, because
     * leaveVideo clears myVideoStarted.
     */
    public void onBecameBackground() {
        if (!isVideoSessionJoined()) {
            return;
        }
        if (isMyVideoStarted()) {
            setSavedCaptureSource(getCaptureSource());
            setResumeVideoOnForeground(true);
        }
        leaveVideo();
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        switch (event.getId()) {
            // session network status changed
            case ActionEvent.ACTION_PROXY_CHANGE:
                resetSession();
                break;
        }
    }

    public void notifyVideoConnecting() {
        UIDevice.showToastMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Connecting));
    }

    /**
     * Clears the same local video state as leaveVideo, without asking the provider to quit. Error
     * 1286 also shows the network toast.
     */
    public void notifyVideoDisconnected(SessionError error) {
        Log.e(TAG, "VideoDisconnected and error is " + error);
        videoProvider = null;
        videoStatus = VideoStatus.VideoStatusLeft;
        if (MXUICustomizer.getOnVideoStatusChangeListener() != null) {
            MXUICustomizer.getOnVideoStatusChangeListener().onVideoLeft();
        }
        myVideoStarted = false;
        MxMeetBusProvider.MeetRosterEvent event = new MxMeetBusProvider.MeetRosterEvent(1033);
        event.param1 = Boolean.FALSE;
        MxMeetBusProvider.post(event);

        if (error != null && error.getErrorCode() == 1286) {
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Unable_To_Join_Video_Please_Check_Your_Network_Connectivity);
        }
    }

    /**
     * The lock and expel calls return without calling back when there is no session.
     */
    public void lockMeet(Interactor.Callback<Void> callback) {
        if (getSessionCore() == null) {
            return;
        }

        getSessionCore().lockMeet(callback);
    }

    public void unlockMeet(Interactor.Callback<Void> callback) {
        if (getSessionCore() == null) {
            return;
        }

        getSessionCore().unlockMeet(callback);
    }

    public boolean isMeetLocked() {
        if (getSessionCore() == null) {
            return false;
        }

        return getSessionCore().isMeetLocked();
    }

    public void expelUser(SessionRoster roster, Interactor.Callback<Void> callback) {
        if (getSessionCore() == null) {
            return;
        }

        getSessionCore().expelUser(roster, callback);
    }

    /**
     * Null without a session.
     */
    public List<SessionRoster> getLeftRoster() {
        if (getSessionCore() != null) {
            return getSessionCore().getLeftRosters();
        }

        return null;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    /**
     * Posts 263, then leaves the session, which resets local state.
     */
    public void cancelReconnect() {
        Log.i(TAG, "cancelReconnect: user click Cancel button");
        MxMeetBusProvider.post(new MxMeetBusProvider.MeetSelfEvent(263));
        leaveMeet((ApiCallback<Void>)null);
    }

    /**
     * Stores the choice first, so a join already underway sees it when it completes. For a
     * presenter nothing else happens; a viewer quits a running share or joins it again.
     */
    public void hideScreenSharing(boolean hide) {
        screenShareHidden = hide;

        if (isPresenter()) {
            return;
        }

        if (hide) {
            if (isScreenSharingStarted()) {
                quitScreenShare(null);
            }
        } else {
            if (isScreenSharingStarted()) {
                joinScreenShare(null);
            }
        }
    }

    public boolean screenShareIsHidden() {
        return screenShareHidden;
    }

}
