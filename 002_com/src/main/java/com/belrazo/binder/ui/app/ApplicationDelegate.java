/*
 * Process-wide singleton that holds the application, starts the binder SDK, and serves resources,
 * preferences and shared state to the rest of the UI. The host sets the factories, then calls
 * initialize, which sets up fonts, data folders, branding, foreground tracking, proxy watching and
 * the invite receiver. The host then calls initInternalSDK, which builds the SDK config from the
 * server provider and the current proxy and registers this object as the SDK's user, org, storage
 * and connection listener. From then on SDK callbacks drive the work: user state changes save the
 * last user or run a user-level cleanup, and connection changes decide when to ask for proxy
 * credentials or warn about the proxy. cleanup(true) tears the SDKs down and clears both
 * initialized flags so the two setup steps can run again.
 */
package com.belrazo.binder.ui.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.text.emoji.EmojiCompat;
import android.support.text.emoji.bundled.BundledEmojiCompatConfig;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.call.uc.PBXCallManager;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.contacts.MobileContactsDataMgr;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.home.DefaultMainTabsFactory;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.notification.MXRemoteNotificationService;
import com.belrazo.binder.ui.provider.PushNotificationProvider;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MXProxyAuthorizationDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.util.ZipFileUtil;
import com.belrazo.binder.util.MXActivityLifeCycleMonitor;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.core.IcalParser;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.util.MXProxyInfoUtil;
import com.belrazo.meetsdk.util.ProxyChangeListener;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.crash.MXNativeCrashLogger;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import dalvik.system.BaseDexClassLoader;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.io.FileUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Implements the SDK's storage, org, user and connection listener interfaces, which
 * initInternalSDK registers on the SDK, and the proxy-change delegate, which initialize passes to
 * ProxyChangeListener.create.
 */
public class ApplicationDelegate implements MxBinderSdk.OnStorageUsageListener, MxBinderSdk.OnUserOrgStateListener, MxBinderSdk.OnUserStateListener, MxBinderSdk.OnConnectionStateListener, ProxyChangeListener.Delegate {

    private static final String logTag = ApplicationDelegate.class.getSimpleName();

    /**
     * Keys inside the PREF_LAST_USER preferences file; clearLastUserPrefs wipes both of them at
     * once.
     */
    public static final String PREF_KEY_USER_ID = "userId";
    public static final String PREF_KEY_PORTAL_URL = "portal_url";

    /**
     * Preferences file names: the last-user file holds the user id and portal URL, and the
     * org-branding file holds the key/value pairs given to writeOrgBrandingToLocal.
     */
    public static final String PREF_LAST_USER = "last_user";
    public static final String PREF_ORG_BRANDING = "org_branding";

    /**
     * Sent as a local broadcast by onUserStateChanged on NONE or ONLINE; receivers can then read
     * isForceUpgrading for the fresh decision.
     */
    public static final String ACTION_CHECK_UPDATE = "com.belrazo.action.ACTION_CHECK_UPDATE";

    /**
     * Set from the SDK in onUserStateChanged or from preferences by readUserIdFromLocal, and
     * nulled by resetLastUser without touching the saved copy.
     */
    private static String lastUserId;

    /**
     * Created lazily by getInstance; the static resource getters read its application and throw
     * until one is set.
     */
    private static ApplicationDelegate instance;

    private Application application;

    /**
     * Only read and written through the synchronized static accessors; getTopActivityOrAppContext
     * falls back to it when the lifecycle monitor reports no top activity.
     */
    private static Activity topActivity;

    /**
     * Held for other callers through its static accessors; nothing else in this class reads or
     * writes it.
     */
    private static boolean userGroupStatesChanged;

    /**
     * Held for callers through isFromSingUp and setFromSingUp; this class does not read it
     * otherwise.
     */
    private static boolean fromSignUp = false;

    /**
     * Absolute path of binder.data under internal files; set by createAppDataFolder and needed by
     * getAppDataFolder, the native crash logger, the crash upload and the SDK cache path.
     */
    private String appDataFolder;

    /**
     * Must be set before initialize, which returns early without it, and before initInternalSDK,
     * which does nothing without it; its provider supplies domains, user agent and version code.
     */
    private BizServerFactory bizServerFactory;

    private PartnerServiceFactory partnerServiceFactory;

    private LocationServiceFactory locationServiceFactory;

    private IcalFactory icalFactory;

    /**
     * Handed to the SDK inside initInternalSDK, so setIcalParserImpl only takes effect if called
     * before that.
     */
    private IcalParser icalParserImpl;

    /**
     * True once initialize reaches its end; it blocks repeated initialize calls, gates the SDK
     * calls in the foreground callbacks, and decides whether cleanup(true) unregisters the invite
     * receiver.
     */
    private boolean initialized;

