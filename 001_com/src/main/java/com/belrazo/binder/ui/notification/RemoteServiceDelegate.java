/*
 * Holds the single notification SDK instance for the service: attach fixes the context and cache
 * folder, createBinderSDK configures and starts the SDK with a server factory, and cleanup shuts
 * it down. Once the SDK is created, this delegate receives its notifications and rebroadcasts each
 * payload as an intent limited to the app's package.
 */
package com.belrazo.binder.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.ui.app.BizServerFactory;
import com.belrazo.binder.ui.app.DefaultBizServerFactory;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

import java.io.File;

public class RemoteServiceDelegate implements MxBinderSdk.OnNotificationListener {
    private static final String TAG = RemoteServiceDelegate.class.getSimpleName();

    private static RemoteServiceDelegate instance;
    private Context context;
    private MxBinderSdk binderSdk;

    private BizServerFactory bizServerFactory;

    private boolean started = false;
    private String cachePath;

    /**
     * Creates the instance on the first call, checking again under the class lock before creating
     * it.
     */
    public static RemoteServiceDelegate getInstance() {
        if (instance == null) {
            synchronized (RemoteServiceDelegate.class) {
                if (instance == null) {
                    instance = new RemoteServiceDelegate();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the instance field directly, so getInstance must already have run, and the result is
     * null until attach has set the path.
     */
    static String getCachePath() {
        return instance.cachePath;
    }

    /**
     * Prefers the app's external files folder and falls back to internal storage, creating
     * binder.data.remote if it is missing; the service derives its source last-user path from this
     * folder name.
     */
    private void initCachePath() {
        File cache;
        if (context.getExternalFilesDir(null) == null) {
            Log.d(TAG, "external storage is not currently mounted");
            cache = new File(context.getFilesDir(), "binder.data.remote");
        }
        else {
            cache = new File(context.getExternalFilesDir(null),
                    "binder.data.remote");
        }
        if (!cache.exists()) {
            cache.mkdirs();
        }

        cachePath = cache.getAbsolutePath();
    }

    void attach(Context context) {
        this.context = context;
        initCachePath();
    }

    public void createBinderSDK(Context context, BizServerFactory factory) {
        this.context = context;
        bizServerFactory = factory;

        if (bizServerFactory == null) {
            bizServerFactory = new DefaultBizServerFactory();
        }

        Flaggr.getInstance().initialize(context);

        // Checks the field, not the argument. With a null factory, the SDK is initialised with the
        // default.
        if (bizServerFactory != null) {
            BinderSdkConfig config = new BinderSdkConfig();
            config.appName = buildSdkInfo();
            config.nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
            // The same folder that the service copies lastuser.pb into.
            config.cachePath = cachePath;
            config.domainUrl = bizServerFactory.getProvider().getDomainUrl();
            config.domainWss = bizServerFactory.getProvider().getWssUrl();
            config.isSubscriptionDataOff = true;

            binderSdk = SdkFactory.getBinderSdk();
            binderSdk.init(config);
            // Registers this delegate as the listener, so onNotification starts firing only after
            // the SDK is set up here.
            binderSdk.setOnNotificationListener(this);
        }
    }

    /**
     * Builds userAgent/4.4.4/versionCode/model/release; for example, a provider giving UA and 12
     * on model M with release R yields UA/4.4.4/12/M/R. A null factory leaves the first and third
     * parts empty.
     */
    private String buildSdkInfo() {
        StringBuffer info = new StringBuffer();

        if(bizServerFactory != null) {
            info.append(bizServerFactory.getProvider().getUserAgent());
        }

        info.append("/").append("4.4.4");

        info.append("/");
        if(bizServerFactory != null) {
            info.append(bizServerFactory.getProvider().getVersionCode());
        }

        info.append("/").append(Build.MODEL);
        info.append("/").append(Build.VERSION.RELEASE);

        return info.toString();
    }

    public void cleanup() {
        Log.e(TAG, "cleanup");
        // The SDK is nulled so a repeated call skips it, while MXNotificationHelper.cleanup runs
        // every time.
        if (binderSdk != null) {
            binderSdk.cleanup();
            binderSdk = null;
        }

        MXNotificationHelper.cleanup();
    }

    public boolean isOnline() {
        // Reports online regardless of any state.
        return true;
    }

    @Override
    public void onNotification(Bundle payload) {
        // Uses the context last set by attach or createBinderSDK.
        Intent i = new Intent("com.belrazo.push.intent.RECEIVE");
        i.setPackage(context.getPackageName());
        // Set before the payload is added, so a payload key named "belrazo" replaces this empty
        // value. The broadcast is limited to this app's package.
        i.putExtra("belrazo", "");
        i.putExtras(payload);

        context.sendBroadcast(i);
    }

}
