/*
 * Pauses the live meeting's VoIP audio while a phone call is active and brings it back afterwards.
 * Call-start callbacks go to handleCallStarted, which leaves VoIP and disables voice only when a
 * LiveMeetManager instance exists. End and missed-call callbacks go to handleCallEnded, which
 * undoes this only if the voipLeft flag shows this receiver did the leaving.
 */
package com.belrazo.binder.ui.meet.misc;

import android.content.Context;

import com.belrazo.binder.ui.base.PhonecallReceiver;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import java.util.Date;

public class CallReceiver extends PhonecallReceiver {

	private static final String TAG = CallReceiver.class.getSimpleName();
	/**
	 * Static, so the flag set when a call starts is seen by whichever instance handles that call's
	 * end.
	 */
	private static boolean voipLeft = false;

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
		Log.i(TAG, "onIncomingCallEnded");
		handleCallEnded();
	}

	@Override
	protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
		Log.i(TAG, "onOutgoingCallEnded");
		handleCallEnded();
	}

	@Override
	protected void onMissedCall(Context ctx, String number, Date start) {
		Log.i(TAG, "onMissedCall");
		handleCallEnded();
	}

	private void handleCallStarted() {
		Log.i(TAG, "callStarted");
		if (LiveMeetManager.getInst() != null) {
			// Set before leaving VoIP so the later end callback knows there is something to
			// restore.
			voipLeft = true;
			LiveMeetManager.postMeetLog("CallReceiver callStarted");
			LiveMeetManager.getInst().saveAndLeaveVoip();
			LiveMeetManager.getInst().disableVoiceInMeeting();
		}
	}

	private void handleCallEnded() {
		Log.i(TAG, "callEnded: isVoipLeft={}", voipLeft);
		// Without the voipLeft check, a call that began with no meeting running would trigger a
		// restore. Clearing the flag first makes a repeated end or missed-call event do nothing.
		if (LiveMeetManager.getInst() != null && voipLeft) {
			voipLeft = false;
			LiveMeetManager.postMeetLog("CallReceiver callEnded");
			LiveMeetManager.getInst().restoreVoip();
			LiveMeetManager.getInst().enableVoiceInMeeting();
		}
	}
}
