/*
 * Holds one eagerly created SessionManager that listens for MxSession events. Every callback
 * except onSessionLockStateChange only logs the event name, in some cases with the component type
 * or participant. onSessionLockStateChange has an empty body, and no callback keeps state or calls
 * onward.
 */
package com.belrazo.meetsdk.session;

import android.os.Handler;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import java.util.concurrent.ArrayBlockingQueue;

public class SessionManager implements MxSession.OnSessionEventListener {

    /**
     * Created when the class is initialised. The constructor calls new Handler(), so the first use
     * of SessionManager must happen on a thread that has a Looper.
     */
    private static SessionManager instance = new SessionManager();
    private static final String TAG = SessionManager.class.getSimpleName();

    private SessionManager () {
        new Handler();
        MxBinderSdk.ConnectionState connectionState = MxBinderSdk.ConnectionState.DISCONNECTED;
        MxBinderSdk.UserState userState = MxBinderSdk.UserState.NONE;
        new ArrayBlockingQueue<>(5);
        Log.w(TAG, "MxSessionManager");
    }

    /**
     * Returns the same instance every time, with no lazy creation or reset.
     */
    public static SessionManager getInstance() {
        return instance;
    }

    //  implements MxSession.OnSessionEventListener
    @Override
    public void onSessionStartReconnecting(MxSession session) {
        Log.w(TAG, "onSessionStartReconnecting");
    }

    @Override
    public void onSessionReconnected(MxSession session) {
        Log.w(TAG, "onSessionReconnected");
    }

    @Override
    public void onSessionReconnectTimeout(MxSession session) {
        Log.w(TAG, "onSessionReconnectTimeout");
    }

    @Override
    public void onRecordingStatusChanged(MxSession session, MxSession.RecordingStatus status) {
        Log.w(TAG, "onRecordingStatusChanged");
    }

    @Override
    public void onComponentStarted(MxSession session, MxSession.ComponentType type) {
        Log.w(TAG, "onComponentStarted type=" + type);
    }

    @Override
    public void onComponentStopped(MxSession session, MxSession.ComponentType type) {
        Log.w(TAG, "onComponentStopped type=" + type);
    }

    @Override
    public void onSessionLockStateChange(boolean locked) {
    }

    @Override
    public void onParticipantJoined(MxSession session, Participant participant) {
        Log.d(TAG, "onRosterEnter participant=" + participant);
    }

    @Override
    public void onParticipantUpdated(MxSession session, Participant participant) {
        Log.d(TAG, "onRosterUpdate participant=" + participant);
    }

    @Override
    public void onParticipantLeft(MxSession session, Participant participant) {
        Log.d(TAG, "onRosterLeft participant=" + participant);
    }

    @Override
    public void onSessionEnded(MxSession session) {
        Log.w(TAG, "onSessionEnded ");
    }

}
