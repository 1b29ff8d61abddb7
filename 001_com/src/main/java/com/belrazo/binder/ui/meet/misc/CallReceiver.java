/*
 * Reacts to phone calls reported by PhonecallReceiver by pausing and later restoring the meeting's
 * VoIP audio. The start of an incoming or outgoing call saves and leaves VoIP and disables meeting
 * voice. An ended or missed call undoes that only if a start was handled first. The static
 * voipLeft flag links the two paths, so the state carries across receiver instances.
 */
package com.belrazo.binder.ui.meet.misc;

import android.content.Context;

import com.belrazo.binder.ui.base.PhonecallReceiver;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import java.util.Date;

public class CallReceiver extends PhonecallReceiver {
    private static final String logTag = CallReceiver.class.getSimpleName();
    /**
     * Set only when a call start actually left VoIP, and cleared on restore. An end with no
     * earlier start, or a second end, therefore does nothing.
     */
    private static boolean voipLeft = false;

    private void handleCallStarted(){
        Log.i(logTag, "callStarted");
        if (LiveMeetManager.getInst() != null) {
            voipLeft = true;
            LiveMeetManager.getInst().saveAndLeaveVoip();
            LiveMeetManager.getInst().disableVoiceInMeeting();
        }
    }

    private void handleCallEnded(){
        Log.i(logTag, "callEnded: isVoipLeft={}", voipLeft);
        if (LiveMeetManager.getInst() != null && voipLeft) {
            voipLeft = false;
            LiveMeetManager.getInst().restoreVoip();
            LiveMeetManager.getInst().enableVoiceInMeeting();
        }
    }

    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
        handleCallStarted();
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        handleCallStarted();
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.i(logTag, "onIncomingCallEnded");
        handleCallEnded();
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.i(logTag, "onOutgoingCallEnded");
        handleCallEnded();
    }

    /**
     * Treated like an ended call, so VoIP is restored if an earlier call start left it.
     */
    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        Log.i(logTag, "onMissedCall");
        handleCallEnded();
    }

}
