/*
 * Keeps a foreground notification up while a meeting is in progress. Tapping the notification
 * reopens LiveMeetActivity with a marker extra, and an END_MEET intent stops the service; onBind
 * returns null, so the service cannot be bound.
 */
package com.belrazo.binder.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.belrazo.binder.R;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.util.Logger;

public class MeetService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("MeetService", "onCreate()");
        // foreground notification to prevent service killed by system
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this);
        notifyBuilder.setSmallIcon(R.drawable.mx_notification_small_icon);
        notifyBuilder.setContentTitle(getString(R.string.mx_notification_title));
        notifyBuilder.setContentText(getString(R.string.Meet_In_Progress));
        Intent intent = new Intent(this, LiveMeetActivity.class);
        intent.putExtra("meet_foreground_notification", true);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent instead
        // of keeping the old ones; request code 0 is reused each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notifyBuilder.setContentIntent(pendingIntent);
        super.startForeground(-1001, notifyBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Only END_MEET stops the service; any other or null intent leaves it running, and the
            // start mode comes from Service's default.
            if ("belrazo.intent.action.END_MEET".equals(action)) {
                super.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
