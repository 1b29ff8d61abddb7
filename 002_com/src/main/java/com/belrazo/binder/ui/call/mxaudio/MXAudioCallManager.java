/*
 * Holds the one current CallSession for audio calls and acts as its event listener, republishing
 * meet-started and state-change events on the default EventBus as CallSessionEvent objects.
 * setCallSession registers the manager as the session's listener. When the session reports it has
 * ended, the manager detaches itself, drops the session and resets the stored callback hash to 0.
 * Reconnect events are received but do nothing.
 */
package com.belrazo.binder.ui.call.mxaudio;

import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk.call.model.CallState;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton class to manage MXAudioCall
 */
public class MXAudioCallManager implements CallSession.EventListener {
    private static MXAudioCallManager instance;

    private CallSession callSession;
    private int callbackHash;
    // set while AudioCallActivity exists
    private boolean callActive;

    public static MXAudioCallManager getInstance() {
        // Created lazily on first use; the check is repeated inside the lock so two threads racing
        // here do not both create an instance.
        if (instance == null) {
            synchronized (MXAudioCallManager.class) {
                if (instance == null) {
                    instance = new MXAudioCallManager();
                }
            }
        }
        return instance;
    }

    private MXAudioCallManager() {
    }

    /**
     * Detaches the listener before dropping the reference, so the released session no longer
     * reports to this manager.
     */
    private void releaseCallSession() {
        if (callSession != null) {
            callSession.setEventListener(null);
            callSession = null;
        }
        callbackHash = 0;
    }

    public CallSession getCallSession() {
        return callSession;
    }

    /**
     * Registers this manager as the new session's listener, which routes its events into the
     * EventBus posts below.
     */
    public void setCallSession(CallSession callSession) {
        this.callSession = callSession;
        if (this.callSession != null) {
            this.callSession.setEventListener(this);
        }
    }

    public int getCallbackHash() {
        return callbackHash;
    }

    public void setCallbackHash(int h) {
        callbackHash = h;
    }

    public void setCallActive(boolean active) {
        this.callActive = active;
    }

    @Override
    public void onMeetStarted(CallSession callSession, MeetSession meetSession) {
        CallSessionEvent event = new CallSessionEvent(callSession, CallSessionEventType.MEET_STARTED);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCallSessionReconnecting(CallSession callSession) {

    }

    @Override
    public void onCallSessionReconnected(CallSession callSession) {

    }

    @Override
    public void onCallSessionReconnectFailed(CallSession callSession) {

    }

    @Override
    public void onCallSessionEnded(CallSession callSession) {
        releaseCallSession();
    }

    @Override
    public void onCallStateChanged(CallState callState) {
        // The event carries the stored session rather than a parameter, and the new CallState is
        // put in data for subscribers to read.
        CallSessionEvent event = new CallSessionEvent(callSession, CallSessionEventType.CALL_STATE_CHANGED);
        event.setData(callState);
        EventBus.getDefault().post(event);
    }

    public enum CallSessionEventType {
        MEET_STARTED,
        ENDED,
        CALL_STATE_CHANGED,
    }

    /**
     * data stays null unless set; for CALL_STATE_CHANGED events it holds the CallState.
     */
    public class CallSessionEvent {
        private CallSession callSession;
        private CallSessionEventType eventType;

        private Object data;

        public CallSessionEvent(CallSession callSession, CallSessionEventType eventType) {
            this.callSession = callSession;
            this.eventType = eventType;
        }

        public CallSessionEventType getEventType() {
            return eventType;
        }

        public CallSession getCallSession() {
            return callSession;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public Object getData() {
            return data;
        }
    }
}
