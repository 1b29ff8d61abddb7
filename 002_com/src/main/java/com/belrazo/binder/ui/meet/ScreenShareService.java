/*
 * Runs screen sharing as a foreground service and holds the MediaProjection built from the
 * capture-permission result passed in its start intent. Callers start it with the ARG_RESULT_CODE
 * and ARG_DATA extras, then bind to it and read the projection through ScreenShareBinder.
 * getMediaProjection returns null until a start intent carrying those extras has been handled on
 * Lollipop or later. Destroying the service removes its notification.
 */
package com.belrazo.binder.ui.meet;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

public class ScreenShareService extends Service {
    /**
     * Extra keys of the start intent: the capture-permission data intent and its result code.
     */
    public static final String ARG_DATA = "data";
    public static final String ARG_RESULT_CODE = "result_code";

    /**
     * Returned by onBind, so bound clients reach this same service instance and its projection.
     */
    public class ScreenShareBinder extends Binder {
        public ScreenShareService getScreenShareService()
        {
            return ScreenShareService.this;
        }
    }

    private MediaProjection mediaProjection;

    private void startForegroundNotification() {
        // The channel id is the package name plus a fixed suffix, and the notification id is the
        // current time cut down to an int.
        final String channelId = ApplicationDelegate.getPackageName() + "$meet";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.mx_notification_small_icon)
                .setColor(OrgBranding.getInstance().getBrandingColor())
                .setContentText(getString(R.string.screen_is_sharing))
                .setWhen(System.currentTimeMillis());

        Notification notification = builder.build();
        int notificationID = (int)System.currentTimeMillis();
        notification.defaults = Notification.DEFAULT_SOUND;

        // start foreground for share screen
        startForeground(notificationID, notification);
   }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ScreenShareBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("ScreenShareService", "onStartCommand() intent={}", intent);
        // Below Lollipop nothing is set up. Otherwise the notification is posted before the
        // projection is requested. A null intent, as when the system restarts the sticky service,
        // leaves the projection unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startForegroundNotification();
            if (intent != null) {
                // A missing result code reads as -1 and a missing data intent as null; both are
                // passed on unchanged.
                int resultCode = intent.getIntExtra(ARG_RESULT_CODE, -1);
                Intent data = intent.getParcelableExtra(ARG_DATA);
                MediaProjectionManager mediaProjectionManager =
                        (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.i("ScreenShareService", "onCreate()");
        super.onCreate();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        Log.i("ScreenShareService", "onDestroy()");
        super.onDestroy();
        // Removes the notification along with the foreground state.
        stopForeground(true);
    }

    public MediaProjection getMediaProjection()
    {
        return mediaProjection;
    }
}
