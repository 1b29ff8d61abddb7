/*
 * Keeps a meet running as a foreground service. On creation it joins the app event bus, posts an
 * ActionEvent and shows an ongoing notification; tapping the notification opens the live meet
 * screen. A start command carrying ACTION_END_MEET stops the service, and on destruction it posts
 * a second ActionEvent before leaving the bus.
 */
package com.belrazo.binder.ui.meet;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXResources;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

public class MeetService extends Service {
    private final static String logTag = MeetService.class.getSimpleName();

    public static final String ACTION_START_MEET = "belrazo.intent.action.START_MEET";
    public static final String ACTION_END_MEET = "belrazo.intent.action.END_MEET";
    public static final String EXTRA_FOREGROUND_NOTIFICATION = "meet_foreground_notification";

    private Resources resources;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(logTag, "onCreate()");
        BusProvider.getInstance().register(this);
        BusProvider.getInstance().post(new ActionEvent(146));
        // The channel ID from ApplicationDelegate lets the builder target a notification channel
        // on platforms that require one.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ApplicationDelegate.getInstance().getNotificationChannelID());
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory("service");
        builder.setSmallIcon(R.drawable.mx_notification_small_icon);
        builder.setColor(OrgBranding.getInstance().getBrandingColor());
        builder.setContentTitle(this.getString(R.string.mx_notification_title));
        builder.setContentText(this.getString(R.string.Meet_In_Progress));
        Intent intent = new Intent(this, Navigator.getActivity(Navigator.LIVE_MEET_ACTIVITY));
        // Tapping the notification delivers this flag as true to the live meet activity.
        intent.putExtra(EXTRA_FOREGROUND_NOTIFICATION, true);
        // FLAG_UPDATE_CURRENT makes a PendingIntent that matches an earlier one take this intent's
        // extras instead of keeping the old ones.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        // Promotes the service to the foreground with this notification, which stays shown while
        // the service runs in the foreground.
        this.startForeground(-1001, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, "onStartCommand(), intent={}", intent);
        // The system may pass a null intent when it restarts the service, so only a non-null
        // intent is checked. Any action other than ACTION_END_MEET, including ACTION_START_MEET,
        // leaves the service running.
        if (intent != null) {
            if (ACTION_END_MEET.equals(intent.getAction())) {
                super.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(logTag, "onDestroy()");
        super.onDestroy();
        BusProvider.getInstance().post(new ActionEvent(147));
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public Resources getResources() {
        // While the field is unset, each call returns a new MXResources that wraps the framework
        // resources.
        if (resources == null)
            return new MXResources(super.getResources());
        return resources;
    }

}
