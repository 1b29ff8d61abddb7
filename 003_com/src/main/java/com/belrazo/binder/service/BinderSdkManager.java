/*
 * Owns the process's single BinderSession. initialize stores a Context and picks a data folder;
 * createBinderSdk builds a fresh session on that folder with this object as its event listener;
 * cleanupSdk releases it. Most listener events are only logged, while onNotification turns an
 * incoming bundle into an intent and either shows it through NotificationHelper or broadcasts it,
 * depending on the customised flag. initialize must run before getBinderDataPath or
 * createBinderSdk, since both rely on the stored context and path.
 */
package com.belrazo.binder.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.SDKEventListener;
import com.belrazo.binder.UserState;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.notification.NotificationHelper;
import com.belrazo.binder.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BinderSdkManager implements SDKEventListener{

    private static final String TAG = BinderSdkManager.class.getSimpleName();

    private static BinderSdkManager instance;

    private BinderSession sdk;

    private String binderDataPath;
    private Context context;

    public static BinderSdkManager getInstance() {
        if (instance == null) {
            synchronized (BinderSdkManager.class) {
                if (instance == null) {
                    instance = new BinderSdkManager();
                }
            }
        }
        return instance;
    }

    /**
     * Static accessor over the singleton. It needs getInstance() to have run and initialize() to
     * have set the path; otherwise it returns null or, with no instance yet, fails on the null
     * reference.
     */
    static String getBinderDataPath() {
        return instance.binderDataPath;
    }


    /**
     * When false, notifications are built here through NotificationHelper; when true, they are
     * broadcast for the app to handle.
     */
    private boolean notificationCustomised = false;

    /**
     * Prefers the app's external files folder and falls back to internal storage when
     * getExternalFilesDir returns null, giving for example <externalFilesDir>/binder.data.remote.
     */
    private void initDataPath() {
        File pathFile;
        String subPath = "binder.data.remote";

        if (context.getExternalFilesDir(null) == null) {
            Logger.debug(TAG, "external storage is not currently mounted");
            pathFile = new File(context.getFilesDir(), subPath);
        } else {
            pathFile = new File(context.getExternalFilesDir(null), subPath);
        }
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        binderDataPath = pathFile.getAbsolutePath();
    }

    void initialize(Context context) {
        this.context = context;
        initDataPath();
    }

    /**
     * Any existing session is released first, so calling this again replaces the session rather
     * than adding a second one; the proxy map is passed empty.
     */
    void createBinderSdk() {
        Logger.error(TAG, "createBinderSDK");
        Map<String, String> httpProxyInfo = new HashMap<>();

        String dataPath = getBinderDataPath();

        if (sdk != null) {
            cleanupSdk();
        }
        Logger.error(TAG, "newSDK");
        sdk = new BinderSession();
        sdk.initialize(context, buildUserAgent(), dataPath, true, httpProxyInfo, this, true);
    }

    /**
     * Yields a string such as "Example Android/2.9.2/1/<model>/<release>", with the last two parts
     * taken from Build.MODEL and Build.VERSION.RELEASE.
     */
    private String buildUserAgent() {
        StringBuffer sb = new StringBuffer();
        sb.append("Example Android");
        sb.append("/");
        sb.append("2.9.2");
        sb.append("/");
        sb.append(1);
        sb.append("/");
        sb.append(Build.MODEL);
        sb.append("/");
        sb.append(Build.VERSION.RELEASE);

        return sb.toString();
    }

    @Override
    public void onSdkReady() {

    }

    @Override
    public void onSessionStarted() {
        Logger.error(TAG, "onConnected");
    }

    @Override
    public void onSessionStopped() {
        Logger.error(TAG, "onDisconnected");
    }

    @Override
    public void onProxyAuthRequired() {
        Logger.error(TAG, "onHttpProxyAuthorizationFailed");
    }

    @Override
    public void onUserStateChanged(UserState state) {
        Logger.verbose(TAG, "onUserStateChanged = " + state.name());
    }

    @Override
    public void onNetworkStateChanged(boolean available) {
        Logger.verbose(TAG, "onNetworkStateChanged =" + available);
    }

    @Override
    public void onGroupStatusChanged(BinderGroup group) {
        Logger.error(TAG, "onUserGroupStatesChanged");
    }

    @Override
    public void onPresenceChanged(Map<String, Boolean> map) {

    }

    @Override
    public void onDataChanged(Map<String, Object> map) {

    }

    @Override
    public void onNotification(Bundle bundle) {
        Intent intent = new Intent("com.belrazo.push.intent.RECEIVE");
        // setPackage limits the broadcast to this app. putExtras runs after the "belrazo" marker,
        // so a bundle key of the same name replaces it.
        intent.setPackage(context.getPackageName());
        intent.putExtra("belrazo", "");
        intent.putExtras(bundle);
        // MXRemoteNotificationService only ever passes true to setNotificationCustomised; once the
        // flag is set, notifications go out as a package-limited broadcast instead of through
        // NotificationHelper.
        if (true && !notificationCustomised) {
            NotificationHelper.handleMessage(context, intent);
        } else {
            context.sendBroadcast(intent);

        }

    }

    @Override
    public void onResourceUploadExceedSizeLimitation() {
        Logger.verbose(TAG, "onResourceUploadExceedSizeLimitation");
    }

    @Override
    public void onSdkStopped() {
        Logger.error(TAG, "onSdkStopped");
    }

    /**
     * Resets the cached notification builder before releasing the session; with no session it does
     * nothing, so repeated calls have no effect.
     */
    public void cleanupSdk() {
        Logger.error(TAG, "cleanup");
        if (sdk != null) {
            NotificationHelper.resetCachedBuilder();
            sdk.release(context);
            sdk = null;
        }
    }

    public void setNotificationCustomised(boolean customised) {
        notificationCustomised = customised;

    }
}
