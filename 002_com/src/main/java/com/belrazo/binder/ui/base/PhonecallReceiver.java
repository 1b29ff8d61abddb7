/*
 * Turns system phone-state broadcasts into call events for subclasses. An outgoing-call broadcast
 * only stores the dialed number. Phone-state broadcasts are mapped to idle (0), ringing (1) or
 * off-hook (2) and passed to updateCallState, which compares the new state with the last one and
 * calls one of the overridable hooks, all empty by default.
 */
package com.belrazo.binder.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.belrazo.util.Log;

import java.util.Date;

public abstract class PhonecallReceiver extends BroadcastReceiver {
    private static final String logTag = PhonecallReceiver.class.getSimpleName();
    /**
     * Call tracking is kept in static fields, so it outlives each receiver instance and is shared
     * by every subclass.
     */
    private static int lastState = 0;
    private static boolean isIncoming = false;
    private static Date callStartTime = null;
    private static String savedNumber = null;

    public PhonecallReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        // A state string matching none of the three constants leaves state at 0, so it is handled
        // as idle.
        int state = 0;
        if ("android.intent.action.NEW_OUTGOING_CALL".equals(intent.getAction())) {
            savedNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
        } else {
            String stateStr = intent.getStringExtra("state");
            String number = intent.getStringExtra("incoming_number");
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                state = 0;
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                state = 2;
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                state = 1;
            }

            this.updateCallState(context, state, number);
        }

    }

    private void updateCallState(Context context, int state, String number) {
        // Repeated broadcasts with an unchanged state are ignored.
        if (lastState != state) {
            switch(state) {
                case 0:
                    Log.i(logTag, "onCallStateChanged: lastState={}, isIncoming={}", lastState, isIncoming);
                    // Going from ringing straight to idle is a missed call. Otherwise isIncoming
                    // chooses which ended hook runs, with the stored start time and the current
                    // time as the end.
                    if (lastState == 1) {
                        this.onMissedCall(context, savedNumber, callStartTime);
                    } else if (isIncoming) {
                        this.onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                    } else {
                        this.onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                    }
                    break;
                case 1:
                    isIncoming = true;
                    callStartTime = new Date();
                    savedNumber = number;
                    break;
                case 2:
                    // Off-hook right after ringing is an answered incoming call, and it keeps the
                    // start time recorded when the phone rang. Any other prior state is an
                    // outgoing call, using the number saved from the outgoing-call broadcast. For
                    // example, ringing, then off-hook, then idle gives onIncomingCallStarted
                    // followed by onIncomingCallEnded.
                    if (lastState != 1) {
                        isIncoming = false;
                        callStartTime = new Date();
                        this.onOutgoingCallStarted(context, savedNumber, callStartTime);
                    } else {
                        this.onIncomingCallStarted(context, number, callStartTime);
                    }
            }

            lastState = state;
        }

    }

    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
    }

    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
    }

    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
    }

    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
    }

    protected void onMissedCall(Context ctx, String number, Date start) {
    }
}
