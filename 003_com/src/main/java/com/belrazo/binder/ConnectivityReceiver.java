package com.belrazo.binder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.transport.Reactor;

public class ConnectivityReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Runs for any received intent, without checking its action. The reactor is always woken
        // before its next alarm is scheduled.
        Reactor.getInstance().wakeup();
        
        Reactor.getInstance().scheduleAlarm();
    }
}
