/*
 * Base for a call built on a MeetSession, listening to the session's reconnect and meet-ended
 * events and keeping reconnecting, hanging-up, ended and in-call flags that subclasses read
 * through protected fields. A call start requested while reconnecting is parked as a pending task
 * and replayed when RECONNECTED arrives. onCallStarted arms a 90-second timer that ends in the
 * subclass's onCallTimeout. releaseSession stops that timer, cleans up the session and drops it,
 * after which the null checks in the other methods return empty results.
 */
package com.belrazo.sdk2.meet;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetParticipantImpl;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractCallSession implements EventListener<MeetSession.ReconnectState>, CallSession {
    private final static String TAG = AbstractCallSession.class.getSimpleName();

    protected MeetSession meetSession;
    protected CallSessionListener callSessionListener;
    protected boolean reconnecting;
    protected Runnable pendingReconnectTask;
    protected boolean hangingUp;
    protected boolean callEnded;
    private Timer timer;
    private TimerTask timerTask;
    private boolean inCall;

    /**
     * The session must not be null, since listeners are registered on it at once; the object
     * starts with inCall set.
     */
    public AbstractCallSession(MeetSession meetSession) {
        this.meetSession = meetSession;
        this.meetSession.setOnReconnectEventListener(this);
        this.meetSession.setOnMeetEndedEventListener(new EventListener<Void>() {
            @Override
            public void onEvent(Void data) {
                onMeetEnded();
            }
        });
        this.inCall = true;
    }

    /**
     * A null listener is treated as detaching and releases the session. A non-null one triggers
     * notifyCallStarted only when more than two participants have joined, so with exactly two
     * joined nothing happens here.
     */
    @Override
    public void setCallSessionListener(CallSessionListener listener) {
        this.callSessionListener = listener;
        if(callSessionListener == null) {
            releaseSession();

        } else {
            int joinedCount = countJoinedParticipants();
            if(joinedCount > 2) {
                notifyCallStarted();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public User getRemoteUser() {
        if(meetSession == null) {
            return null;
        }
        // Returns the first participant whose roster is not the local user. Every participant is
        // cast to MeetParticipantImpl, and one without a roster is skipped.
        List<MeetParticipant> meetParticipants = meetSession.getParticipants();
        if(meetParticipants != null) {
            for(MeetParticipant meetParticipant: meetParticipants) {
                SessionRoster sessionRoster = ((MeetParticipantImpl)meetParticipant).getSessionRoster();
                if(sessionRoster != null && !sessionRoster.isMyself()) {
                    return new UserImpl(sessionRoster);
                }
            }
        }
        return null;
    }

    /**
     * Defer task if reconnecting
     *
     * @return true if reconnecting
     */
    protected boolean deferIfReconnecting() {
        if (reconnecting) {
            Log.w(TAG, "checkReconnecting: reconnecting...");
            // A later call replaces any task already pending, so only one deferred start is kept;
            // onEvent runs and clears it on RECONNECTED.
            pendingReconnectTask = new Runnable() {
                @Override
                public void run() {
                    notifyCallStarted();
                }
            };
            return true;
        }
        return false;
    }

    /**
     * Handle the call start, deferred while the session is reconnecting
     */
    protected void notifyCallStarted() {
        Log.i(TAG, "notifyMeetStarted: mIsCall={}", isInCall());
        if (!isInCall()) {
            Log.w(TAG, "notifyMeetStarted: not in call");
            return;
        }
        if(deferIfReconnecting()) {
            return;
        }
        // Clearing inCall here means a repeated notifyCallStarted logs and returns at the first
        // check.
        pendingReconnectTask = null;
        inCall = false;
    }

    /**
     * Check the participant and hangup if there is no one in the call
     *
     * @return true if the meet was left
     */
    protected boolean endIfAlone() {
        if (meetSession != null && inCall) {
            // Only JOINED participants count, so the local user alone gives 1 and triggers the
            // leave. hangingUp suppresses it while hangup2 is already ending the meet.
            int participantSize = countJoinedParticipants();
            if (participantSize < 2) {
                if (!hangingUp) {
                    // No other participant in the call, leave the meet automatically
                    meetSession.endOrLeaveMeet(null);
                    return true;
                }
            }
        }
        return false;
    }

    protected int countJoinedParticipants() {
        if (meetSession == null) {
            return 0;
        }
        int joinedCount = 0;
        List<MeetParticipant> participants = meetSession.getParticipants();
        if (participants != null) {
            for (MeetParticipant participant : participants) {
                // Participants in any state other than JOINED are skipped.
                if (participant.getState() != MeetParticipant.MeetParticipantState.JOINED) {
                    continue;
                }
                joinedCount++;
            }
        }
        return joinedCount;
    }

    protected int countParticipants() {
        if (meetSession == null) {
            return 0;
        }
        int count = 0;
        List<MeetParticipant> participants = meetSession.getParticipants();
        if (participants != null) {
            // Unlike countJoinedParticipants, this counts every participant regardless of state.
            return participants.size();
        }
        return count;
    }

    /**
     * Starts the call timer; onCallTimeout() is invoked when it elapses.
     */
    protected void onCallStarted() {
        startTimer2();
    }

    protected void releaseSession() {
        // Stops the timer first so no further timeout is scheduled. Afterwards getMeetSession
        // returns null and hangup2 completes at once.
        stopTimer2();
        if(meetSession != null) {
            meetSession.cleanup();
            meetSession = null;
        }
        reconnecting = false;
    }

    private void startTimer2() {
        Log.i(TAG, "startTimer()");
        // Timer and task are created lazily; while a task exists, a second call schedules nothing.
        if (timer == null) {
            timer = new Timer("call_session_timer");
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The schedule repeats every 90000 ms, but the task stops the timer before its
                    // timeout handling. So onCallTimeout runs once, on the timer's background
                    // thread, 90 seconds after the start.
                    stopTimer2();
                    onCallTimeout();
                }
            };
            timer.schedule(timerTask, 90000L, 90000L);
        }
    }

    /**
     * Called from the timer thread once the 90-second call timer elapses.
     */
    protected abstract void onCallTimeout();

    private void stopTimer2() {
        Log.i(TAG, "stopTimer()");
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so it is nulled to let startTimer2 build a
            // new one.
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    @Override
    public boolean isInCall() {
        return inCall;
    }

    @Override
    public void endCall() {
        // Marks the call ended without touching the session or the timer.
        callEnded = true;
        inCall = false;
    }

    @Override
    public void onEvent(MeetSession.ReconnectState reconnectState) {
        switch (reconnectState) {
            case RECONNECTED:
                // reconnecting is cleared before the pending task runs; otherwise
                // notifyCallStarted would defer itself again instead of proceeding.
                reconnecting = false;
                if (pendingReconnectTask != null) {
                    pendingReconnectTask.run();
                    pendingReconnectTask = null;
                }
                break;
            case RECONNECTING:
                reconnecting = true;
                break;
            case RECONNECT_TIMEOUT:
            case RECONNECT_FAILED:
                // Timeout and failure clear the flag but keep any pending task, which then runs
                // only on a later RECONNECTED.
                reconnecting = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void hangup2(ApiCallback<String> listener) {
        Log.i(TAG, "hangup() called with listener = {}", listener);
        // Without a session, the listener is still completed with null, so callers are not left
        // waiting.
        if (meetSession == null) {
            Log.w(TAG, "hangup: invalid meet session");
            if (listener != null) {
                listener.onCompleted(null);
            }
            return;
        }
        // Setting hangingUp stops endIfAlone from issuing a second leave while this one is in
        // progress.
        hangingUp = true;
        meetSession.endOrLeaveMeet(listener);
    }

    @Override
    public MeetSession getMeetSession() {
        return meetSession;
    }

    /**
     * Invoked through the meet-ended listener registered in the constructor.
     */
    public abstract void onMeetEnded();
}
