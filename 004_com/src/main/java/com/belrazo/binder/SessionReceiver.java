/*
 * On every broadcast it receives, wakes the shared Reactor and then has it schedule its alarm.
 */
package com.belrazo.binder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.transport.Reactor;

public class SessionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        Reactor.getInstance().wakeup();
        Reactor.getInstance().scheduleAlarm();
	}
}
