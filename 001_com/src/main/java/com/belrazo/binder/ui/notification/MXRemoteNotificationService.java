/*
 * Runs a long-lived foreground service that watches a saved last-user file and starts or stops a
 * notification SDK connection to match it. onCreate takes a Wi-Fi lock, goes foreground, attaches
 * the shared RemoteServiceDelegate (which fixes the cache folder) and starts a 100 ms polling loop
 * on the handler. Each poll compares the source file's existence and modification time with
 * loggedIn and lastUserModified. A login copies the file into the cache and creates the SDK with
 * the domains from earlier start intents, and a logout cleans up the SDK and deletes the copy.
 * Bound clients get a stub that only records their binder and forgets it when their process dies.
 */
package com.belrazo.binder.ui.notification;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.BizServerFactory;
import com.belrazo.sdk.common.SDKBizServerFactory;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.io.FileUtils;

public class MXRemoteNotificationService extends Service {
    private static final String TAG = MXRemoteNotificationService.class.getSimpleName();

    public static final String ACTION_START_NOTIFICATION = "belrazo.intent.action.START_NOTIFICATION";
    public static final String BOOLEAN_NOTIFICATION_CUSTOMISE =
            "belrazo.intent.boolean.NOTIFICATION_CUSTOMISE";

    /**
     * Extra naming the push intent service class; when a start intent carries it, the name is
     * passed on to MXPushBaseIntentService.
     */
    public static final String PUSH_INTENT_SERVICE_NAME = "belrazo.push.intentservice";

    /**
     * Extras that override the server domains used when the SDK is created; a base domain wins
     * over the HTTPS/WSS pair, and with none of the three set the application's own server factory
     * is used.
     */
    public static final String KEY_BASE_DOMAIN = "belrazo.push.base_domain";
    public static final String KEY_HTTPS_DOMAIN = "belrazo.push.https_domain";
    public static final String KEY_WSS_DOMAIN = "belrazo.push.wss_domain";

    /**
     * This is inner service which is used to provide keep alive function.
     *
     */
    public static class InnerService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            // Only ever started with startService, so binding is refused by throwing.
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public void onCreate() {
            Log.i(TAG, "InnerService -> onCreate");
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.i(TAG, "InnerService -> onStartCommand");
            // Goes foreground under the same ID as the outer service, -1000, with an empty
            // Notification, then stops itself at once; the outer service starts it only on API 18
            // and above.
            startForeground(-1000, new Notification());
            stopSelf();

            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public void onDestroy() {
            Log.i(TAG, "InnerService -> onDestroy");
            super.onDestroy();
        }
    }

    /**
     * True when the source last-user file existed at the latest poll; it starts false, so a file
     * already present at creation counts as a login on the first poll.
     */
    private boolean loggedIn = false;
    /**
     * Modification time of the source file at its last copy; a later time seen on a poll triggers
     * another copy.
     */
    private long lastUserModified = 0;
    /**
     * Source file in the parent folder of the cache (see onCreate); the copy lives inside the
     * cache folder itself.
     */
    private File lastUserFile;

    private IBinder clientBinder = null;

    private WifiManager.WifiLock wifiLock = null;


    /**
     * Created without a Looper, so it uses the Looper of the thread that builds the service.
     * Message 100 is the only one handled and reposts itself, so after the first post in onCreate
     * it repeats every 100 ms until onDestroy removes it.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 100: {
                    // Poll the last user file periodically
                    handleLastUserFile(lastUserFile);
                    handler.sendEmptyMessageDelayed(100, 100);
                    break;
                }

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Each keeps its last value across starts, because an intent without the matching extra leaves
     * it unchanged.
     */
    private String baseDomain;
    private String httpsDomain;
    private String wssDomain;

