package com.belrazo.binder.audio;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.belrazo.binder.ApplicationDelegate;

/**
 * Process-wide singleton that reports phone call state changes to one listener between
 * startListening() and stopListening(). Off-hook without a ringing phase before it is reported
 * as an outgoing call.
 */
public class PhoneStateMonitor {
    private static PhoneStateMonitor instance = null;

    public interface Listener {
        void onCallStateOffHook();

        void onOutgoingCall();

        void onCallStateIdle();

        void onCallStateRinging();
    }

    private Listener listener;
    private PhoneStateListener stateListener;
    private int lastState = TelephonyManager.CALL_STATE_IDLE;

    private PhoneStateMonitor() {
    }

    public static PhoneStateMonitor getInstance() {
        if (instance == null) {
            synchronized (PhoneStateMonitor.class) {
                if (instance == null) {
                    instance = new PhoneStateMonitor();
                }
            }
        }
        return instance;
    }

    public void startListening(Listener listener) {
        this.listener = listener;
        if (stateListener != null) {
            return;
        }
        TelephonyManager telephonyManager = getTelephonyManager();
        if (telephonyManager == null) {
            return;
        }
        lastState = telephonyManager.getCallState();
        stateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                onStateChanged(state);
            }
        };
        telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void stopListening() {
        listener = null;
        if (stateListener == null) {
            return;
        }
        TelephonyManager telephonyManager = getTelephonyManager();
        if (telephonyManager != null) {
            telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
        }
        stateListener = null;
    }

    private void onStateChanged(int state) {
        if (state == lastState) {
            return;
        }
        int previousState = lastState;
        lastState = state;
        if (listener == null) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                listener.onCallStateRinging();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (previousState == TelephonyManager.CALL_STATE_RINGING) {
                    listener.onCallStateOffHook();
                } else {
                    listener.onOutgoingCall();
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                listener.onCallStateIdle();
                break;
            default:
                break;
        }
    }

    private TelephonyManager getTelephonyManager() {
        Context context = ApplicationDelegate.getContext();
        if (context == null) {
            return null;
        }
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
