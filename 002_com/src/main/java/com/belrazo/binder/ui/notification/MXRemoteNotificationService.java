/*
 * Runs the push notification side of the app as a foreground service that holds a Wi-Fi lock and
 * drives the SDK through the RemoteServiceDelegate singleton. onCreate attaches the delegate,
 * which sets the cache path, enters the foreground and starts the SDK. onStartCommand then reads
 * the push intent service name and domain overrides from the intent, and restarts the SDK when the
 * domains change. onDestroy leaves the foreground, drops the lock, cleans up the SDK and deletes
 * its cache folder. Binding returns a stub through which a client hands over a binder whose death
 * is watched.
 */
package com.belrazo.binder.ui.notification;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.sdk.common.SDKBizServerFactory;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class MXRemoteNotificationService extends Service {
    private static final String TAG = MXRemoteNotificationService.class.getSimpleName();

    public static final String ACTION_START_NOTIFICATION = "belrazo.intent.action.START_NOTIFICATION";

    public static final String PUSH_INTENT_SERVICE_NAME = "belrazo.push.intentservice";
    public static final String KEY_BASE_DOMAIN = "belrazo.push.base_domain";
    public static final String KEY_HTTPS_DOMAIN = "belrazo.push.https_domain";
    public static final String KEY_WSS_DOMAIN = "belrazo.push.wss_domain";

    public static final String BOOLEAN_NOTIFICATION_CUSTOMISE = "belrazo.intent.boolean.NOTIFICATION_CUSTOMISE";

    private String baseDomain;
    private String httpsDomain;
    private String wssDomain;

    /**
     * Returned from every onBind; the client's binder is stored in remoteBinder and linked to
     * deathRecipient, so the reference is dropped when the client's process dies.
     */
    private final IRemoteNotificationService.Stub binderStub = new IRemoteNotificationService.Stub() {
        @Override
        public void setBinder(IBinder binder) {
            remoteBinder = binder;
            try {
                remoteBinder.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Unlinks before clearing the field; the null check covers a death reported after the
     * reference is already gone.
     */
    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        public void binderDied() {
            Log.d(TAG,"binderDied()");
            if (remoteBinder == null) {
                return;
            }

            remoteBinder.unlinkToDeath(deathRecipient, 0);
            remoteBinder = null;
        }
    };


    /**
     * Binder handed over by a bound client; null until setBinder runs and again after that client
     * dies.
     */
    private IBinder remoteBinder = null;
    private WifiManager.WifiLock wifiLock = null;

    /**
     * The lock is created once and is not reference counted, so extra acquire calls stack nothing
     * and a single release frees it.
     */
    private void acquireWifiLock() {
        Log.d(TAG, "Taking wifi lock");
        if (wifiLock == null) {
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            wifiLock = manager.createWifiLock("Belrazo_Notification_Service");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    private void releaseWifiLock() {
        Log.d(TAG, "Releasing wifi lock");
        if (wifiLock != null) {
            wifiLock.release();
            // Clearing the field makes a later acquire build a fresh lock.
            wifiLock = null;
        }
    }

    /**
     * Copies lastuser.pb and global.db from the parent cache directory into this service's cache
     * directory, overwriting existing copies. The parent path cuts the last 7 characters, e.g.
     * ".../files/binder.data.remote" becomes ".../files/binder.data"; the length check keeps
     * substring in range. Missing source files are skipped, and a failed copy is only logged so
     * the SDK still starts.
     */
    private void copyLastUserData() {
        // Reads the delegate singleton's path, which attach sets in onCreate before any call here.
        String cachePath = RemoteServiceDelegate.getCachePath();
        if (TextUtils.isEmpty(cachePath) || cachePath.length() < 7)
            return;

        String mainCachePath = cachePath.substring(0, cachePath.length() - 7);
        File mainRootFolder = new File(mainCachePath);
        File origin_lastuser = new File(mainRootFolder, "lastuser.pb");
        File origin_globaldb = new File(mainRootFolder, "global.db");

        File destRootFolder = new File(cachePath);
        File dest_lastuser = new File(destRootFolder, "lastuser.pb");
        File dest_globaldb = new File(destRootFolder, "global.db");

        try {
            if (origin_lastuser.exists())
                FileUtils.copyFile(origin_lastuser, dest_lastuser);
            if (origin_globaldb.exists())
                FileUtils.copyFile(origin_globaldb, dest_globaldb);
        } catch (Exception e) {
            Log.w(TAG, "copy last user failed!", e);
        }
    }

    /**
     * Deletes the whole cache folder, including the copied user files, so the next start copies
     * them again from the parent directory.
     */
    private void releaseSDK() {
        Log.d(TAG,"releaseSDK");
        RemoteServiceDelegate.getInstance().cleanup();
        String path = RemoteServiceDelegate.getCachePath();
        File cacheFolder = new File(path);
        try {
            if (cacheFolder.exists())
                FileUtils.forceDelete(cacheFolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Domain choice: if all three are empty, the app's own factory is used; otherwise baseDomain
     * wins over the HTTPS/WSS pair. E.g. base empty, https set, wss empty gives a factory built
     * from the pair with an empty wss.
     */
    private void startSdk() {

        //copy last user data
        copyLastUserData();

        if (TextUtils.isEmpty(baseDomain) &&
                TextUtils.isEmpty(httpsDomain) &&
                TextUtils.isEmpty(wssDomain)) {
            //use app domain set
            RemoteServiceDelegate.getInstance().createBinderSDK(this, ApplicationDelegate.getInstance().getBizServerFactory());
        }else {
            SDKBizServerFactory factory;
            if (!TextUtils.isEmpty(baseDomain)) {
                factory = new SDKBizServerFactory(baseDomain);
            }else {
                factory = new SDKBizServerFactory(httpsDomain,wssDomain);
            }
            RemoteServiceDelegate.getInstance().createBinderSDK(this, factory);
        }
    }

    /**
     * Builds the notification shown while this service runs in the foreground.
     */
    private static NotificationCompat.Builder buildNotification(Context pContext) {
        return new NotificationCompat.Builder(pContext, ApplicationDelegate.getInstance().getNotificationChannelID())
                .setPriority(NotificationCompat.PRIORITY_LOW) //设置该通知优先级
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSound(null);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        Log.setLogLevel(400);
        acquireWifiLock();
        WakefulAlarmReceiver.setWakefulAlarm(this);
        RemoteServiceDelegate.getInstance().attach(this);
        NotificationCompat.Builder builder = buildNotification(this);
        // Both branches make the same startForeground call with id -1000; they differ only in
        // whether InnerService is started first.
        if (Build.VERSION.SDK_INT < 18) {
            startForeground(-1000, builder.build());
        }else {
            // start an inner service with the same foreground notification id, which stops itself
            startService(new Intent(this, InnerService.class));
            startForeground(-1000,builder.build());
        }
        // The domain fields are still null here because only onStartCommand sets them, so this
        // first start always uses the app's factory.
        startSdk();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand");
        // The value is passed to the base class as its flags argument, and the method returns
        // whatever the base class returns.
        int retValue = START_STICKY;
        if (intent != null) {
            // Snapshot taken before the extras are applied. An absent key keeps the earlier value,
            // and List.equals compares element by element, nulls included.
            List<String> domains = Arrays.asList(baseDomain, httpsDomain, wssDomain);
            if (intent.hasExtra(PUSH_INTENT_SERVICE_NAME)) {
                // The class name is applied whether or not the domains change.
                MXPushBaseIntentService.setPushIntentServiceClassName(intent.getStringExtra(PUSH_INTENT_SERVICE_NAME));
            }
            if (intent.hasExtra(KEY_BASE_DOMAIN)) {
                baseDomain = intent.getStringExtra(KEY_BASE_DOMAIN);
            }
            if (intent.hasExtra(KEY_HTTPS_DOMAIN)) {
                httpsDomain = intent.getStringExtra(KEY_HTTPS_DOMAIN);
            }
            if (intent.hasExtra(KEY_WSS_DOMAIN)) {
                wssDomain = intent.getStringExtra(KEY_WSS_DOMAIN);
            }
            // The SDK started in onCreate, before these extras were known, so it is restarted
            // when they change the domains.
            if (!domains.equals(Arrays.asList(baseDomain, httpsDomain, wssDomain))) {
                // The running SDK is released before startSdk builds a new one, which also repeats
                // the user data copy.
                RemoteServiceDelegate.getInstance().cleanup();
                startSdk();
            }
        }
        return super.onStartCommand(intent, retValue, startId);

    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        super.onDestroy();
        // Order: leave the foreground, release the Wi-Fi lock, then clean up the SDK and delete
        // its cache.
        stopForeground(true);
        releaseWifiLock();
        releaseSDK();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binderStub;
    }

    /**
     * Inner service that briefly enters the foreground with the same notification id and stops itself.
     */
    public static class InnerService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.i(TAG, "InnerService -> onStartCommand");
            // Uses the same notification builder and id -1000 as the outer service, then stops
            // itself at once.
            startForeground(-1000, buildNotification(this).build());
            // 关闭服务
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }
    }
}
