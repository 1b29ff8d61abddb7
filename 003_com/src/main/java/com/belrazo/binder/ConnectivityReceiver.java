package com.belrazo.binder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.GroupSource.TaskQueue;

public class ConnectivityReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Runs for any received intent, without checking its action. The queue is always reset
        // before it is resumed.
        TaskQueue.getInstance().reset();
        
        TaskQueue.getInstance().resume();
    }
}
