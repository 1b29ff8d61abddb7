/*
 * Long-lived foreground service that follows the login state recorded in lastuser.pb and starts or
 * stops the BinderSession to match. onCreate holds a Wi-Fi lock, initialises BinderSdkManager,
 * derives the path of lastuser.pb in the sibling data folder and starts a handler loop that checks
 * it every 100 ms. When the file appears, it is copied into the remote folder and a session is
 * created; when it disappears, the session is released and the copy deleted; a newer modification
 * time only re-copies it. Clients bind to register a binder, which is dropped when its process
 * dies.
 */
package com.belrazo.binder.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;

public class MXRemoteNotificationService extends Service {

    private static final String TAG = MXRemoteNotificationService.class.getName();

    /**
     * Login state as last seen by the poll; it starts false, so a file that already exists at the
     * first check counts as a login.
     */
    private boolean userLoggedIn = false;
    /**
     * Modification time of the last copied file, compared on each poll to spot updates.
     */
    private long lastUserModified = 0;
    private File lastUserFile;
    private IBinder remoteBinder = null;
    private WifiManager.WifiLock wifiLock = null;

    // polls the last user file every 100 ms
    private final Handler handler = new Handler() {

        // Each 100 message posts the next one, so polling runs until onDestroy removes the pending
        // message.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100: {
                    checkUserFile(lastUserFile);
                    handler.sendEmptyMessageDelayed(100, 100);
                }
                break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs when the process holding remoteBinder dies; it unlinks and clears the reference.
     */
    private class BinderDeathRecipient implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            Log.d(TAG, "binderDied()");
            if (remoteBinder != null) {
                remoteBinder.unlinkToDeath(deathRecipient, 0);
                remoteBinder = null;
            }
        }
    }

    private IRemoteNotificationService.RemoteNotificationServiceStub binderCallback =
            new IRemoteNotificationService.RemoteNotificationServiceStub() {
                @Override
                public void registerCallback(IBinder remoteObject) throws RemoteException {
                    // A later registration replaces the stored binder. linkToDeath throws
                    // RemoteException if that binder's process is already gone, and that exception
                    // is only printed.
                    remoteBinder = remoteObject;
                    try {
                        remoteBinder.linkToDeath(deathRecipient, 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };

    private IBinder.DeathRecipient deathRecipient = new BinderDeathRecipient();

    public MXRemoteNotificationService() {
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();

        acquireWifiLock();

        // Promotes the service to the foreground right away, before the SDK setup that follows.
        startForeground(-1000, new Notification());

        BinderSdkManager.getInstance().initialize(this);

        userLoggedIn = false;
        // For a data path of /x/files/binder.data.remote, dropping the last seven characters gives
        // /x/files/binder.data/lastuser.pb.
        String binderDatePath = BinderSdkManager.getBinderDataPath();
        // strip the ".remote" suffix to get the main data folder
        String lastuserDataPath = binderDatePath.subSequence(0, binderDatePath.length() - 7) + "/lastuser.pb";
        lastUserFile = new File(lastuserDataPath);
        handler.sendEmptyMessageDelayed(100, 100);
    }

    private void acquireWifiLock() {
        Log.d(TAG, "Taking wifi lock");
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock("Example_Notification_Service");
            // Not reference-counted, so a single release frees the lock however often acquire has
            // run.
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    private void releaseWifiLock() {
        Log.d(TAG, "Releasing wifi lock");
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Copies lastuser.pb into the remote data folder, overwriting any earlier copy, and records
     * the modification time before copying. If the copy fails, the time is already recorded, so no
     * retry happens until the file changes again. A missing source file is only logged.
     */
    private void copyLastUser() {
        String destPath = BinderSdkManager.getBinderDataPath() + "/lastuser.pb";

        Log.d(TAG, "lastuser path = " + lastUserFile.getPath() + "\n" + destPath);
        File destFile = new File(destPath);
        if (lastUserFile.exists()) {
            lastUserModified = lastUserFile.lastModified();
            try {
                org.apache.commons.io.FileUtils.copyFile(lastUserFile, destFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "UnLogin");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        if (intent != null) {
            // The extra can only switch customised notifications on; a false or missing value
            // leaves the manager's flag as it is.
            boolean customised = intent.getBooleanExtra("belrazo.intent.boolean.NOTIFICATION_CUSTOMISE", false);
            if (customised) {
                BinderSdkManager.getInstance().setNotificationCustomised(customised);
            }
        }
        flags = 3;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Removing the pending 100 message ends the poll loop, since each run posts the next.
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
        return binderCallback;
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

    /**
     * Existence flips are handled first. For example, when logged in with lastUserModified 5000, a
     * file time of 6000 only triggers a re-copy, while deleting the file triggers logout.
     */
    private void checkUserFile(File userFile) {
        if (userFile.exists() != userLoggedIn) {
            userLoggedIn = userFile.exists();
            onUserStateChange();
        } else if (userLoggedIn && userFile.lastModified() > lastUserModified) {
            Log.d(TAG, "lastuser.pb update.");
            copyLastUser();
        }
    }

    private void onUserStateChange() {
        Log.d(TAG, "onUserStateChange");
        if (userLoggedIn) {
            buildNotificationConnect();
        } else {
            disconnectNotification();
        }
    }

    /**
     * Releases the session before deleting the copied lastuser.pb; commons-io forceDelete throws
     * when the file is absent, and that is caught and printed.
     */
    private void disconnectNotification() {
        Log.d(TAG, "disconnectNotification");
        BinderSdkManager.getInstance().cleanupSdk();
        File destFile = new File(BinderSdkManager.getBinderDataPath() + "/lastuser.pb");
        try {
            org.apache.commons.io.FileUtils.forceDelete(destFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void buildNotificationConnect() {
        Log.d(TAG, "buildNotificationConnect");
        connectNotificationSession();
    }

    /**
     * The copy is put in place in the data folder before a new session is created on that folder.
     */
    private void connectNotificationSession() {
        copyLastUser();
        BinderSdkManager.getInstance().createBinderSdk();
    }
}
