/*
 * Process-wide singleton that owns the SDK instance, its cache directory and the server factory
 * used by the notification service. attach records the context and prepares the cache directory.
 * createBinderSDK fills a config with the user agent, native library directory, cache path and
 * server URLs, initialises the SDK and registers itself as its notification listener. Each SDK
 * notification is rebroadcast as an intent, and cleanup releases the SDK and notification helper
 * state.
 */
package com.belrazo.binder.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.ui.app.BizServerFactory;
import com.belrazo.binder.ui.app.DefaultBinderSdkLock;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.sdk.notification.NotificationHelper;
import com.belrazo.util.Log;

import dalvik.system.BaseDexClassLoader;

import java.io.File;

public class RemoteServiceDelegate implements MxBinderSdk.OnNotificationListener {
    private final static String TAG = RemoteServiceDelegate.class.getSimpleName();
    private MxBinderSdk binderSdk;
    private Context context;
    private String cachePath;
    private BizServerFactory bizServerFactory;
    private static RemoteServiceDelegate instance;

    /**
     * Double-checked creation under the class lock, so concurrent first calls share one instance.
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
     * Reads the field of an existing instance without creating one; the value stays null until
     * attach has run.
     */
    static String getCachePath() {
        return instance.cachePath;
    }

    /**
     * The directory lives under the app's files dir as "binder.data.remote" and is created when
     * missing.
     */
    private void initCachePath() {
        File cacheDir = new File(context.getFilesDir(), "binder.data.remote");
        if (!cacheDir.exists())
            cacheDir.mkdirs();

        cachePath = cacheDir.getAbsolutePath();

        AndroidUtils.migrateToInternalStorage(context, cachePath, "binder.data.remote");
    }

    /**
     * Format "<agent>/6.5.4/<versionCode>/MODEL/RELEASE"; with no factory the agent and version
     * code parts are empty, e.g. "/6.5.4//MODEL/RELEASE".
     */
    private String buildUserAgent() {
        StringBuffer sb = new StringBuffer();

        if (bizServerFactory != null)
            sb.append(bizServerFactory.getProvider().getUserAgent());

        sb.append("/");
        sb.append("6.5.4");
        sb.append("/");
        if (bizServerFactory != null)
            sb.append(bizServerFactory.getProvider().getVersionCode());
        sb.append("/");
        sb.append(Build.MODEL);
        sb.append("/");
        sb.append(Build.VERSION.RELEASE);

        return sb.toString();
    }

    /**
     * Asks the app's class loader to resolve a library name to a file path; null when the loader
     * is not a BaseDexClassLoader or nothing is found.
     */
    private String findLibrary(String name) {
        ClassLoader cl = this.context.getApplicationContext().getClassLoader();
        if (cl instanceof BaseDexClassLoader) {
            return ((BaseDexClassLoader) cl).findLibrary(name);
        }
        return null;
    }

    /**
     * Directory holding the core native library; createBinderSDK falls back to the app's
     * nativeLibraryDir when this is null.
     */
    private String getNativeLibraryDir() {
        String libMain = findLibrary("mxisdkcore");
        if (libMain == null)
            return null;

        File fileLibMain = new File(libMain);
        return fileLibMain.getParent();
    }

    void attach(Context context) {
        this.context = context;
        initCachePath();
    }

    /**
     * The fields are set before the null check, so a null factory clears the stored factory but
     * leaves any running SDK untouched. cachePath must already be set by attach.
     */
    public void createBinderSDK(Context context, BizServerFactory factory) {
        this.context = context;
        this.bizServerFactory = factory;

        if (factory == null) {
            Log.e(TAG, "createBinderSDK: no BizServerFactory implementation!");
            return;
        }

        Flaggr.getInstance().initialize(context);

        // Only Info, Warn and Error are forwarded; any other level is dropped, and Info is logged
        // at debug level.
        MXTracer.setNativeLogListener(new OnNativeLogListener() {
            @Override
            public void onOutputLocalLog(String tag, MXLogLevel level, String log) {
                switch (level) {
                    case Info:
                        Log.d(tag, log);
                        break;
                    case Warn:
                        Log.w(tag, log);
                        break;
                    case Error:
                        Log.e(tag, log);
                        break;
                }
            }
        });


        BinderSdkConfig config = new BinderSdkConfig();

        //verify server certificates
        BinderSdkCertConfig certConfig = new BinderSdkCertConfig();
        // Server certificates stay verified.
        certConfig.ignorBadCert = false;
        config.certConfig = certConfig;

        //user agent
        config.appName = buildUserAgent();

        //app library dir
        config.nativeLibraryDir = getNativeLibraryDir();
        if (config.nativeLibraryDir == null)
            config.nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;

        //cache path
        config.cachePath = cachePath;

        config.domainUrl = bizServerFactory.getProvider().getDomainUrl();
        config.domainWss = bizServerFactory.getProvider().getWssUrl();
        config.isSubscriptionDataOff = true; //ignore events
        // The DB lock is installed before init and the listener after it; this object receives
        // every notification through onNotification.
        binderSdk = SdkFactory.getBinderSdk();
        binderSdk.setMxBinderSdbDbImpl(new DefaultBinderSdkLock(this.context));
        binderSdk.init(context, config);
        binderSdk.setOnNotificationListener(this);
    }

    /**
     * Nulling the SDK makes repeated calls only repeat the notification helper cleanup.
     */
    public void cleanup() {
        Log.e(TAG, "cleanup");
        if (binderSdk != null) {
            binderSdk.cleanup();
            binderSdk = null;
        }
        NotificationHelper.cleanup();
    }

    public boolean isOnline() {
        return true;
    }

    @Override
    public void onNotification(Bundle bundle) {
        // The broadcast is limited to this app's package. The "belrazo" extra is added first, so a
        // key of the same name in the bundle replaces it.
        Intent intent = new Intent("com.belrazo.push.intent.RECEIVE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("belrazo", "");
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }
}