    /**
     * When the client's process dies, unlinks this recipient and drops the stored client binder.
     */
    private class BinderDeathListener implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            Log.d(TAG, "binderDied()");
            if(clientBinder != null) {
                clientBinder.unlinkToDeath(deathRecipient, 0);
                clientBinder = null;
            }
        }
    }

    /**
     * The only remote call stores the client's binder and links the death recipient to it;
     * linkToDeath throws RemoteException when the client is already dead, and that is only
     * printed.
     */
    private IRemoteNotificationService.Stub binderStub = new IRemoteNotificationService.Stub() {
        @Override
        public void setBinder(IBinder client) {
            clientBinder = client;
            try {
                clientBinder.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Declared after binderStub but read only when setBinder runs, by which time it is set.
     */
    private IBinder.DeathRecipient deathRecipient = new BinderDeathListener();

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();

        acquireWifiLock();


        // Both branches go foreground with the same ID and an empty Notification; on API 18 and
        // above, InnerService is started first and also goes foreground with that ID.
        if (Build.VERSION.SDK_INT < 18) {
            startForeground(-1000, new Notification());
        } else {
            Intent innerIntent = new Intent(this, InnerService.class);
            startService(innerIntent);
            startForeground(-1000, new Notification());
        }

        // Must come before getCachePath below, because attach sets the delegate's context and
        // builds the cache path that getCachePath reads.
        RemoteServiceDelegate.getInstance().attach(this);

        loggedIn = false;

        String curFolder = RemoteServiceDelegate.getCachePath();
        // Drops the last 7 characters, the ".remote" ending of the cache folder name, so the
        // source lies in a sibling folder: .../binder.data.remote gives
        // .../binder.data/lastuser.pb.
        String srcPath = curFolder.subSequence(0, curFolder.length() - 7) + "/lastuser.pb";
        lastUserFile = new File(srcPath);
        handler.sendEmptyMessageDelayed(100, 100);

        WakefulAlarmReceiver.setWakefulAlarm(this);
    }

    private void acquireWifiLock() {
        Log.d(TAG, "Taking wifi lock");
        // The lock is created once and is not reference counted, so any number of acquires is
        // undone by a single release.
        if (wifiLock == null) {
            WifiManager manager = (WifiManager) getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE);
            wifiLock = manager.createWifiLock("Belrazo_Notification_Service");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    private void releaseWifiLock() {
        Log.d(TAG, "Releasing wifi lock");
        if (wifiLock != null) {
            wifiLock.release();
            // Nulled so that a later acquire builds a fresh lock.
            wifiLock = null;
        }
    }

    private void copyLastUserFile() {
        String dstPath = RemoteServiceDelegate.getCachePath() + "/lastuser.pb";

        Log.d(TAG, "lastuser path = " + lastUserFile.getPath() + "\n" + dstPath);
        File dstFile = new File(dstPath);
        if(lastUserFile.exists()) {
            // The time is recorded before copying, and an IOException from the copy is only
            // printed, not rethrown.
            lastUserModified = lastUserFile.lastModified();
            try {
                FileUtils.copyFile(lastUserFile, dstFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            // With no source file nothing is copied and lastUserModified keeps its value.
            Log.d(TAG, "UnLogin");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // A null intent, which the system can pass on a restart, leaves the stored class name and
        // domains unchanged.
        if(intent != null) {
            if(intent.hasExtra(PUSH_INTENT_SERVICE_NAME)) {
                MXPushBaseIntentService.setPushIntentServiceClassName(intent.getStringExtra(PUSH_INTENT_SERVICE_NAME));
            }

            if(intent.hasExtra(KEY_BASE_DOMAIN)) {
                baseDomain = intent.getStringExtra(KEY_BASE_DOMAIN);
            }

            if(intent.hasExtra(KEY_HTTPS_DOMAIN)) {
                httpsDomain = intent.getStringExtra(KEY_HTTPS_DOMAIN);
            }

            if(intent.hasExtra(KEY_WSS_DOMAIN)) {
                wssDomain = intent.getStringExtra(KEY_WSS_DOMAIN);
            }
        }

        flags = START_STICKY;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Stops the polling loop; otherwise the self-posting message would keep firing after the
        // service is destroyed.
        handler.removeMessages(100);

        releaseWifiLock();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory level =" + level);
        super.onTrimMemory(level);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");

        return binderStub;
    }

    /**
     * A change in existence flips loggedIn and connects or disconnects; otherwise, while logged
     * in, a newer modification time only recopies. Example: the file appears (false to true) and
     * connects, is later touched (time above lastUserModified) and is recopied, then is deleted
     * (true to false) and disconnects.
     */
    private void handleLastUserFile(File file) {
        if(file.exists() != loggedIn) {
            loggedIn = file.exists();
            onUserStateChange();
        } else if(loggedIn && file.lastModified() > lastUserModified) {
            Log.d(TAG, "lastuser.pb update.");
            copyLastUserFile();
        }
    }

    private void onUserStateChange() {
        Log.d(TAG, "onUserStateChange");

        if(loggedIn) {
            buildNotificationConnect();
        } else {
            disconnectNotification();
        }
    }

    private void disconnectNotification() {
        Log.d(TAG, "disconnectNotification");

        RemoteServiceDelegate.getInstance().cleanup();

        File srcFile = new File(RemoteServiceDelegate.getCachePath() + "/lastuser.pb");
        try {
            // forceDelete throws when the cached copy is missing, which ends in the printed
            // IOException.
            FileUtils.forceDelete(srcFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void buildNotificationConnect() {
        Log.d(TAG, "buildNotificationConnect");
        connectNotification();
    }

    private void connectNotification() {
        // Copying first also sets lastUserModified, so the next poll does not copy the same file
        // again.
        copyLastUserFile();

        // The application's factory is used only when all three domains are empty; a non-empty
        // base domain is chosen even when the pair is also set, and the pair is passed as it is,
        // even if one of them is empty.
        if(TextUtils.isEmpty(baseDomain) && TextUtils.isEmpty(httpsDomain) && TextUtils.isEmpty(wssDomain)) {
            RemoteServiceDelegate.getInstance().createBinderSDK(this, ApplicationDelegate.getInstance().getBizServerFactory());
        } else {
            BizServerFactory bizServerFactory = null;
            if(!TextUtils.isEmpty(baseDomain)) {
                bizServerFactory = new SDKBizServerFactory(baseDomain);
            } else {
                bizServerFactory = new SDKBizServerFactory(httpsDomain, wssDomain);
            }
            RemoteServiceDelegate.getInstance().createBinderSDK(this, bizServerFactory);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");

        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");

        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");

        super.onTaskRemoved(rootIntent);
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        Log.d(TAG, "dump");

        super.dump(fd, writer, args);
    }
}