    // The screens ask for the invite screen with this local broadcast (a live meet's Invite,
    // mailing a public link, the search filter's people); it opens with the broadcast's extras.
    // Registered by initialize, unregistered by cleanup(true).
    private final BroadcastReceiver inviteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UIDevice.showAdaptiveUI(getContext(), Navigator.getActivity(Navigator.INVITE_ACTIVITY), intent.getExtras());
        }
    };

    private AppVersionFactory appVersionFactory;

    private MainTabsFactory mainTabsFactory;

    private static String invitedOrgId;

    private static String invitedOrgName;

    /**
     * Set at the end of a successful initInternalSDK and cleared by cleanup(true);
     * reconnectWithProxySettings does nothing while it is false.
     */
    private boolean isdkInitialized = false;

    private UserBinder openedBinder;

    private List<Uri> openInUris;

    /**
     * Receives org state changes only after onUserOrgStateChanged has checked that both id and
     * name are non-empty.
     */
    private MxBinderSdk.OnUserOrgStateListener userOrgStateDelegate;

    private Navigator.OnViewMeetListener viewMeetListener;

    private ProxyChangeListener proxyChangeListener;

    /**
     * Keeps showAuthorizationDialog from stacking a second dialog; set once the dialog is shown
     * and cleared by either of its buttons.
     */
    private boolean authorizationDialogShowing = false;

    /**
     * Together with proxyDisconnectCount this limits the proxy warning to one per run of proxy
     * failures; see onConnectionStateChanged for the counting.
     */
    private boolean proxyAlertEnabled = true;

    private int proxyDisconnectCount = 0;

    /**
     * App cache directory captured in initialize; getPicturesFolder uses it when the SDK reports
     * no temp folder.
     */
    private File cacheDir;

    /**
     * While null or empty, getNotificationChannelID replaces it with the package name.
     */
    private String notificationChannelId;

    private String ticketTitle;

    /**
     * Result of the last NONE or ONLINE user state: true only when that callback's detail code was
     * 10.
     */
    private boolean forceUpgrading;

    public static String getLastUserId() {
        return lastUserId;
    }

    /**
     * Double-checked creation under the class lock; the instance lives for the whole process and
     * has no application until setApplication or initialize(Application) supplies one.
     */
    public static ApplicationDelegate getInstance() {
        if (instance == null) {
            synchronized (ApplicationDelegate.class) {
                if (instance == null) {
                    instance = new ApplicationDelegate();
                }
            }
        }
        return instance;
    }

    /**
     * Observer type accepted by setProxyStateObserver, which does not keep it, so
     * onProxyAuthorization is never called from this class.
     */
    public interface ProxyNotificationObserver {

        void onProxyAuthorization();
    }

    /**
     * Removes every entry of the last-user file, so the saved user id and the saved portal URL
     * both go; commit writes before returning.
     */
    private static void clearLastUserPrefs(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_LAST_USER,
                Context.MODE_PRIVATE);
        preferences.edit().clear().commit();
    }

    public static void writeUserIdToLocal(Context context, String userId) {

        if (context == null) {
            Log.w(logTag, "writeUserIdToLocal(), no context!");
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREF_LAST_USER,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A null or empty id is ignored, which leaves any earlier saved id in place.
        if (!StringUtils.isEmpty(userId)) {
            editor.putString(PREF_KEY_USER_ID, userId);
            editor.commit();
        }
    }

    /**
     * Loads the saved id into the static lastUserId instead of returning it; a missing entry sets
     * lastUserId to null.
     */
    public static void readUserIdFromLocal(Context context) {

        if (context == null) {
            Log.w(logTag, "readUserIdFromLocal(), no context!");
            return;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_LAST_USER,
                Context.MODE_PRIVATE);

        if (sharedPref != null) {
            lastUserId = sharedPref.getString(PREF_KEY_USER_ID, null);
            Log.i(logTag, "readUserIdFromLocal(), lastUserId={}", lastUserId);
        }
    }

    public static void writePortalURLToLocal(Context context, String portal_url) {

        if (context == null) {
            Log.w(logTag, "writeUserIdToLocal(), no context!");
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREF_LAST_USER,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Same rule as for the user id: an empty URL leaves the stored one unchanged.
        if (!StringUtils.isEmpty(portal_url)) {
            editor.putString(PREF_KEY_PORTAL_URL, portal_url);
            editor.commit();
        }
    }

    /**
     * Returns null when no context is given or no URL was ever saved.
     */
    public static String readPortalURLFromLocal(Context context) {

        String portalUrl = null;

        if (context == null) {
            Log.w(logTag, "readPortalURLFromLocal(), no context!");
            return null;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_LAST_USER,
                Context.MODE_PRIVATE);

        if (sharedPref != null) {
            portalUrl = sharedPref.getString(PREF_KEY_PORTAL_URL, null);
        }
        return portalUrl;
    }

    private void showProxyAuthorizationWarning() {
        // The warning is only shown while the app is in the foreground; a warning raised in the
        // background is dropped, not queued.
        if (application == null || !Foreground.get(application).isForeground()) {
            return;
        }
        String msg = ApplicationDelegate.getString(R.string.proxy_connection_warning);
        // The dialog only informs; its cancel callback does nothing.
        MXProxyAuthorizationDialog.showAlert(getContext(), msg, R.string.OK,
                new MXProxyAuthorizationDialog.OnAlertDialogListener() {
                    @Override
                    public void onCancelled() {
                    }
                });
    }

    /**
     * Reconnects the SDK through the proxy held by MXProxyInfoUtil, or with no proxy when none is
     * held or its host is empty; each NetworkProxy field is copied one to one, with authorization
     * going to authentication.
     */
    private void reconnectWithProxySettings() {
        if (!isdkInitialized) {
            return;
        }

        if (MXProxyInfoUtil.getInstance().getProxy() == null
                || StringUtils.isEmpty(MXProxyInfoUtil.getInstance().getProxy().proxy)) {
            SdkFactory.getBinderSdk().reconnectWithProxy(null);
        } else {
            NetworkProxy proxy = MXProxyInfoUtil.getInstance().getProxy();
            BinderSdkProxyConfig proxyConfig = new BinderSdkProxyConfig();
            proxyConfig.proxy = proxy.proxy;
            proxyConfig.port = proxy.port;
            proxyConfig.name = proxy.name;
            proxyConfig.pass = proxy.pass;
            proxyConfig.httpEnabled = proxy.httpEnabled;
            proxyConfig.httpsEnabled = proxy.httpsEnabled;
            proxyConfig.socket5Enabled = proxy.socket5Enabled;
            proxyConfig.authentication = proxy.authorization;
            SdkFactory.getBinderSdk().reconnectWithProxy(proxyConfig);
        }

        // Armed after the reconnect call; onConnectionStateChanged runs and clears it on the next
        // CONNECTED state, so the proxy-reconnected event is posted once per reconnect, and a
        // newer reconnect replaces a callback that has not fired yet.
        onConnectedCallback = new ReconnectCallback() {
            @Override
            public void run() {
                postProxyReconnected();
            }
        };
    }

    /**
     * Runs from onConnectedCallback on the first CONNECTED state after a proxy reconnect and posts
     * action event 167 to the bus.
     */
    private void postProxyReconnected() {
        ActionEvent event = new ActionEvent(167);
        BusProvider.getInstance().post(event);
    }

    /**
     * Fed from the authorization dialog; without a proxy host the typed credentials are discarded
     * and no reconnect happens.
     */
    private void updateProxyCredentials(String name, String pass) {
        if (MXProxyInfoUtil.getInstance().getProxy() != null && !StringUtils.isEmpty(MXProxyInfoUtil.getInstance().getProxy().proxy)) {
            MXProxyInfoUtil.getInstance().setUserNamePass(name, pass);
            reconnectWithProxySettings();
        }
    }

    /**
     * Label from the application info as resolved by the package manager; throws until an
     * application is set.
     */
    public static String getApplicationName() {
        if (ApplicationDelegate.instance != null && ApplicationDelegate.instance.application != null) {
            return ApplicationDelegate.instance.application.getApplicationInfo().loadLabel(ApplicationDelegate.instance.application.getPackageManager()).toString();
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static String getLanguage() {
        if (ApplicationDelegate.instance != null && ApplicationDelegate.instance.application != null) {
            // Reads the locale of the top context, so the language follows the top activity's
            // configuration when there is one.
            return ApplicationDelegate.getTopActivityOrAppContext().getResources().getConfiguration().locale.getLanguage();
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static String getPackageName() {
        if (ApplicationDelegate.instance != null && ApplicationDelegate.instance.application != null) {
            return ApplicationDelegate.instance.application.getPackageName();
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    /**
     * Picks the most specific context: the lifecycle monitor's top activity, then the one set
     * through setTopActivity, then the application; callers check instance first because this
     * method reads instance.application without that check.
     */
    private static Context getTopActivityOrAppContext() {
        Context context = MXActivityLifeCycleMonitor.getInstance().getTopActivity();
        if (context == null) {
            context = ApplicationDelegate.getTopActivity();
        }
        if (context == null) {
            context = ApplicationDelegate.instance.application;
        }
        return context;
    }

    /**
     * Raw resource string, without the org branding pass that getString applies.
     */
    public static String getOrigString(int resId) {
        if (ApplicationDelegate.instance != null && ApplicationDelegate.instance.application != null) {
            return ApplicationDelegate.getTopActivityOrAppContext().getString(resId);
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static String getString(int resId) {
        if (ApplicationDelegate.instance != null && ApplicationDelegate.instance.application != null) {
            // Resolves the text on the top context, then lets OrgBranding rewrite it, so branded
            // wording replaces the default.
            String text = ApplicationDelegate.getTopActivityOrAppContext().getString(resId);
            return OrgBranding.getInstance().getBrandingString(text);
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static String getString(int resId, Object... formatArgs) {
        if (ApplicationDelegate.instance != null && ApplicationDelegate.instance.application != null) {
            // Formats first and brands the formatted result, so the substituted arguments pass
            // through branding too.
            String text = ApplicationDelegate.getTopActivityOrAppContext().getString(resId, formatArgs);
            return OrgBranding.getInstance().getBrandingString(text);
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static String getQuantityString(int resId, int quantity, Object... formatArgs) {
        if (ApplicationDelegate.instance != null && ApplicationDelegate.instance.application != null) {
            // Plural strings are returned as the resources give them, without the branding pass
            // that getString applies.
            return ApplicationDelegate.getTopActivityOrAppContext().getResources().getQuantityString(resId,
                    quantity, formatArgs);
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static Drawable getDrawable(int resId) {
        if (ApplicationDelegate.instance != null && ApplicationDelegate.instance.application != null) {
            // Unlike the string getters, the drawable, color, dimension and integer getters read
            // the application's resources, not the top activity's.
            return ApplicationDelegate.instance.application.getResources().getDrawable(resId);

        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static int getColor(int resId) {
        if (ApplicationDelegate.instance != null && ApplicationDelegate.instance.application != null) {
            return ApplicationDelegate.instance.application.getResources().getColor(resId);
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static int getDimen(int resId) {
        if (ApplicationDelegate.instance != null && ApplicationDelegate.instance.application != null) {
            // getDimensionPixelSize converts the dimension to whole pixels for the current display
            // density.
            return ApplicationDelegate.instance.application.getResources().getDimensionPixelSize(resId);
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static int getInteger(int resId) {
        if (ApplicationDelegate.instance != null && ApplicationDelegate.instance.application != null) {
            return ApplicationDelegate.instance.application.getResources().getInteger(resId);
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static SharedPreferences getPrefs(String name, int mode) {
        if (ApplicationDelegate.instance != null && ApplicationDelegate.instance.application != null) {
            return ApplicationDelegate.instance.application.getSharedPreferences(name, mode);
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static LayoutInflater getLayoutInflater() {
        if (ApplicationDelegate.instance != null && ApplicationDelegate.instance.application != null) {
            return (LayoutInflater) ApplicationDelegate.instance.application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    /**
     * Joins six slash-separated fields: provider user agent, fixed SDK version, provider version
     * code, device model, OS release and Android. Without a BizServerFactory the first and third
     * fields are empty, so the value starts with a slash and has two slashes in a row after the
     * version.
     */
    private String buildUserAgent() {
        StringBuffer sb = new StringBuffer();
        if (bizServerFactory != null) {
            sb.append(bizServerFactory.getProvider().getUserAgent());
        }
        sb.append("/");
        sb.append("6.5.4");
        sb.append("/");
        //read version code from BizServerProvider
        if (bizServerFactory != null) {
            sb.append(bizServerFactory.getProvider().getVersionCode());
        }
        sb.append("/");
        sb.append(android.os.Build.MODEL);
        sb.append("/");
        sb.append(android.os.Build.VERSION.RELEASE);
        sb.append("/");
        sb.append("Android");
        return sb.toString();
    }

    public static Context getContext() {
        if (ApplicationDelegate.instance != null && ApplicationDelegate.instance.application != null) {
            // Returns the application, never an activity; throws until an application is set.
            return ApplicationDelegate.instance.application;
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static boolean isInitialized() {
        // True only between a completed initialize and cleanup(true); an initialize that stopped
        // for lack of a BizServerFactory leaves it false.
        return ApplicationDelegate.instance != null && ApplicationDelegate.instance.initialized;
    }

    /**
     * Builds a pictures folder under the SDK temp folder, or under the app cache directory when
     * the SDK reports none, creating it as needed; returns null when that base folder does not
     * exist, for example while cacheDir is still unset before initialize.
     */
    public static String getPicturesFolder() {
        if (ApplicationDelegate.instance != null && ApplicationDelegate.instance.application != null) {
            File baseFolder = null;
            String tempFolder = getTempFolder();
            if (StringUtils.isEmpty(tempFolder)) {
                baseFolder = ApplicationDelegate.instance.cacheDir;
            } else {
                baseFolder = new File(tempFolder);
            }

            if (baseFolder != null && baseFolder.exists()) {
                File dir = new File(baseFolder, "pictures");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                return dir.getAbsolutePath();
            }
            return null;
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static String getTempFolder() {
        // Asks the SDK directly, without the application check that the other static getters make.
        return SdkFactory.getBinderSdk().getResourceTempFolder();
    }

    /**
     * Starts the notification service as a foreground service with the START_NOTIFICATION action;
     * the intent service name is attached only when given, and a null context only logs an error.
     */
    public static void startRemoteService(Context context, String intentServiceName,
                                          String baseDomain, String httpsDomain, String wssDomain) {
        if (context == null) {
            Log.e(logTag, "startRemoteService(), please call initialize() first!");
            return;
        }

        Log.d(logTag, "startRemoteService()");

        Intent intent = new Intent(context, MXRemoteNotificationService.class);
        intent.setAction("belrazo.intent.action.START_NOTIFICATION");
        if (!StringUtils.isEmpty(intentServiceName)) {
            intent.putExtra("belrazo.push.intentservice", intentServiceName);
        }

        // prefer to use base domain
        if (!StringUtils.isEmpty(baseDomain)) {
            intent.putExtra("belrazo.push.base_domain", baseDomain);
        } else {
            // Without a base domain both the HTTPS and WSS extras are put, even when they are
            // null.
            intent.putExtra("belrazo.push.https_domain", httpsDomain);
            intent.putExtra("belrazo.push.wss_domain", wssDomain);
        }

        // ContextCompat calls startForegroundService on platforms that have it and startService on
        // older ones, so on newer platforms the started service is expected to call
        // startForeground promptly.
        ContextCompat.startForegroundService(context, intent);
    }

    public static void startRemoteService(Context context, String intentServiceName) {
        // Passes no domains, so baseDomain is empty and the intent carries null HTTPS and WSS
        // domain extras.
        startRemoteService(context, intentServiceName, null, null, null);
    }

    /**
     * Scans the app data folder for native dumps, whose names contain .dmp, and the last Java
     * crash, whose name contains lastcrash.exception. Each one is moved into the temp folder under
     * a report name and handed to the SDK's crash upload, with the file work done on an AsyncTask
     * off the calling thread.
     */
    private void uploadCrashLogs2() {
        ConnectivityManager cm =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network entry is checked; on mobile data nothing is uploaded and the
        // files wait for a later run.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info == null || !info.isConnected()) {
            // Only upload crash logs on WiFi.
            return;
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                File path = new File(getAppDataFolder());
                // listFiles gives null when the folder is missing or unreadable, and then nothing
                // is uploaded.
                File[] files = path.listFiles();
                if (files == null) {
                    return null;
                }

                // Archive of recent logs, uploaded only together with the lastcrash.exception
                // file.
                File lastLog = new File(path, "lastlogs.zip");
                boolean isNative = false;
                boolean lastUpload = false;
                StringBuffer sb;

                try {
                    // Any IOException ends the whole loop, so the files after the failing one wait
                    // for the next run.
                    for (File file : files) {
                        isNative = (file.getName().indexOf(".dmp") != -1);
                        lastUpload = (file.getName().indexOf("lastcrash.exception") != -1);
                        if (!isNative && !lastUpload) {
                            continue;
                        }

                        // sb becomes the report base name: a fixed prefix and the app version
                        // name, then for dumps -native and the encoded device info, then .crash.
                        // and a timestamp; the .exception and .zip files of one report share it.
                        sb = new StringBuffer();
                        File crashlogFile = null;
                        sb.append("android.xeshare.").append(UIDevice.getVersionName(application));
                        if (isNative) {
                            sb.append("-native");

                            // append encoded device info to the file name
                            String originalDeviceInfo = String.format("%s/%s",
                                    android.os.Build.VERSION.RELEASE, android.os.Build.MODEL);
                            Log.i(logTag, "originalDeviceInfo={}", originalDeviceInfo);
                            try {
                                // URL-safe, unwrapped and unpadded Base64 keeps the OS release and
                                // model free of slashes, plus signs, equals signs and line breaks,
                                // so it can sit inside a file name.
                                String encodedDeviceInfo = new String(
                                        Base64.encode(originalDeviceInfo.getBytes("utf-8"), Base64.URL_SAFE
                                                | Base64.NO_WRAP | Base64.NO_PADDING), "utf-8");
                                Log.i(logTag, "encodedDeviceInfo={}", encodedDeviceInfo);
                                sb.append(".").append(encodedDeviceInfo);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            // prepare crash.log
                            crashlogFile = new File(file.getParent(), "crash.log");
                            if (crashlogFile.exists()) {
                                String deviceInfo = String.format("\r\n(Device: %s/%s)",
                                        android.os.Build.VERSION.RELEASE, android.os.Build.MODEL);
                                FileUtils.write(crashlogFile, deviceInfo, "utf-8", true);
                            }
                        }
                        sb.append(".crash.").append(getCrashTimestamp());
                        File crashFile = new File(getTempFolder(), String.format("%s.exception", sb));
                        // An existing file of the same name is deleted first because
                        // FileUtils.moveFile fails when its target already exists.
                        if (crashFile.exists()) {
                            crashFile.delete();
                        }
                        Log.v(logTag, "uploadCrashLogs(), stack trace file: {}",
                                crashFile.getAbsolutePath());
                        // The source file is moved, not copied, so the same crash is not picked up
                        // again on the next start.
                        FileUtils.moveFile(file, crashFile);
                        SdkFactory.getBinderSdk().uploadCrashReport(crashFile.getAbsolutePath());

                        // upload last log
                        if (lastLog.exists() && lastUpload) {
                            Log.v(logTag, "upload all logs");
                            File logFile = new File(getTempFolder(), String.format("%s.zip", sb));
                            Log.v(logTag, "uploadCrashLogs(), log file: {}", logFile.getAbsolutePath());
                            if (logFile.exists()) {
                                logFile.delete();
                            }
                            FileUtils.moveFile(lastLog, logFile);
                            SdkFactory.getBinderSdk().uploadCrashReport(logFile.getAbsolutePath());
                        }

                        // For a native dump, crash.log is zipped alone into the report's .zip,
                        // deleted, and the zip is uploaded.
                        if (crashlogFile != null && crashlogFile.exists() && isNative) {
                            Log.v(logTag, "upload all logs");
                            File logFile = new File(getTempFolder(), String.format("%s.zip", sb));
                            Log.v(logTag, "uploadCrashLogs(), log file: {}", logFile.getAbsolutePath());
                            if (!logFile.exists()) {
                                logFile.createNewFile();
                            }
                            ZipFileUtil.compressFiles(new File[]{crashlogFile}, logFile);
                            FileUtils.deleteQuietly(crashlogFile);
                            SdkFactory.getBinderSdk().uploadCrashReport(logFile.getAbsolutePath());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

        }.execute();
    }

    private static String getCrashTimestamp() {
        // Month-day-year, then hour.minute.second in the default time zone, joined by dots and
        // dashes so it can sit in a file name.
        return DateFormatUtils.format(new Date(), "MM-dd-yyyy.HH.mm.ss");
    }

    /**
     * The getter and setter both synchronize on the class, so a thread reading the top activity
     * sees the latest one set.
     */
    public synchronized static Activity getTopActivity() {
        return topActivity;
    }

    public synchronized static void setTopActivity(Activity act) {
        topActivity = act;
    }

    public static boolean isOnUserGroupStatesChanged() {
        return userGroupStatesChanged;
    }

    public static void setOnUserGroupStatesChanged(boolean onUserGroupStatesChanged) {
        userGroupStatesChanged = onUserGroupStatesChanged;
    }

    public static String getInvitedOrgId() {
        return invitedOrgId;
    }

    public static void setInvitedOrgId(String orgId) {
        invitedOrgId = orgId;
    }

    public static String getInvitedOrgName() {
        return invitedOrgName;
    }

    public static void setInvitedOrgName(String orgName) {
        invitedOrgName = orgName;
    }

    public static boolean isFromSingUp() {
        return fromSignUp;
    }

    public static void setFromSingUp(boolean fromSingUp) {
        ApplicationDelegate.fromSignUp = fromSingUp;
    }

    public static ContentResolver getContentResolver() {
        if (ApplicationDelegate.instance != null && ApplicationDelegate.instance.application != null) {
            return ApplicationDelegate.instance.application.getContentResolver();
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static boolean isLoggedIn() {
        // Checks only that the instance exists, not the application, before asking the SDK.
        if (ApplicationDelegate.instance != null) {
            return SdkFactory.getBinderSdk().isLoggedIn();
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static void resetLastUser() {
        // Clears only the in-memory id; the id saved in preferences stays until clearLastUserPrefs
        // runs or a new id is written.
        ApplicationDelegate.lastUserId = null;
    }

    /**
     * Null unless the class loader is a BaseDexClassLoader that knows the library; the name is
     * given without the lib prefix and .so suffix.
     */
    private String findNativeLibrary(String libName) {
        ClassLoader cl = application.getClassLoader();
        if (cl instanceof BaseDexClassLoader) {
            return ((BaseDexClassLoader) cl).findLibrary(libName);
        }
        return null;
    }

    /**
     * Parent directory of the mxisdkcore library file, or null when the class loader cannot find
     * it.
     */
    private String getNativeLibraryDir() {
        String so = findNativeLibrary("mxisdkcore");
        if (so == null) {
            return null;
        } else {
            File soFile = new File(so);
            return soFile.getParent();
        }
    }

    public interface OnAppKilledListener {
        void onAppKilled();
    }

    /**
     * Called by the foreground listener when the app returns to the foreground under a different
     * process id than the one saved when it went to the background.
     */
    private OnAppKilledListener onAppKilledListener;

    public OnAppKilledListener getOnAppKilledListener() {
        return onAppKilledListener;
    }

    public void setOnAppKilledListener(OnAppKilledListener onAppKilledListener) {
        this.onAppKilledListener = onAppKilledListener;
    }

    public void setOnUserOrgStateListener(MxBinderSdk.OnUserOrgStateListener l) {
        userOrgStateDelegate = l;
    }

    /**
     * Lets the argument-free initialize run later; the static getters work from this point on,
     * even before initialize.
     */
    public void setApplication(Application application) {
        ApplicationDelegate.this.application = application;
    }

    public void initialize() {
        if (application != null) {
            initialize(application);
        } else {
            // Without a previously set application there is nothing to initialize, so this throws
            // instead of continuing.
            throw new IllegalStateException("You must call setApplication() first!");
        }
    }

    /**
     * Sets up app-wide parts once: fonts, data folders, branding, live meet, native crash logging,
     * foreground tracking, proxy detection and the invite receiver. A second call after success
     * only logs. Without a BizServerFactory it returns after storing the application and
     * configuring fonts, leaving initialized false so a later call can finish the job.
     */
    public void initialize(Application application) {
        if (initialized) {
            Log.w(logTag, "application delegate is already initialized!");
            return;
        }

        Log.i(logTag, "initialize() begin");

        ApplicationDelegate.this.application = application;

        // Calligraphy's default font is configured before the factory check, so it is applied even
        // when initialize returns early.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/ProximaNova-Reg.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        if (bizServerFactory == null) {
            Log.e(logTag, "initialize: no BizServerFactory implementation!");
            return;
        }

        // The folder is created here only if the host has not already created it; the native crash
        // logger below needs it.
        if (appDataFolder == null) {
            createAppDataFolder(application);
        }


        cacheDir = ApplicationDelegate.this.application.getCacheDir();

        OrgBranding.getInstance().initialize();

        try {
            // A failing live meet setup is printed and ignored so the rest of initialize still
            // runs.
            LiveMeetManager.createInst(application);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Needs the data folder created above, and getContext throws unless the application was
        // stored above.
        MXNativeCrashLogger.getInstance(getContext(), getAppDataFolder());

        // The foreground and background callbacks share the key_pref_base_pid file to spot a
        // killed process: going to the background stores the current pid and sets key_trim_memory,
        // and coming back while logged in compares pids.
        Foreground.init(application).addListener(new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                Log.i(logTag, "onBecameForeground");
                if (initialized) {
                    SdkFactory.getBinderSdk().statisticUserEnterForground();
                }

                // Example: the app goes to the background as pid 1200, is killed and restarted as
                // 1350; on return the stored 1200 differs from 1350, so onAppKilled runs. A return
                // in the same process sees equal pids and does nothing. The flag and pid are reset
                // afterwards, but only while logged in.
                if (SdkFactory.getBinderSdk().isLoggedIn()) {
                    int pid = android.os.Process.myPid();
                    SharedPreferences sp = ApplicationDelegate.getContext()
                            .getSharedPreferences("key_pref_base_pid", Context.MODE_PRIVATE);
                    boolean trimMemory = sp.getBoolean("key_trim_memory", false);
                    if (trimMemory) {
                        int oldPid = sp.getInt("key_trim_memory_pud", 0);
                        Log.d(logTag, "onBecameForeground oldPid:{} newPid:{}", oldPid, pid);
                        if (oldPid != pid && ApplicationDelegate.getInstance().getOnAppKilledListener() != null) {
                            ApplicationDelegate.getInstance().getOnAppKilledListener().onAppKilled();
                        }
                    }
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("key_trim_memory_pud", 0);
                    editor.putBoolean("key_trim_memory", false);
                    editor.commit();
                }
            }

            @Override
            public void onBecameBackground() {
                Log.i(logTag, "onBecameBackground");
                if (initialized) {
                    // While a meet is in progress the SDK is not switched to background mode; the
                    // SDK cache is saved to disk in both cases.
                    if (!LiveMeetManager.isMeetInProgress()) {
                        SdkFactory.getBinderSdk().setAppBackground();
                    } else {
                        Log.w(logTag, "onBecameBackground: meet in progress!");
                    }
                    SdkFactory.getBinderSdk().saveCacheToDisk();
                }

                // The pid and flag are stored even when initialized is false, unlike the SDK calls
                // above.
                int pid = android.os.Process.myPid();
                SharedPreferences sp = ApplicationDelegate.getContext()
                        .getSharedPreferences("key_pref_base_pid", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("key_trim_memory_pud", pid);
                editor.putBoolean("key_trim_memory", true);
                editor.commit();
            }
        });

        // The proxy for the board domain is looked up fresh at startup, then ProxyChangeListener
        // is started with this object as its delegate.
        MXProxyInfoUtil.getInstance().initWithTargetUrl(SDKConstant.BOARD_DOMAIN_URL);
        MXProxyInfoUtil.getInstance().resetProxyInfo();
        proxyChangeListener = ProxyChangeListener.create(application, this);
        proxyChangeListener.start();

        // Registered before initialized is set to true; cleanup(true) unregisters only when
        // initialized is true, which matches this order.
        LocalBroadcastManager.getInstance(application).registerReceiver(inviteReceiver,
                new IntentFilter(SdkIntent.ACTION_INVITE_PEOPLE));

        initialized = true;

        EmojiCompat.init(new BundledEmojiCompatConfig(application));

        Log.i(logTag, "initialize() end");
    }

    public void initInternalSDK() {
        initInternalSDK(null);
    }

    /**
     * Starts the binder SDK once and only when a BizServerFactory is set; otherwise it only logs.
     * The cert config goes to the SDK as given, and the no-argument form passes null.
     */
    public void initInternalSDK(BinderSdkCertConfig certConfig) {
        Log.i(logTag, "initInternalSDK: begin");

        Log.i(logTag, "initInternalSDK: mBizServerFactory={}, mISDKInitialized={}, mAppFolder={}",
                bizServerFactory, isdkInitialized, appDataFolder);

        // start SDK
        if (bizServerFactory != null) {
            if (!isdkInitialized) {

                // The listeners, the iCal parser and the database lock are handed to the SDK
                // before init is called.
                SdkFactory.getBinderSdk().setOnUserOrgStateListener(this);
                SdkFactory.getBinderSdk().setOnStorageUsageListener(this);
                SdkFactory.getBinderSdk().addConnectionStateListener(this);
                SdkFactory.getBinderSdk().addUserStateListener(this);
                SdkFactory.getBinderSdk().setIcalParserImpl(icalParserImpl);
                SdkFactory.getBinderSdk().setMxBinderSdbDbImpl(new DefaultBinderSdkLock(getContext()));
                // The same user agent string goes to SdkFactory and into the config's app name.
                SdkFactory.setUserAgent(buildUserAgent());

                BinderSdkConfig config = new BinderSdkConfig();
                config.appName = buildUserAgent();
                config.cachePath = appDataFolder;
                BizServerProvider bizServerProvider = bizServerFactory.getProvider();
                config.domainUrl = bizServerProvider.getDomainUrl();
                config.domainWss = bizServerProvider.getWssUrl();
                config.isCrossDCEnable = bizServerProvider.isCrossDCEnabled();
                config.domainResourceURL_CN = bizServerProvider.getResourceServerCN();
                config.domainResourceURL_US = bizServerProvider.getResourceServerUS();
                config.domainEmail = bizServerProvider.getDomainEmail();
                // Long-connection push notifications are switched off in the config for every
                // start.
                config.isLongConnectionPushNotificationOff = true;
                // Prefers the folder where the class loader found mxisdkcore and falls back to the
                // app's nativeLibraryDir.
                config.nativeLibraryDir = getNativeLibraryDir();
                if (config.nativeLibraryDir == null) {
                    config.nativeLibraryDir = application.getApplicationInfo().nativeLibraryDir;
                }
                config.certConfig = certConfig;
                // From API 24 on, the first entry of the locale list is used; before that, the
                // single locale field.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    config.language = application.getResources().getConfiguration().getLocales().get(0).getLanguage();
                } else {
                    config.language = application.getResources().getConfiguration().locale.getLanguage();
                }
                Log.d(logTag, "language = " + config.language);
                // A proxy with a non-empty host is copied field by field into the config, as
                // reconnectWithProxySettings does; otherwise hasProxy and proxyConfig keep their
                // defaults.
                if (MXProxyInfoUtil.getInstance().getProxy() != null && !StringUtils.isEmpty(MXProxyInfoUtil.getInstance().getProxy().proxy)) {
                    NetworkProxy proxy = MXProxyInfoUtil.getInstance().getProxy();
                    config.hasProxy = true;
                    config.proxyConfig = new BinderSdkProxyConfig();
                    config.proxyConfig.authentication = proxy.authorization;
                    config.proxyConfig.httpEnabled = proxy.httpEnabled;
                    config.proxyConfig.httpsEnabled = proxy.httpsEnabled;
                    config.proxyConfig.socket5Enabled = proxy.socket5Enabled;
                    config.proxyConfig.name = proxy.name;
                    config.proxyConfig.pass = proxy.pass;
                    config.proxyConfig.proxy = proxy.proxy;
                    config.proxyConfig.port = proxy.port;
                }
                SdkFactory.getBinderSdk().init(application, config);

                MXTracer.setLogLevel(MXLogLevel.Info);

                // Crash upload comes after init because it asks the SDK for its temp folder and
                // upload call.
                uploadCrashLogs2();

                // Initialize Org Branding with ISDK, which access ISDK API.
                //
                OrgBranding.getInstance().initializeWithISDK();

                // Initialize the MEP SDK.
                MEPCoreManager.getInstance().init(application, getDomainUrl());

                // Set last, so if any step above throws, the next call runs the whole setup again.
                isdkInitialized = true;
            }
        }

        Log.i(logTag, "initInternalSDK: end");
    }

    public boolean isISDKInitialized() {
        return isdkInitialized;
    }

    /**
     * NONE releases the profile interactor and runs a user-level cleanup. Any other state records
     * the SDK's user id, initializes PBX calls and saves the id, with ONLINE also fetching user
     * caps, sending the time zone, checking ghost meets and registering push. A null state skips
     * all of this, including the update check.
     */
    @Override
    public void onUserStateChanged(MxBinderSdk.UserState userState, int detailCode) {
        Log.i(logTag, "onUserStateChanged(), userState={}", userState);

        if (userState != null) {
            if (userState == MxBinderSdk.UserState.NONE) {
                MyProfileInteractorImpl.getInstance().release();
                cleanup(false);
            } else {
                Log.e("onUserStateChanged", "User State changes:" + userState);
                if (userState == MxBinderSdk.UserState.ONLINE) {
                    UserCapInteractorImpl.getInstance().fetchUserCap(null);
                    MyProfileInteractorImpl.getInstance().updateUserTimeZone(TimeZone.getDefault().getID(), null);
                }
                // Taken from the SDK for every state other than NONE, then written to preferences
                // below.
                lastUserId = SdkFactory.getBinderSdk().getUserId();
                PBXCallManager.getInstance().initialize();
                if (userState == MxBinderSdk.UserState.ONLINE) {
                    MxSessionManager.getInstance().checkGhostMeets();
                    PartnerServiceFactory psf = getPartnerServiceFactory();
                    PushNotificationProvider pushProvider;
                    if (psf != null && (pushProvider = psf.getPushNotificationProvider()) != null) {
                        // send push token.
                        pushProvider.registered();
                    }
                }

                // writeUserIdToLocal ignores an empty id, so an empty id from the SDK leaves the
                // previously saved one in place.
                ApplicationDelegate.writeUserIdToLocal(application, ApplicationDelegate.lastUserId);
            }
        }

        // check whether a forced upgrade is required
        if (userState == MxBinderSdk.UserState.NONE || userState == MxBinderSdk.UserState.ONLINE) {
            // Only NONE and ONLINE drive the update check: forceUpgrading becomes true for detail
            // code 10 and false for any other code, then ACTION_CHECK_UPDATE is broadcast locally.
            Log.i(logTag, "onUserStateChanged: detailCode={}", detailCode);
            this.forceUpgrading = (detailCode == 10 ? true : false);
            Intent intent = new Intent(ACTION_CHECK_UPDATE);
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(application);
            broadcastManager.sendBroadcast(intent);
            Log.i(logTag, "onUserStateChanged: mIsForceUpgrading={}", this.forceUpgrading);
        }
    }

    public boolean isForceUpgrading() {
        return this.forceUpgrading;
    }

    /**
     * Removes the launcher icon badge and posts action event 170 on the bus; it makes no SDK call
     * itself.
     */
    public void logout() {
        ShortcutBadger.removeCount(getContext());
        ActionEvent actionEvent = new ActionEvent(170);
        BusProvider.getInstance().post(actionEvent);
    }

    @Override
    public void onUserOrgStateChanged(String orgId, String orgName) {
        // Drops the change with an error log when either value is empty; otherwise passes it on
        // when a delegate is set.
        if (StringUtils.isEmpty(orgId) || StringUtils.isEmpty(orgName)) {
            Log.e(logTag, "onUserGroupStatesChanged(), orgId or orgName is empty");
            return;
        }
        if (userOrgStateDelegate != null) {
            userOrgStateDelegate.onUserOrgStateChanged(orgId, orgName);
        }
    }

    /**
     * One-shot action run on the next CONNECTED state.
     */
    private interface ReconnectCallback {
        void run();
    }

    private ReconnectCallback onConnectedCallback = null;

    /**
     * CONNECTED fires any pending reconnect callback and resets the proxy warning. A proxy
     * password failure opens the credentials dialog, other proxy failures count toward a single
     * warning, and non-proxy disconnects reset the count.
     */
    @Override
    public void onConnectionStateChanged(MxBinderSdk.ConnectionState connectionState, MxBinderSdk.ConnectionErrorReason connectionErrorReason, MxBinderSdk.ConnectionErrorType connectionErrorType) {
        if (connectionState == MxBinderSdk.ConnectionState.CONNECTED) {
            if (onConnectedCallback != null) {
                onConnectedCallback.run();
                onConnectedCallback = null;
            }
            // reset proxy alert
            proxyAlertEnabled = true;
            proxyDisconnectCount = 0;
        } else if (connectionState == MxBinderSdk.ConnectionState.DISCONNECTED) {
            Log.e(logTag, "connection disconnected and errorType:errorReason=" + connectionErrorType + ":" + connectionErrorReason);
            if (connectionErrorType == MxBinderSdk.ConnectionErrorType.ERROR_TYPE_PROXY) {
                if (connectionErrorReason == MxBinderSdk.ConnectionErrorReason.PROXY_PASSWD) {
                    showAuthorizationDialog();
                } else {
                    // The warning comes on the sixth proxy failure in a row, because the count is
                    // checked before it is raised: failures one to five take it from 0 to 5, the
                    // sixth sees 5, warns, resets to 0 and is then counted as 1. After that
                    // proxyAlertEnabled stays false until a CONNECTED state, a non-proxy
                    // disconnect or a proxy settings change, and password failures never touch the
                    // count.
                    if (proxyAlertEnabled && proxyDisconnectCount == 5) {
                        showProxyAuthorizationWarning();
                        proxyDisconnectCount = 0;
                        proxyAlertEnabled = false;
                    }
                    proxyDisconnectCount++;
                }
            } else {
                // reset proxy alert
                proxyDisconnectCount = 0;
                proxyAlertEnabled = true;
            }
        }
    }


    public boolean isForeground() {
        // Reports foreground when no application is set yet.
        if (application != null) {
            return Foreground.get(application).isForeground();
        }
        return true;
    }

    /**
     * Asks for a proxy user name and password and reconnects with them on Done; skipped when a
     * dialog is already up or no proxy host is known.
     */
    public void showAuthorizationDialog() {
        if (authorizationDialogShowing) {
            Log.i(logTag, "showAuthorizationDialog, The pass dialog is already showing up!");
            return;
        }
        if (MXProxyInfoUtil.getInstance().getProxy() == null || StringUtils.isEmpty(MXProxyInfoUtil.getInstance().getProxy().proxy)) {
            Log.e(logTag, "Proxy needs authorization but proxy info is null!");
            return;
        }
        LayoutInflater factory = LayoutInflater.from(getContext());
        final View textEntryView = factory.inflate(R.layout.fragment_userpass, null);
        final EditText passwordField = (EditText) textEntryView.findViewById(R.id.edt_password);
        final EditText userNameField = (EditText) textEntryView.findViewById(R.id.edt_user_name);
        TextView tvComment = (TextView) textEntryView.findViewById(R.id.tv_comment);
        // The header is formatted through the x_colon_x string from the proxy object and its port.
        tvComment.setText(getString(R.string.x_colon_x, MXProxyInfoUtil.getInstance().getProxy(), MXProxyInfoUtil.getInstance().getProxy().port));
        // The password variation combined with the text class masks the typed characters.
        passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        MXProxyAuthorizationDialog.showCustomizedDialog(getContext(), getString(R.string.proxy_authorization),
                textEntryView, R.string.Done, new MXProxyAuthorizationDialog.OnCustomizedDialogListener() {

                    @Override
                    public void onConfirmed() {
                        UIDevice.hideSoftKeyboard(getContext(), passwordField);
                        String pass = passwordField.getText().toString();
                        String name = userNameField.getText().toString();
                        updateProxyCredentials(name, pass);
                        authorizationDialogShowing = false;
                    }

                    @Override
                    public void onCancelled() {
                        UIDevice.hideSoftKeyboard(getContext(), passwordField);
                        authorizationDialogShowing = false;

                    }
                });
        // Set after the show call; the listener clears it on either Done or cancel.
        authorizationDialogShowing = true;
    }

    /**
     * Rereads the system proxy and reconnects only when it changed: no proxy before and after is
     * ignored, and two proxies count as equal when host and port joined together match. Example:
     * the same host with port 8080 before and 8081 after gives host8080 against host8081, so the
     * SDK reconnects, and a proxy appearing or disappearing always reconnects.
     */
    public void proxySettingsChanged() {
        NetworkProxy oldProxy = MXProxyInfoUtil.getInstance().getProxy();
        MXProxyInfoUtil.getInstance().resetProxyInfo();
        NetworkProxy newProxy = MXProxyInfoUtil.getInstance().getProxy();
        if (oldProxy == null) {
            if (newProxy == null) {
                return;
            }

        } else {
            // same proxy host and port, nothing to do
            if (newProxy != null && StringUtils.equals(oldProxy.proxy + oldProxy.port, newProxy.proxy + newProxy.port)) {
                return;
            }
        }
        // The reconnect also gives the proxy warning a fresh start.
        reconnectWithProxySettings();
        proxyAlertEnabled = true;
        proxyDisconnectCount = 0;
    }

    /**
     * Accepts an observer but keeps nothing, so no observer is ever called back.
     */
    public void setProxyStateObserver(ProxyNotificationObserver proxyStateObserver) {
        // do nothing here.
    }

    @Override
    public void onResourceUploadExceedMonthlyLimitation(Bundle bundle) {
        // do nothing here.
    }

    @Override
    public void onResourceUploadExceedSizeLimitation(int type, String fileName) {
        // Runs only when MXUICustomizer has a user-action-exceeded callback. Type 160 reports the
        // file name with the client's maximum file size and posts event 190; type 170 reports
        // storage exceeded and posts event 191; any other type is ignored.
        if (MXUICustomizer.getUserActionExceededCallback() != null) {
            if (type == 160) {
                MXUICustomizer.getUserActionExceededCallback().onSizeOfFileExceeded(fileName, UserCapUtil.getClientFileSizeMax());
                ActionEvent actionEvent = new ActionEvent(190);
                BusProvider.getInstance().post(actionEvent);
            } else if (type == 170) {
                MXUICustomizer.getUserActionExceededCallback().onStorageExceeded();
                ActionEvent actionEvent = new ActionEvent(191);
                BusProvider.getInstance().post(actionEvent);
            }
        }
    }

    public BizServerFactory getBizServerFactory() {
        return bizServerFactory;
    }

    /**
     * Must be set before initialize and initInternalSDK, which both depend on it.
     */
    public void setBizServerFactory(BizServerFactory factory) {
        bizServerFactory = factory;
    }

    /**
     * Its push provider is registered when the user goes ONLINE and unregistered in the user-level
     * cleanup; each step is skipped when the factory or its provider is null.
     */
    public PartnerServiceFactory getPartnerServiceFactory() {
        return partnerServiceFactory;
    }

    public void setPartnerServiceFactory(PartnerServiceFactory factory) {
        partnerServiceFactory = factory;
    }

    public LocationServiceFactory getLocationServiceFactory() {
        return locationServiceFactory;
    }

    public void setLocationServiceFactory(LocationServiceFactory factory) {
        locationServiceFactory = factory;
    }

    public IcalFactory getIcalFactory() {
        return icalFactory;
    }

    public void setIcalFactory(IcalFactory factory) {
        icalFactory = factory;
    }

    public void setIcalParserImpl(IcalParser implParser) {
        icalParserImpl = implParser;
    }

    public AppVersionFactory getVersionFactory() {
        return appVersionFactory;
    }

    public void setVersionFactory(AppVersionFactory factory) {
        appVersionFactory = factory;
    }

    /**
     * The home screen's tabs. The default tabs are made on first use.
     */
    public MainTabsFactory getMainTabsFactory() {
        if (mainTabsFactory == null) {
            mainTabsFactory = new DefaultMainTabsFactory();
        }
        return mainTabsFactory;
    }

    public Application getApplication() {
        // Returns the singleton's application, which is null before setApplication or initialize.
        return ApplicationDelegate.instance.application;
    }

    /**
     * Built from the provider's domain URL and therefore needs a BizServerFactory; a malformed
     * result is logged and null is returned.
     */
    public URL getSSOLoginUrl() {
        URL url = null;
        try {
            url = new URL(bizServerFactory.getProvider().getDomainUrl() + "/ssologin?type=android&target=belrazo-sso-login://");
        } catch (MalformedURLException e) {
            Log.e(logTag, e.getMessage(), e);
        }
        return url;
    }

    public URL getResetPasswordUrl() {
        URL url = null;
        try {
            url = new URL(bizServerFactory.getProvider().getDomainUrl() + "/resetpassword?view_model=simple");
        } catch (MalformedURLException e) {
            Log.e(logTag, e.getMessage(), e);
        }
        return url;
    }

    public URL getTermsOfServiceUrl() {
        URL url = null;
        try {
            // The URL text comes from a string resource after branding, so an org can replace it;
            // null is returned if the text is not a valid URL.
            url = new URL(ApplicationDelegate.getString(R.string.terms_of_service_url));
        } catch (MalformedURLException e) {
            Log.e(logTag, e.getMessage(), e);
        }
        return url;
    }

    public URL getPolicyUrl() {
        URL url = null;
        try {
            url = new URL(ApplicationDelegate.getString(R.string.privacy_policy_url));
        } catch (MalformedURLException e) {
            Log.e(logTag, e.getMessage(), e);
        }
        return url;
    }

    public URL getTermsOfServiceAndPrivacyPolicyUrl() {
        URL url = null;
        try {
            url = new URL(ApplicationDelegate.getString(R.string.terms_of_service_and_privacy_policy_url));
        } catch (MalformedURLException e) {
            Log.e(logTag, e.getMessage(), e);
        }
        return url;
    }

    /**
     * Returns null when no BizServerFactory is set, unlike the URL builders that call the provider
     * directly.
     */
    public String getDomainUrl() {
        String result = null;
        if (bizServerFactory != null) {
            result = bizServerFactory.getProvider().getDomainUrl();
        }
        return result;
    }

    public String getEmbeddedAppHomeUrl() {
        // Appends the web app's app portal route to the domain URL; requires a BizServerFactory.
        return getBizServerFactory().getProvider().getDomainUrl() + "/latest/webapp/#/appPortal";
    }

    public String getSubscriptionAppHomeUrl(String subId) {
        // subId is appended as given, without encoding.
        return getBizServerFactory().getProvider().getDomainUrl() + "/latest/webapp/#/subscription/" + subId;
    }

    /**
     * Creates binder.data under internal files, stores its path, then lets AndroidUtils migrate
     * data into it under the same folder name.
     */
    public void createAppDataFolder(Context context) {
        File xesharefolder = new File(context.getFilesDir(), "binder.data");
        if (!xesharefolder.exists()) {
            xesharefolder.mkdirs();
        }
        appDataFolder = xesharefolder.getAbsolutePath();
        AndroidUtils.migrateToInternalStorage(context, appDataFolder, "binder.data");
    }

    public String getAppDataFolder() {
        // Throws when neither createAppDataFolder nor initialize has set the folder yet.
        if (appDataFolder != null) {
            return appDataFolder;
        }
        throw new IllegalStateException("Please call createAppDataFolder() first!");
    }

    public UserBinder getOpenedBinder() {
        return openedBinder;
    }

    /**
     * Plain holder set and read by other screens; neither cleanup path clears it.
     */
    public void setOpenedBinder(UserBinder opened) {
        this.openedBinder = opened;
    }

    public List<Uri> getOpenInUris() {
        return openInUris;
    }

    public void setOpenInUris(List<Uri> uris) {
        this.openInUris = uris;
    }

    /**
     * Writes asynchronously with apply, unlike the commit used by the last-user helpers; with no
     * application the write is dropped.
     */
    public void writeOrgBrandingToLocal(String key, String value) {
        if (application == null) {
            Log.w(logTag, "writeOrgBrandingToLocal(), mApplication is null!");
            return;
        }
        Log.i(logTag, "writeOrgBrandingToLocal() called with: key = {}, value = {}", key, value);
        SharedPreferences preferences = application.getSharedPreferences(PREF_ORG_BRANDING,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Null for an unknown key or when no application is set.
     */
    public String readOrgBrandingFromLocal(String key) {

        if (application == null) {
            Log.w(logTag, "readOrgBrandingToLocal(), mApplication is null!");
            return null;
        }
        Log.i(logTag, "readOrgBrandingFromLocal() called with: key = {}", key);

        SharedPreferences sharedPref = application.getSharedPreferences(PREF_ORG_BRANDING,
                Context.MODE_PRIVATE);

        if (sharedPref != null) {
            String value = sharedPref.getString(key, null);
            Log.i(logTag, "readOrgBrandingFromLocal({}) = {}", key, value);
            return value;
        }
        return null;
    }

    public Navigator.OnViewMeetListener getViewMeetListener() {
        return viewMeetListener;
    }

    public void setOnViewMeetListener(Navigator.OnViewMeetListener listener) {
        viewMeetListener = listener;
    }

    /**
     * true releases the SDK instances and resets both initialized flags so initialize and
     * initInternalSDK can run again; false clears the signed-in user's data and keeps the SDKs
     * running.
     */
    public void cleanup(boolean releaseCoreSdkInstance) {
        Log.i(logTag, "cleanup: releaseCoreSdkInstance={}", releaseCoreSdkInstance);

        if (releaseCoreSdkInstance) {
            // The receiver is registered only by a completed initialize, so it is unregistered
            // only when initialized is true.
            if (initialized) {
                LocalBroadcastManager.getInstance(application).unregisterReceiver(inviteReceiver);
            }
            initialized = false;
            isdkInitialized = false;

            InteractorFactory.getInstance().makeMyProfileInteractor().release();

            // Release MEP SDK's instance.
            MEPCoreManager.getInstance().cleanup();

            // Release ISDK's instance.
            SdkFactory.getBinderSdk().cleanup();
        } else {
            // User-level cleanup clears the proxy preferences, the launcher badge, branding,
            // calls, contacts and ghost meets. It also unregisters push when a provider exists and
            // wipes the saved user id and portal URL.
            MXProxyInfoUtil.getInstance().clearPreference();
            logout();
            OrgBranding.getInstance().cleanup();
            Branding.getInstance().cleanup();
            PBXCallManager.getInstance().cleanup();
            MobileContactsDataMgr.getInstance().clear();

            MxSessionManager.getInstance().clearGhostMeets();

            PartnerServiceFactory psf = getPartnerServiceFactory();
            PushNotificationProvider pushProvider;
            if (psf != null && (pushProvider = psf.getPushNotificationProvider()) != null) {
                pushProvider.unregistered();
            }

            clearLastUserPrefs(application);
        }
    }

    public String getNotificationChannelID() {
        // Falls back to the package name whenever the stored id is null or empty, so setting an
        // empty id brings the default back.
        if (StringUtils.isEmpty(notificationChannelId)) {
            notificationChannelId = application.getPackageName();
        }
        return notificationChannelId;
    }

    public void setNotificationChannelID(String channelID) {
        notificationChannelId = channelID;
    }

    public String getTicketTitle() {
        return ticketTitle;
    }

    public void setTicketTitle(String title) {
        this.ticketTitle = title;
    }

    public void showFileLimitationAlertDialog(long fileSize) {
        // The alert is shown only when the top context is an activity and is skipped when only the
        // application context is available. The size is shown in whole megabytes, rounded down:
        // 209715200 bytes gives 200, and 1572864 bytes gives 1.
        if (getTopActivityOrAppContext() instanceof Activity) {
            int maxSizeM = (int) (fileSize / (1024 * 1024));
            MXAlertDialog.showAlert(getTopActivityOrAppContext(), getString(R.string.reach_max_upload_file_no_upgrade, maxSizeM + ""), R.string.OK, null);
        }
    }
}
