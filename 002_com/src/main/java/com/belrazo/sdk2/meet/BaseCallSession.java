/*
 * Tracks one call carried by a MeetSession: it counts joined participants, finds the remote peer,
 * and ends or leaves the meet on hangup or when too few users remain. Reconnect state arrives
 * through onEvent, onMeetSelfEvent or onReconnectStateChanged. While a reconnect is under way,
 * notifyMeetStarted is parked in pendingAction and replayed on RECONNECTED. start arms a timer
 * that calls the subclass's onTimeout, and release stops that timer and cleans up and drops the
 * session. Subclasses supply onTimeout and onSessionEnded.
 */
package com.belrazo.sdk2.meet;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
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

public abstract class BaseCallSession implements EventListener, CallSession {
    private final static String TAG = BaseCallSession.class.getSimpleName();

    protected MeetSession meetSession;
    protected CallSession.CallSessionListener callStateListener;
    /**
     * Set true by the constructor and cleared by notifyMeetStarted or destroy; while false,
     * notifyMeetStarted and endIfAlone return early.
     */
    private boolean callActive;
    protected boolean hungUp;
    protected boolean destroyed;

    private Timer timer;
    private TimerTask timerTask;
    protected boolean reconnecting;
    /**
     * Holds at most one deferred action, run and cleared on RECONNECTED.
     */
    protected Runnable pendingAction;

    public BaseCallSession(final MeetSession meetSession) {
        this.meetSession = meetSession;

        this.callActive = true;
    }

    @Override
    public void setCallStateListener(CallSession.CallSessionListener listener) {
        this.callStateListener = listener;

        // A null listener tears down the timer and session. A non-null one fires notifyMeetStarted
        // only when more than two are joined: with 3 joined it fires, with 2 it does not.
        if (this.callStateListener == null) {
            release();
        } else {
            final int joinedUserCount = countJoined();
            if (joinedUserCount > 2) {
                notifyMeetStarted();
            }
        }
    }

    @Override
    public User getPeer() {
        if (meetSession == null) {
            return null;
        }

        final List<MeetParticipant> list = meetSession.getParticipants();
        if (list != null) {
            for (MeetParticipant p : list) {
                // The cast assumes every participant is a MeetParticipantImpl; any other type
                // throws ClassCastException.
                final MeetParticipantImpl meetParticipant = (MeetParticipantImpl) p;
                final SessionRoster roster = meetParticipant.getSessionRoster();

                // The first roster not marked as myself is returned; if every entry is self or has
                // no roster, the result is null.
                if (roster != null && !roster.isMyself()) {
                    return new UserImpl(roster);
                }
            }
        }

        return null;
    }

