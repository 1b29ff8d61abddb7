/*
 * Wraps a MeetSession as a call that starts in two-party call mode and can turn into a full meet,
 * covering invites, muting, hang-up, video and many kinds of sharing. Most actions hand their work
 * to the LiveMeetManager singleton. They report back through an sdk ApiCallback, with the current
 * meetSession on success or the SessionError code and message on failure. Reconnect state arrives
 * through onEvent or onSubscribeMeetEvent and can hold notifyMeetStarted back in pendingAction
 * until RECONNECTED. A one-shot 90-second timer started by onCallStarted calls the subclass's
 * onTimerTick, and release stops that timer and drops the session, after which session-dependent
 * methods take their null branches.
 */
package com.belrazo.sdk2.meet;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetParticipantImpl;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the sdk's EventListener for ReconnectState, so reconnect changes reach onEvent.
 * Subclasses supply onTimerTick and onSessionEnded.
 */
public abstract class AbsCallSession implements CallSession, com.belrazo.sdk.common.EventListener<MeetSession.ReconnectState> {
    /**
     * Log tag also used by JoinVideoCallback and TurnOnVideoCallback.
     */
    final static String TAG = "AbsCallSession";

    /**
     * Null after release, and the null checks across the class treat that as no session.
     * TurnOnVideoCallback reads it directly to report the session on success.
     */
    protected MeetSession meetSession;

    /**
     * Set to true in the constructor and only ever set to false, by notifyMeetStarted or
     * switchToMeet. It selects forceEndMeet in hangup and gates endMeetIfAlone.
     */
    private boolean inCall;
    /**
     * The timer and its task are created together in startTimer and cleared together in stopTimer,
     * so both are null whenever no timeout is pending.
     */
    private Timer timer;
    private TimerTask timerTask;

    /** def: 90s */
    public final static int TIMEOUT = 90000;
    /**
     * Set by hangup so that endMeetIfAlone does not send a second end request while a hang-up is
     * already under way.
     */
    protected boolean hangupRequested;
    /**
     * True between RECONNECTING and any of RECONNECTED, RECONNECT_FAILED or RECONNECT_TIMEOUT;
     * release also clears it.
     */
    protected boolean reconnecting;
    /**
     * Cleared when screen sharing fails to start; nothing in this class sets it to true.
     */
    protected boolean screenSharing;
    protected CallSession.EventListener eventListener;
    /**
     * Work held back while reconnecting. It holds at most one action, and a newer one replaces the
     * older. It runs once on RECONNECTED and is not cleared on RECONNECT_FAILED or
     * RECONNECT_TIMEOUT, so it stays queued for a later RECONNECTED.
     */
    protected Runnable pendingAction;

    /**
     * No null check on meetSession here; the methods that call into it check for null themselves.
     */
    public AbsCallSession(final MeetSession meetSession) {
        this.meetSession = meetSession;
        this.inCall = true;
    }

    /**
     * Builds one InviteesVO from User objects and raw id lists, then hands it to
     * LiveMeetManager.invite. Every User must be a UserImpl, since each one is cast to reach its
     * UserObject. Null or empty lists add nothing, every list on the InviteesVO is set even when
     * empty, and duplicates are kept.
     */
    private void sendInvites(List<User> users, List<String> emails,
                             List<String> userIds, List<String> teamIds, boolean force,
                             final ApiCallback<Void> callback) {
        List<String> emailList = new ArrayList<>();
        List<String> userIdList = new ArrayList<>();
        List<String> teamIdList = new ArrayList<>();
        List<String> uniqueIdList = new ArrayList<>();
        InviteesVO inviteesVO = new InviteesVO();
        if (users != null) {
            for (User user : users) {
                UserObject userObject = ((UserImpl) user).getUserObject();
                String email = userObject.getEmail();
                String userId = userObject.getUserId();
                String uniqueId = userObject.getUniqueId();
                // Each user contributes exactly one identifier, chosen in the order email, then
                // userId, then uniqueId. For example, a user with an empty email and userId u1
                // goes into userIdList only, and a user with none of the three is dropped.
                if (!TextUtils.isEmpty(email)) {
                    emailList.add(email);
                } else if (!TextUtils.isEmpty(userId)) {
                    userIdList.add(userId);
                } else if (!TextUtils.isEmpty(uniqueId)) {
                    uniqueIdList.add(uniqueId);
                }
            }
        }
        // Raw emails and user ids are appended after the ones taken from users. Unique ids come
        // only from users, and team ids come only from teamIds.
        if (emails != null && emails.size() > 0) {
            emailList.addAll(emails);
        }
        if (userIds != null && userIds.size() > 0) {
            userIdList.addAll(userIds);
        }
        if (teamIds != null && teamIds.size() > 0) {
            teamIdList.addAll(teamIds);
        }

        inviteesVO.setEmails(emailList);
        inviteesVO.setUserIds(userIdList);
        inviteesVO.setTeamIds(teamIdList);
        inviteesVO.setUniqueIds(uniqueIdList);

        LiveMeetManager.getInst().invite(inviteesVO, null, callback);
    }

