/*
 * Process-wide singleton holding the current audio CallSession, a callActive flag and a callback
 * hash, and owning the floating call window. setCallSession registers it as the session's
 * listener; from then on meet start and state changes are reposted as CallSessionEvent objects on
 * the default EventBus, and session end hides the window and drops the session and hash. Tapping
 * the floating window reopens the audio call screen with the window's arguments plus
 * back_from_floating.
 */
package com.belrazo.binder.ui.call.mxaudio;

import android.app.Activity;
import android.os.Bundle;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.billing.CallFloatingViewMgr;
import com.belrazo.binder.ui.call.uc.CallFloatingView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.MeetSession2;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

public class AudioCallManager implements CallFloatingView.OnFloatingViewListener, CallSession.CallSessionListener {

    private final static String TAG = AudioCallManager.class.getSimpleName();

    private static AudioCallManager instance;

    private int callbackHash;
    private CallSession callSession;

    // indicates the call is in progress but without call session instance.
    private boolean callActive;

    private final CallFloatingViewMgr floatingViewMgr;

    public static AudioCallManager getInstance() {
        // The second null check runs under the class lock, so threads that race past the first
        // check still construct the manager once.
        if (instance == null) {
            synchronized (AudioCallManager.class) {
                if (instance == null) {
                    instance = new AudioCallManager();
                }
            }
        }

        return instance;
    }

    private AudioCallManager() {
        Log.i(TAG, "AudioCallManager== new AudioCallManager create");
        // Passing this makes floating-view clicks and lifecycle callbacks arrive in this manager.
        this.floatingViewMgr = CallFloatingViewMgr.createInstance(this);
    }

    public boolean isCallActive() {
        // True while the flag is set, or while a session exists and reports its meet active, for
        // example after the fragment clears the flag when switching to the floating window.
        return callActive || hasActiveCallSession();
    }

    public void setCallActive(boolean active) {
        this.callActive = active;
    }

    public CallSession getCallSession() {
        return callSession;
    }

    private boolean hasActiveCallSession() {
        return callSession != null && callSession.isMeetActive();
    }

    public void setCallSession(CallSession callSession) {
        // A null session is stored without touching listeners; a non-null one gets this manager as
        // its call listener.
        this.callSession = callSession;
        if (this.callSession != null) {
            this.callSession.setCallListener(this);
        }
    }

    public int getCallbackHash() {
        return callbackHash;
    }

    public void setCallbackHash(int callbackHash) {
        this.callbackHash = callbackHash;
    }

    @Override
    public void onFloatingViewClick() {
        Log.i(TAG, "onFloatingViewClick");
        // The window is destroyed first, then the call screen reopens only if a session is still
        // held.
        hideFloatWindow();
        returnFromFloatingView();
    }

    @Override
    public void onFloatingViewCreated() {
    }

    @Override
    public void onFloatingViewDestroyed() {
    }

    public void showFloatWindow(Activity activity, Bundle args) {
        Log.i(TAG, "showFloatWindow   args==" + args);
        floatingViewMgr.showFloatView(activity, args);
    }

    public void hideFloatWindow() {
        floatingViewMgr.destroyFloatView();
    }

    /**
     * -----------------
     * These are callbacks from call session.
     * -----------------
     */
    @Override
    public void onMeetStarted(CallSession callSession, MeetSession2 meetSession) {
        // A started meet replaces the audio call: the floating window goes, the meet screen opens
        // with no extra arguments, and subscribers get MEET_STARTED.
        hideFloatWindow();
        Navigator.navigateToMeet(ApplicationDelegate.getContext(), null);

        CallSessionEvent callSessionEvent = new CallSessionEvent(callSession, CallSessionEventType.MEET_STARTED);
        EventBus.getDefault().post(callSessionEvent);
    }

    @Override
    public void onCallStateChanged(CallState newState) {
        // The event carries the stored callSession field rather than a listener argument, with the
        // new CallState as its data.
        CallSessionEvent callSessionEvent = new CallSessionEvent(callSession, CallSessionEventType.CALL_STATE_CHANGED);
        callSessionEvent.setData(newState);
        EventBus.getDefault().post(callSessionEvent);
    }

    @Override
    public void onCallSessionEnded(CallSession callSession) {
        hideFloatWindow();
        clearCallSession();
    }

    private void returnFromFloatingView() {
        if (this.callSession != null) {
            // Reuses the floating window's arguments, or a fresh Bundle, and marks them
            // back_from_floating so the fragment does not start or join the call again.
            Bundle args = floatingViewMgr.getArguments();
            if (args == null) {
                args = new Bundle();
            }
            args.putBoolean("back_from_floating", true);
            Navigator.navigateToAudioCall(ApplicationDelegate.getContext(), this.callSession.getMeet(), args);
        }
    }

    private void clearCallSession() {
        // Detaching the listener before dropping the reference stops the ended session from
        // calling back into this manager; the hash resets to 0 even when there is no session.
        if (this.callSession != null) {
            this.callSession.setCallListener(null);
            this.callSession = null;
        }

        this.callbackHash = 0;
    }


    /**
     * Payload posted on the EventBus; in this class data is set only for CALL_STATE_CHANGED
     * events.
     */
    public class CallSessionEvent {

        private CallSessionEventType eventType;
        private CallSession callSession;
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

    public enum CallSessionEventType {
        MEET_STARTED,
        ENDED,
        CALL_STATE_CHANGED,
    }

}