    protected boolean deferIfReconnecting() {
        if (reconnecting) {
            Log.w(TAG, "checkReconnecting: reconnecting...");

            // This overwrites any earlier pending action, so only the latest is kept, and it
            // re-enters notifyMeetStarted, which checks the call state again.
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

    protected void notifyMeetStarted() {
        Log.i(TAG, "notifyMeetStarted: mIsCall={}", isCallActive());
        if (!isCallActive()) {
            Log.w(TAG, "notifyMeetStarted: not in call");
            return;
        }

        if (deferIfReconnecting()) {
            return;
        }

        pendingAction = null;

        // After this, isCallActive is false, so repeated calls log and return, and endIfAlone
        // stops acting.
        this.callActive = false;
    }

    public void onReconnectStateChanged(final MeetSession.ReconnectState data) {
        switch (data) {
            case RECONNECTED:
                reconnecting = false;

                // reconnecting is cleared first so the replayed notifyMeetStarted is not deferred
                // again.
                if (pendingAction != null) {
                    pendingAction.run();
                    pendingAction = null;
                }
                break;
            case RECONNECTING:
                reconnecting = true;
                break;
            // Failure or timeout leaves pendingAction set; it only runs if a later RECONNECTED
            // arrives.
            case RECONNECT_FAILED:
            case RECONNECT_TIMEOUT:
                reconnecting = false;
                break;
        }
    }

    @Override
    public void hangup2(final ApiCallback<String> apiCallback) {
        Log.i(TAG, "hangup() called with listener = {}", apiCallback);
        if (meetSession == null) {
            Log.w(TAG, "hangup: invalid meet session");
            if (apiCallback != null) {
                apiCallback.onCompleted(null);
            }
            return;
        }

        // Set before ending the meet so endIfAlone does not also end it.
        hungUp = true;

        meetSession.endOrLeaveMeet(apiCallback);
    }

    @Override
    public MeetSession getMeetSession() {
        return meetSession;
    }

    protected boolean endIfAlone() {
        final MeetSession meetSession = getMeetSession();

        if (meetSession == null || !isCallActive()) {
            return false;
        }

        final int joinedUserCount = countJoined();
        // With one joined user and no hangup, the meet is ended without a callback and true is
        // returned; with two joined it returns false.
        if (joinedUserCount < 2 && !hungUp) {
            meetSession.endOrLeaveMeet(null);
            return true;
        }
        return false;
    }

    protected int countJoined() {
        if (meetSession == null) {
            return 0;
        }

        int joinedUserCount = 0;

        final List<MeetParticipant> participants = meetSession.getParticipants();
        if (participants != null) {
            for (MeetParticipant p : participants) {
                // Only JOINED participants count here, whereas countParticipants counts every
                // entry in the list.
                if (p.getState() == MeetParticipant.MeetParticipantState.JOINED) {
                    joinedUserCount++;
                }
            }
        }

        return joinedUserCount;
    }

    protected int countParticipants() {
        if (meetSession == null) {
            return 0;
        }

        int count;
        final List<MeetParticipant> participants = meetSession.getParticipants();
        if (participants != null) {
            count = participants.size();
        } else {
            count = 0;
        }

        return count;
    }

    public void onMeetSelfEvent(final MxMeetBusProvider.MeetSelfEvent event) {
        int id = event.getId();
        // Each listed id maps to one handler as shown; any other id is ignored.
        switch (id) {
            case 257:
                // session ended
                onSessionEnded();
                break;
            case 263:
                onReconnectStateChanged(MeetSession.ReconnectState.RECONNECT_FAILED);
                break;
            case 264:
                onReconnectStateChanged(MeetSession.ReconnectState.RECONNECTED);
                break;
            case 265:
                onReconnectStateChanged(MeetSession.ReconnectState.RECONNECTING);
                break;
            case 266:
                onReconnectStateChanged(MeetSession.ReconnectState.RECONNECT_TIMEOUT);
                break;
        }
    }

    protected void start() {
        startTimer2();
    }

    protected void release() {
        stopTimer2();

        if (meetSession != null) {
            meetSession.cleanup();
            // Once this is null, getPeer returns null, both counts return 0, and hangup2 completes
            // its callback with null.
            meetSession = null;
        }

        reconnecting = false;
    }

    private void startTimer2() {
        Log.i(TAG, "startTimer()");
        // An existing timer and task are reused, so calling start twice does not schedule a second
        // task.
        if (timer == null) {
            timer = new Timer("call_session_timer");
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The task cancels its own timer first, so despite the 90 000 ms period
                    // onTimeout runs once, 90 seconds after start.
                    stopTimer2();

                    onTimeout();
                }
            };
            timer.schedule(timerTask, 90 * 1000, 90 * 1000);
        }
    }

    protected abstract void onTimeout();

    private void stopTimer2() {
        Log.i(TAG, "stopTimer()");
        if (timer != null) {
            // A cancelled Timer cannot be rescheduled, so it is dropped and startTimer2 creates a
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
    public boolean isCallActive() {
        return callActive;
    }

    @Override
    public void destroy() {
        destroyed = true;
        callActive = false;
    }

    public abstract void onSessionEnded();

    @Override
    public void onEvent(Object data) {
        // The cast assumes the event data is a ReconnectState; any other type throws
        // ClassCastException.
        onReconnectStateChanged((MeetSession.ReconnectState) data);
    }
}