    /**
     * Schedules a single timeout TIMEOUT ms (90 s) from now. The period argument never causes a
     * second run, because the task stops the timer before calling onTimerTick. While a task is
     * pending, further calls do nothing, so the countdown is not restarted.
     */
    private void startTimer() {
        Log.i(TAG, "startTimer()");
        if (timer == null) {
            timer = new Timer("call_session_timer");
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Stopping first makes the timeout one-shot and clears both fields, so
                    // onTimerTick can start a new timer. onTimerTick runs on the Timer's
                    // background thread, not on the caller's thread.
                    stopTimer();
                    onTimerTick();
                }
            };
            timer.schedule(timerTask, TIMEOUT, TIMEOUT);
        }
    }

    /**
     * Cancels and forgets both the timer and the task, and does nothing beyond logging when
     * neither exists. Cancelling the Timer lets its background thread end.
     */
    private void stopTimer() {
        Log.i(TAG, "stopTimer()");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Called once per started timer, TIMEOUT ms after onCallStarted, on the timer thread, with the
     * timer already stopped.
     */
    protected abstract void onTimerTick();

    @Override
    public void setEventListener(CallSession.EventListener listener) {
        this.eventListener = listener;
        if (eventListener == null) {
            release();
        } else {
            if (countJoinedParticipants() > 2) {
                notifyMeetStarted();
            }
        }
    }

    @Override
    public User getPeer() {
        if (meetSession == null) return null;
        List<MeetParticipant> participants = meetSession.getParticipants();
        if (participants != null) {
            for (MeetParticipant p : participants) {
                MeetParticipantImpl meetParticipant = (MeetParticipantImpl) p;
                SessionRoster sessionRoster = meetParticipant.getSessionRoster();
                if (sessionRoster != null && !sessionRoster.isMyself()) {
                    return new UserImpl(sessionRoster);
                }
            }
        }
        return null;
    }

    @Override
    public void mute(boolean mute, @NonNull final com.belrazo.sdk.common.ApiCallback<Void> callback) {
        Log.i(TAG, "mute() called with mute = {}, listener = {}", mute, callback);
        if (meetSession != null) {
            ((MeetSessionImpl) meetSession).mute(mute, callback);
        }
    }

    @Override
    public boolean isInCall() {
        return inCall;
    }

    /**
     * While reconnecting, queues notifyMeetStarted to run on RECONNECTED and returns true so the
     * caller stops. Otherwise it returns false and queues nothing.
     */
    protected boolean checkReconnecting() {
        if (reconnecting) {
            Log.w(TAG, "checkReconnecting: reconnecting...");
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    notifyMeetStarted();
                }
            };
            return true;
        }

        return false;
    }

    /**
     * Takes effect only once, because it turns inCall off and later calls then return at the first
     * check. During a reconnect, checkReconnecting holds the call back instead.
     */
    protected void notifyMeetStarted() {
        Log.i(TAG, "notifyMeetStarted: mIsCall={}", isInCall());
        if (!isInCall()) {
            Log.w(TAG, "notifyMeetStarted: not in call");
            return;
        }
        if (checkReconnecting()) {
            return;
        }
        // Drops any queued action, since the held-back work is being done now.
        pendingAction = null;
        inCall = false;
    }

    @Override
    public void switchToMeet() {
        inCall = false;
    }

    @Override
    public void onEvent(final MeetSession.ReconnectState state) {
        switch (state) {
            case RECONNECTING:
                reconnecting = true;
                break;

            case RECONNECTED:
                // reconnecting must be cleared before pendingAction runs. The action is
                // notifyMeetStarted, which would otherwise still see reconnecting as true and
                // queue itself again.
                reconnecting = false;
                if (pendingAction != null) {
                    pendingAction.run();
                    pendingAction = null;
                }
                break;

            case RECONNECT_FAILED:
            case RECONNECT_TIMEOUT:
                // Failure and timeout end the reconnecting state but leave pendingAction in place.
                reconnecting = false;
                break;
        }
    }

    @Override
    public void hangup(com.belrazo.sdk.common.ApiCallback<String> listener) {
        Log.i(TAG, "hangup() called with listener = {}", listener);
        if (meetSession == null) {
            Log.w(TAG, "hangup: invalid meet session");
            if (listener != null) {
                listener.onCompleted(null);
            }
            return;
        }

        hangupRequested = true;
        if (inCall && LiveMeetManager.getInst().getAllParticipants().size() == 2) {
            meetSession.forceEndMeet(listener);
        }
        else {
            meetSession.endOrLeaveMeet(listener);
        }
    }

    /**
     * Ends the session when it is in call mode, fewer than two participants are joined and no
     * hang-up was requested. For example, after the peer leaves only one joined participant
     * remains, so it calls endOrLeaveMeet with no callback and returns true. Every other case
     * returns false, including no session.
     */
    protected boolean endMeetIfAlone() {
        if (meetSession != null && inCall) {
            if (countJoinedParticipants() < 2 && !hangupRequested) {
                meetSession.endOrLeaveMeet(null);
                return true;
            }
        }
        return false;
    }

    @Override
    public void startScreenSharing(com.belrazo.sdk.common.ApiCallback<MeetSession> listener) {
        Log.i(TAG, "startScreenSharing() called with listener = {}", listener);
        LiveMeetManager.getInst().startScreenShare(null, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "startScreenSharing() success");
                if (listener != null) {
                    listener.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "startScreenSharing() failed with errorCode = {}, errorMessage = {}", error.getErrorCode(), error.getErrorMessage());
                screenSharing = false;
                if (listener != null) {
                    listener.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });

    }

    @Override
    public void startWhiteboardSharing(com.belrazo.sdk.common.ApiCallback<MeetSession> listener) {
        // The shared whiteboard is named from the localized Whiteboard string, an underscore and
        // the current local date-time string.
        String whiteboardName = ApplicationDelegate.getString(R.string.Whiteboard) + "_" +
                DateFormatUtil.getLocalDateTimeString(ApplicationDelegate.getContext());
        Log.i(TAG, "startWhiteboardSharing() called with listener = {}, filename = {}", listener, whiteboardName);
        LiveMeetManager.getInst().startShareWhiteBoard(whiteboardName, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "startWhiteboardSharing() success");
                if (listener != null) {
                    listener.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "startWhiteboardSharing() failed with errorCode = {}, errorMessage = {}", error.getErrorCode(), error.getErrorMessage());
                if (listener != null) {
                    listener.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void startMyVideo(CameraCapture.VideoCaptureSource source, final com.belrazo.sdk.common.ApiCallback<MeetSession> listener) {
        Log.i(TAG, "startMyVideo() called with VideoCaptureSource = {}, listener = {}", source != null ? source.getValue() : null, listener);
        if (source == null) {
            if (listener != null)
                listener.onError(0, null);
            return;
        }

        if (LiveMeetManager.getInst().isVideoSessionJoined()) {
            LiveMeetManager.getInst().turnOnMyVideo(source, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "turnOnMyVideo(), success");
                    listener.onCompleted(meetSession);
                }

                @Override
                public void onFailed(SessionError error) {
                    Log.e(TAG, "turnOnMyVideo(), code={}, message={}", error.getErrorCode(), error.getErrorMessage());
                    listener.onError(error.getErrorCode(), error.getErrorMessage());
                }
            });
        } else {
            LiveMeetManager.getInst().joinVideo(new JoinVideoCallback(this, source, listener));
        }
    }

    @Override
    public void addUsers(List<User> users, final com.belrazo.sdk.common.ApiCallback<MeetSession> listener) {
        Log.i(TAG, "addUsers() called with users size = {}, listener = {}", users.size(), listener);
        sendInvites(users, null, null, null, false, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "inviteUsers() success.");
                switchToMeet();
                listener.onCompleted(meetSession);
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "inviteUsers() failed with errorCode = {}, errorMessage = {}.", error.getErrorCode(), error.getErrorMessage());
                listener.onError(error.getErrorCode(), error.getErrorMessage());
            }
        });
    }

    /**
     * Same flow for raw email, user id and team id lists. All three lists must be non-null because
     * their sizes are logged, and listener must be non-null.
     */
    public void addUsers(List<String> emails, List<String> userIds, List<String> teamIds, final com.belrazo.sdk.common.ApiCallback<MeetSession> listener) {
        Log.i(TAG, "addUsers() called with emails size = {}, userIds size = {}, teamIds size = {}, listener = {}", emails.size(), userIds.size(), teamIds.size(), listener);
        sendInvites(null, emails, userIds, teamIds, false, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "inviteUsers() success.");
                switchToMeet();
                listener.onCompleted(meetSession);
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "inviteUsers() failed with errorCode = {}, errorMessage = {}.", error.getErrorCode(), error.getErrorMessage());
                listener.onError(error.getErrorCode(), error.getErrorMessage());
            }
        });
    }

    @Override
    public MeetSession getMeetSession() {
        return meetSession;
    }

    /**
     * Counts every participant whatever its state; returns 0 with no session or no list.
     */
    protected int countParticipants() {
        if (meetSession == null)
            return 0;
        int size = 0;
        List<MeetParticipant> participants = meetSession.getParticipants();
        if (participants != null) {
            size = participants.size();
        }
        return size;
    }

    /**
     * Counts only participants in the JOINED state, returning 0 with no session or no list.
     * setEventListener and endMeetIfAlone make their decisions on this count.
     */
    protected int countJoinedParticipants() {
        if (meetSession == null)
            return 0;
        int size = 0;
        List<MeetParticipant> participants = meetSession.getParticipants();
        if (participants != null) {
            for (MeetParticipant p : participants) {
                if (p.getState() == MeetParticipant.MeetParticipantState.JOINED) {
                    size++;
                }
            }
        }
        return size;
    }

    @Override
    public void startFileSharing(String filePath, final com.belrazo.sdk.common.ApiCallback<MeetSession> listener) {
        Log.i(TAG, "startFileSharing() called with path = {}, listener = {}", filePath, listener);
        LiveMeetManager.getInst().startShareWithFile(filePath, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "startFileSharing() success.");
                listener.onCompleted(meetSession);
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "startFileSharing() failed with errorCode = {}, errorMessage = {}.", error.getErrorCode(), error.getErrorMessage());
                listener.onError(error.getErrorCode(), error.getErrorMessage());
            }
        });
    }

    /**
     * Web note, URL, video file, location, binder file and desktop file sharing all follow one
     * pattern. Each calls the matching LiveMeetManager start method and maps its callback onto the
     * listener, which may be null.
     */
    public void startWebNoteSharing(String url, String filename, final com.belrazo.sdk.common.ApiCallback<MeetSession> listener) {
        Log.i(TAG, "startWebNoteSharing() called with path = {}, fileName = {}", url, filename);

        LiveMeetManager.getInst().startShareWebNote(url, filename, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "startWebNoteSharing() success.");
                if (listener != null) {
                    listener.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "startWebNoteSharing() failed with errorCode = {}, errorMessage = {}.", error.getErrorCode(), error.getErrorMessage());
                if (listener != null) {
                    listener.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    public void startWebUrlSharing(String url, String filename, final com.belrazo.sdk.common.ApiCallback<MeetSession> listener) {
        Log.i(TAG, "startWebUrlSharing: url={}, fileName={}", url, filename);
        LiveMeetManager.getInst().startShareUrlFile(url, filename, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "onCompleted");
                if (listener != null) {
                    listener.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "startWebUrlSharing() failed with errorCode = {}, errorMessage = {}.", error.getErrorCode(), error.getErrorMessage());
                if (listener != null) {
                    listener.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    /**
     * Translates meet bus events into this class's handlers. The meet-ended id calls
     * onSessionEnded, and the four reconnect ids go through onEvent as the matching
     * ReconnectState. Any other id is ignored.
     */
    public void onSubscribeMeetEvent(MxMeetBusProvider.MeetSelfEvent event) {
        switch (event.getId()) {
            case 257: {
                // meet ended
                onSessionEnded();
                break;
            }
            case 265: {
                onEvent(MeetSession.ReconnectState.RECONNECTING);
                break;
            }
            case 263: {
                onEvent(MeetSession.ReconnectState.RECONNECT_FAILED);
                break;
            }
            case 264: {
                onEvent(MeetSession.ReconnectState.RECONNECTED);
                break;
            }
            case 266: {
                onEvent(MeetSession.ReconnectState.RECONNECT_TIMEOUT);
                break;
            }
        }
    }

    /**
     * Called for the meet-ended bus event.
     */
    public abstract void onSessionEnded();

    /**
     * Begins the one-shot timeout that ends in onTimerTick.
     */
    protected void onCallStarted() {
        startTimer();
    }

    /**
     * Stops the timer first so that no further onTimerTick is scheduled for a session being torn
     * down. It then cleans up and drops meetSession, so later calls take their no-session
     * branches, and clears reconnecting.
     */
    protected void release() {
        stopTimer();
        if (meetSession != null) {
            meetSession.cleanup();
            meetSession = null;
        }
        reconnecting = false;
    }

    public void startVideoFileSharing(String filePath, String thumbnailPath, long sourceId, long fid, String siteUrl, String fileName, long bid, com.belrazo.sdk.common.ApiCallback<MeetSession> listener) {

        LiveMeetManager.getInst().startShareVideoFile(filePath, null, sourceId, fid, siteUrl, fileName, bid, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "onCompleted");
                if (listener != null) {
                    listener.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "startVideoFileSharing() failed with errorCode = {}, errorMessage = {}.", error.getErrorCode(), error.getErrorMessage());
                if (listener != null) {
                    listener.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    public void startLocationSharing(String comment, String address, long latitude, long longitude, String mapImageUrl, Map<String, String> mapImageUrlHeader, com.belrazo.sdk.common.ApiCallback<MeetSession> listener) {
        LiveMeetManager.getInst().startShareGeoLocation(comment, address, latitude, longitude, mapImageUrl, mapImageUrlHeader, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "onCompleted");
                if (listener != null) {
                    listener.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "startLocationSharing() failed with errorCode = {}, errorMessage = {}.", error.getErrorCode(), error.getErrorMessage());
                if (listener != null) {
                    listener.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });

    }

    public void startBinderFilesSharing(String binderId, List<BinderFile> files, com.belrazo.sdk.common.ApiCallback<MeetSession> listener) {

        LiveMeetManager.getInst().startShareBinderFiles(binderId, files, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "onCompleted");
                if (listener != null) {
                    listener.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "startBinderFilesSharing() failed with errorCode = {}, errorMessage = {}.", error.getErrorCode(), error.getErrorMessage());
                if (listener != null) {
                    listener.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });


    }


    /**
     * Shares the agent's entry through startShareAgentFiles. On success it reports the meetSession
     * held when the callback fires, which is null if release ran in the meantime.
     */
    public void startDesktopFileSharing(XeAgent agent, Entry entry, UserBinder binder, com.belrazo.sdk.common.ApiCallback<MeetSession> listener) {

        LiveMeetManager.getInst().startShareAgentFiles(agent, entry, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "onCompleted");
                if (listener != null) {
                    listener.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "startBinderFilesSharing() failed with errorCode = {}, errorMessage = {}.", error.getErrorCode(), error.getErrorMessage());
                if (listener != null) {
                    listener.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }


}
