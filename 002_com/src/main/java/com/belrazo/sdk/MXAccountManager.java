/*
 * Keeps one process-wide manager that picks server endpoints, starts the app-wide SDK services and
 * links or unlinks a user account through a login manager. createInstance runs the constructor
 * synchronously. The constructor sets the static SDKConstant endpoint fields, then runs
 * initApplicationDelegate and initLoginManager, and initLoginManager sets initialized last. Most
 * public calls return early or report failure until that flag is set. setupUser checks its input
 * and, when a different identity is linked, unlinks first and then calls itself again. It then
 * fills the pending account and calls linkAccount2, which starts a main-thread timeout and runs
 * the login. The pending account, the linked account, the push token and the timeout are fields
 * shared by all of these paths.
 */
package com.belrazo.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.monitor.ActivityMonitor;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.BizServerFactory;
import com.belrazo.binder.ui.app.BizServerProvider;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BitmapHelper;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.sdk.MXSDKConfig.MXAccount;
import com.belrazo.sdk.MXSDKConfig.MXClientAppInfo;
import com.belrazo.sdk.MXSDKConfig.MXProfileInfo;
import com.belrazo.sdk.MXSDKConfig.MXUserIdentityType;
import com.belrazo.sdk.MXSDKConfig.MXUserInfo;
import com.belrazo.sdk.MXSDKException.InvalidParameter;
import com.belrazo.sdk.MXSdkLoginManager.SDKLoginSignUpListener;
import com.belrazo.sdk.MXSdkLoginManager.SDKUnlinkListener;
import com.belrazo.util.Log;

import java.io.File;
import java.util.UUID;

/**
 * <p>
 * This class hosts the SDK initialization and account services.
 * 
 */
public class MXAccountManager {
    /**
     * Log tag used by every method and by the nested timeout callback.
     */
    private static final String TAG = MXAccountManager.class.getSimpleName();
    /**
     * Singleton reference: set only by createInstance and cleared by releaseInstance.
     */
    private static MXAccountManager instance;

    /**
     * Holds the application context when an Activity was passed in, so the singleton does not hold
     * on to that Activity.
     */
    private Context appContext;
    /**
     * Created in initLoginManager and replaced by a new one after a successful unlink; it stays
     * null in a remote-service process, where initLoginManager is never reached.
     */
    private MXSdkLoginManager loginManager;
    /**
     * Account reported as linked. It is restored at start-up when a session exists, set on login
     * success and cleared on login failure; isLinked reads its isLinked flag when the SDK has no
     * session.
     */
    private MXAccount currentAccount;
    /**
     * Pending account passed to doLogin. setupUser fills it, it is copied from currentAccount when
     * a session is restored, and unlink resets it.
     */
    private MXAccount account;
    /**
     * Client credentials and sandbox flag given to createInstance; unique-id logins require both
     * credentials.
     */
    private MXClientAppInfo appInfo;
    /**
     * Push token kept by setupUser and updateDeviceToken and sent again after each successful
     * login.
     */
    private String deviceToken;
    /**
     * Login timeout in seconds. The six-argument setupUser overrides it, and linkAccount2 sets it
     * back to 150 right after scheduling the timeout.
     */
    private int timeOutSeconds = 150;

    /**
     * Set to true only at the end of initLoginManager, so an instance built in a remote-service
     * process never becomes initialized.
     */
    private boolean initialized = false;

    /**
     * Posted on the main looper by linkAccount2. When it fires it reports failure and marks the
     * attempt as timed out, so a login result that arrives later is either dropped or undone.
     */
    private static class TimeOutCallback implements Runnable {
        /**
         * Written by run on the main thread and read by the login callbacks in linkAccount2.
         */
        public boolean isTimeOut = false;
        private MXAccountLinkListener listener;

        public TimeOutCallback(MXAccountLinkListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            Log.e(TAG, "Timeout when setup user.");

            // The flag is set before the listener is notified, so a later success unlinks the
            // session instead of reporting a second result.
            this.isTimeOut = true;
            if (listener != null)
                listener.onLinkAccountDone(false);
        }
    }

    /**
     * Endpoint globals are set before the lock, and the provider reads them on every call.
     */
    private MXAccountManager(Context context, final MXClientAppInfo _appInfo) {

        // Sandbox mode overwrites the static board URLs for the whole process, not only for this
        // instance.
        if (_appInfo.isSandBox) { // switch to sandbox env
            SDKConstant.BOARD_DOMAIN_URL = SDKConstant.SANDBOX_BOARD_DOMAIN_URL;
            SDKConstant.BOARD_DOMAIN_WSS = SDKConstant.SANDBOX_BOARD_DOMAIN_WSS;
        }

        // Cross-data-center mode is on only when both the URL and the WSS endpoint match the same
        // known pair. A mixed pair, such as the first URL with the second WSS, falls to the else
        // branch and turns it off.
        if (SDKConstant.MX_BOARD_DOMAIN_URL.equals(SDKConstant.BOARD_DOMAIN_URL)
                && SDKConstant.MX_BOARD_DOMAIN_WSS.equals(SDKConstant.BOARD_DOMAIN_WSS)) {
            SDKConstant.CROSSDC_ENABLED = true;
        } else if (SDKConstant.GH_BOARD_DOMAIN_URL.equals(SDKConstant.BOARD_DOMAIN_URL)
                && SDKConstant.GH_BOARD_DOMAIN_WSS.equals(SDKConstant.BOARD_DOMAIN_WSS)) {
            // The resource-server globals are overwritten only for the second pair; the first pair
            // keeps the values SDKConstant already holds.
            SDKConstant.RSC_SERVER_CN = "https://rscn.chat-host.example";
            SDKConstant.RSC_SERVER_US = "https://rsc.chat-host.example";
            SDKConstant.CROSSDC_ENABLED = true;
        } else {
            SDKConstant.CROSSDC_ENABLED = false;
        }

        // initApplicationDelegate locks the same object again, and Java monitors are reentrant, so
        // the nested block does not deadlock.
        synchronized (this) {
            if (isInitialized()) {
                Log.w(TAG, "MXAccountManager, already initialized");
                return;
            }

            this.appInfo = _appInfo;
            // The casts to Application below throw ClassCastException unless the stored context is
            // an Application; an Activity is turned into its application context first.
            if (context instanceof Activity) {
                this.appContext = context.getApplicationContext();
            } else {
                this.appContext = context;
            }

            // Flag and foreground tracking get the application before the delegate and login
            // manager are set up.
            Flaggr.getInstance().initialize((Application) this.appContext);
            Foreground.init((Application) this.appContext);

            // initialize sdk relative delegate
            initApplicationDelegate();

            // A remote-service process stops here, without the activity monitor;
            // initApplicationDelegate has already returned before initLoginManager, so initialized
            // stays false.
            if (AndroidUtils.isRemoteService(context)) {
                Log.w(TAG, "MXAccountManager, is remoteService");
                return;
            }

            // must run after the ApplicationDelegate is initialized
            ActivityMonitor.getInstance().init((Application) context);
            // The monitor is paused right after init, and nothing in this class resumes it.
            ActivityMonitor.getInstance().pause();
        }

        Log.w(TAG, String.format("MXAccountManager(), initialize is done!"));
    }

    /**
     * Creates the app data folder and installs the server factory in every process. Outside a
     * remote service it then initializes the delegate and the internal SDK, and only then the
     * login manager, because initLoginManager asks the binder SDK whether a session exists.
     */
    private void initApplicationDelegate() {
        BizServerFactory factory = null;

        if (null == appInfo) {
            appInfo.isSandBox = false;
        } else {
            // The factory's provider serves the endpoint values from SDKConstant as they stand
            // when each call is made.
            factory = new SDKBizServerFactory();
        }

        synchronized (this) {
            // create app data folder firstly
            ApplicationDelegate.getInstance().createAppDataFolder(this.appContext);

            // The factory is installed before the remote-service check, so even a remote-service
            // process gets the endpoint settings.
            ApplicationDelegate.getInstance().setBizServerFactory(factory);

            // if in remote service process no need continue go here
            if (AndroidUtils.isRemoteService(this.appContext)) {
                Log.w(TAG, "initApplicationDelegate, RemoteService Progress ignore below steps!");
                return;
            }

            // These steps must come before initLoginManager, which reads the binder SDK's login
            // state.
            ApplicationDelegate.getInstance().initialize((Application) this.appContext);
            // binder isdk interactor should be initialized before used
            ApplicationDelegate.getInstance().initInternalSDK();

            initLoginManager();
        }

    }

    /**
     * Builds the login manager only when none exists, restores any existing session and marks the
     * manager ready. It runs once at start-up and again after a successful unlink has set
     * loginManager to null.
     */
    private void initLoginManager() {

        Log.w(TAG, "initLoginMgr");

        if (loginManager == null) {
            loginManager = MXSdkLoginManager.createInstance(appContext);
        }

        // When a session already exists, the linked account comes from the login manager and the
        // pending account is built from it, so setupUser edits the pending object rather than
        // currentAccount.
        if (SdkFactory.getBinderSdk().isLoggedIn()) {
            this.currentAccount = this.loginManager.getCurrentAccount();
            this.account = new MXAccount(this.currentAccount);
        }

        // This is the last step, so every check on isInitialized passes only after the login
        // manager exists.
        this.initialized = true;
    }

    /**
     * Package-level access to the singleton; it returns null before createInstance and after
     * releaseInstance.
     */
    static MXAccountManager peekInstance() {
        return instance;
    }

    static Activity getTopActivity() {
        return ActivityMonitor.getInstance().getTopActivity();
    }

    /**
     * Returns null when no instance exists.
     */
    static Context getAppContext() {
        if (instance == null)
            return null;

        return instance.appContext;
    }

    /**
     * Does nothing when there is no login manager, for example in a remote-service process.
     */
    void setTopActivity(Activity topActivity) {
        if (loginManager != null)
            loginManager.updateTopActivity(topActivity);
    }

    /**
     * Picks the linked account after a login. For unique-id logins, a new MXAccount is built from
     * the pending account and marked linked; every other case takes the login manager's record.
     * The stored push token is then sent again.
     */
    private void onLoginSuccess() {

        Log.w(TAG, "onLoginSuccess called()");

        if (this.account != null
                && this.account.identityType == MXUserIdentityType.IdentityUniqueId) {
            currentAccount = new MXAccount(this.account);
            currentAccount.isLinked = true;

            Log.w(TAG, "onLoginSuccess uniqueID");
        } else {
            currentAccount = this.loginManager.getCurrentAccount();
            Log.w(TAG, "onLoginSuccess none uniqueId or acct is null");
        }

        // The token is registered only if isLinked holds at this moment; an empty token is
        // skipped.
        if (!TextUtils.isEmpty(this.deviceToken)) {
            updateDeviceToken(this.deviceToken);
        }
    }

    /**
     * Create Instance of MXAccountManager.
     * 
     * @param appContext
     *            caller app context, either activity or application context object.
     * @param clientId
     *            client id which is provided by the service.
     * @param clientSecret
     *            client secret which is provided by the service.
     * @param isSandBox
     *            flag whether the SDK should work in the sandbox environment or production environment
     * @param listener
     *            listener MXAccountInitializeListener
     * @return the account manager object.
     * @throws MXSDKException
     *             .InvalidParameter runtime excepion while any input parameter isn't valid.
     */
    public static MXAccountManager createInstance(Context appContext, String clientId, String clientSecret,
            boolean isSandBox, final MXAccountInitializeListener listener) throws InvalidParameter {
        // The listener is never used; this delegates to the four-argument overload.
        return createInstance(appContext, clientId, clientSecret, isSandBox);
    }

    @Deprecated
    public static MXAccountManager createInstance(Context appContext, String clientId,
            String clientSecret, MXAccountInitializeListener listener) throws InvalidParameter {
        // Defaults to the production environment, with sandbox set to false.
        return createInstance(appContext, clientId, clientSecret, false, listener);
    }

    @Deprecated
    public static MXAccountManager createInstance(Context appContext, String clientId,
            String clientSecret) throws InvalidParameter {
        // Defaults to the production environment without a listener.
        return createInstance(appContext, clientId, clientSecret, false);
    }

    /**
     * Create Instance of MXAccountManager.
     * 
     * @param appContext
     *            caller app context, either activity or application context object.
     * @param clientId
     *            client id which is provided by the service.
     * @param clientSecret
     *            client secret which is provided by the service.
     * @param isSandBox
     *            flag whether the SDK should work in the sandbox environment or production environment
     * @return the account manager object.
     * @throws MXSDKException
     *             .InvalidParameter runtime excepion while any input parameter isn't valid.
     */
    public static MXAccountManager createInstance(Context appContext, String clientId,
            String clientSecret, boolean isSandBox) throws InvalidParameter {
        // Once an initialized instance exists it is returned as is. Later arguments are ignored,
        // so a second call with a different clientId or sandbox flag changes nothing.
        if (null != MXAccountManager.instance && MXAccountManager.instance.isInitialized())
            return MXAccountManager.instance;

        if (appContext instanceof Activity)
            appContext = appContext.getApplicationContext();

        // An instance that exists but is not initialized, as in a remote-service process, is
        // returned without being rebuilt.
        if (MXAccountManager.instance == null) {
            // All set-up happens synchronously in the constructor; there is no completion
            // callback.
            MXClientAppInfo info = new MXClientAppInfo(clientId, clientSecret, isSandBox);
            MXAccountManager.instance = new MXAccountManager(appContext, info);
        }

        return MXAccountManager.instance;
    }

    /**
     * get instance of account manager.
     * 
     * @return the account manager object.
     */
    public static MXAccountManager getInstance() {
        // Returns null until createInstance has run.
        return instance;
    }

    /**
     * release the instance.
     */
    public static void releaseInstance() {
        // Clears the singleton and releases the activity monitor; the endpoint globals in
        // SDKConstant keep their values.
        if (instance == null) {
            return;
        }
        // Locks the instance being dropped, the same monitor its own methods use.
        synchronized (instance) {
            instance = null;
            ActivityMonitor.getInstance().release();
        }
    }

    /**
     * No-op; initialization is done in createInstance.
     * 
     * @param listener
     * @throws MXSDKException
     *             .InvalidParameter
     */
    public void initialize(final MXAccountInitializeListener listener) throws InvalidParameter {
        // Only checks the flag; it starts no work and never calls the listener.
        synchronized (this) {
            if (this.isInitialized())
                return;
        }
    }

    /**
     * setup user in your side, at this time assign the userIdentity and its first/last name in the
     * backend.
     * 
     * @param userInfo
     *            it's account info
     * @param profile
     *            it's current account profile info.
     * @param deviceToken
     *            it's push notification token.
     * @param listener
     *            it's the callback of setup action.
     * @return true will callback with charge; false it's done at that time.
     */
    public boolean setupUser(final MXUserInfo userInfo, final MXProfileInfo profile,
            final String orgId, final String deviceToken, final MXAccountLinkListener listener, final int timeOutSecond) {
        // The override lasts until the next linkAccount2 call. If setupUser returns before
        // linking, the value stays for a later attempt.
        this.timeOutSeconds = timeOutSecond;

        return setupUser(userInfo, profile, orgId, deviceToken, listener);
    }

    /**
     * A return of true means the listener will be called later, after a switch or a login. A
     * return of false means any listener call has already happened, including
     * onLinkAccountDone(true) when the same user is already linked.
     */
    public boolean setupUser(final MXUserInfo userInfo, final MXProfileInfo profile,
            final String orgId, final String deviceToken, final MXAccountLinkListener listener) {
        Log.w(TAG, "setupUser() userInfo=" + userInfo.toString());

        if (!this.isInitialized()) {
            Log.e(TAG,
                    "setupUser(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            if (listener != null) {
                listener.onLinkAccountDone(false);
            }
            return false;
        }

        // A missing identity type is rejected the same way as a missing userInfo.
        if (null == userInfo || null == userInfo.identityType) {
            Log.e(TAG, "setupUser(), userInfo is null");
            if (listener != null) {
                listener.onLinkAccountDone(false);
            }
            return false;
        }

        // switch from one account to other account.
        if (this.currentAccount != null && this.currentAccount.isLinked
                && !TextUtils.equals(currentAccount.userIdentity, userInfo.userIdentity)) {
            // A different identity is linked: unlink it, then call setupUser again from the
            // callback, where currentAccount is no longer marked linked. For example, with "alice"
            // linked, setupUser("bob") unlinks alice and the callback logs in bob. The recursive
            // call keeps any timeout override.
            Log.w(TAG, "setupUser(), switch account from " + currentAccount.userIdentity);

            this.unlinkAccount(new MXAccountUnlinkListener() {

                @Override
                public void onUnlinkAccountDone(MXUserInfo oldUserInfo) {
                    Log.w(TAG, "setupUser(), unlink done and start logging...");
                    // A null old user means the unlink was refused or failed, so the new login is
                    // not tried.
                    if (oldUserInfo != null) {
                        setupUser(userInfo, profile, orgId, deviceToken, listener);
                    } else {
                        Log.e(TAG, "setupUser(), unlink previous account which is null!!!");
                        if (listener != null) {
                            listener.onLinkAccountDone(false);
                        }
                    }
                }
            });

            return true;
        }

        // Reached when the same identity is linked or the SDK already has a session; success is
        // reported at once.
        if (this.isLinked()) {
            if (null != listener)
                listener.onLinkAccountDone(true);
            Log.w(TAG, "setupUser already setup.");
            return false;
        }

        // The pending account is created on first use; later calls overwrite its fields in place.
        if (this.account == null) {
            this.account = new MXSDKConfig.MXAccount();
        }

        // Identity fields are written before the checks below, so a rejected call still leaves
        // them changed.
        this.account.userIdentity = userInfo.userIdentity;
        this.account.identityType = userInfo.identityType;
        // The token is stored even if the login later fails, and onLoginSuccess sends it after the
        // next successful login.
        this.deviceToken = deviceToken;

        switch (userInfo.identityType) {
            case IdentityUniqueId:
                // Missing credentials throw instead of reporting through the listener.
                if (TextUtils.isEmpty(appInfo.clientId) || TextUtils.isEmpty(appInfo.clientSecret)) {
                    throw new RuntimeException(
                            "InvalidParameter, need clientId and clientSecret!");
                }

                // Client credentials and orgId are given to the login manager before the login
                // starts.
                if (this.loginManager != null)
                    this.loginManager.setClientInfo(appInfo.clientId, appInfo.clientSecret, orgId,
                            null);

                if (TextUtils.isEmpty(userInfo.userIdentity)) {
                    Log.e(TAG, "setupUser(), userIdentity is empty");
                    if (listener != null) {
                        listener.onLinkAccountDone(false);
                    }
                    return false;
                }
                break;

            // For SSO, userIdentity carries the access token, which must not be empty.
            case IdentityTypeSSOAccessToken:
                if (TextUtils.isEmpty(userInfo.userIdentity)) {
                    Log.e(TAG, "setupUser(), access token is empty");
                    if (listener != null) {
                        listener.onLinkAccountDone(false);
                    }
                    return false;
                }
                break;

            // Other identity types are passed on without further checks.
            default:
                break;
        }

        if (profile != null) {
            this.account.firstName = profile.firstName;
            this.account.lastName = profile.lastName;

            // An avatar path wins over a bitmap. A bitmap is saved under a random UUID name in the
            // temp folder and then recycled, so the caller's bitmap can't be used afterwards. If
            // there is no temp folder, the bitmap is neither saved nor recycled.
            if (!TextUtils.isEmpty(profile.avatarPath)) {
                this.account.userAvatarPath = profile.avatarPath;
            } else if (profile.avatarBitmap != null && !profile.avatarBitmap.isRecycled()) {
                String fullPath = ApplicationDelegate.getTempFolder();
                if (!TextUtils.isEmpty(fullPath)) {
                    File destFile = new File(fullPath, UUID.randomUUID().toString());
                    this.account.userAvatarPath = BitmapHelper.saveImage(profile.avatarBitmap,
                            destFile);

                    profile.avatarBitmap.recycle();
                }
            }
        }

        // The outcome reaches the caller only through the listener, after the login or the
        // timeout.
        linkAccount2(listener);

        return true;
    }

    /**
     * update device token.
     * 
     * @param deviceToken
     *            it's the one the apk received from mobile side which needs apk to provide.
     */
    public void updateDeviceToken(String deviceToken) {
        // Stores the token and registers it now only when an account is linked; otherwise
        // onLoginSuccess sends it after the next login.
        Log.i(TAG, "updateDeviceToken() called");

        if (!this.isInitialized()) {
            Log.e(TAG,
                    "updateDeviceToken(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return;
        }

        // An empty token is ignored and the previous one is kept.
        if (TextUtils.isEmpty(deviceToken)) {
            Log.e(TAG, "updateDeviceToken deviceToken is null");
            return;
        }

        this.deviceToken = deviceToken;
        if (this.isLinked() && this.deviceToken != null) {
            loginManager.registerGCMBelrazoNotification(deviceToken);
        }
    }

    /**
     * update user profile.
     * 
     * @param profile
     *            the profile object.
     * @return flag is success for trigerring the update action.
     */
    public boolean updateUserProfile(final MXProfileInfo profile) {
        Log.w(TAG, "updateUserProfile() profile=" + profile.toString());

        if (!this.isInitialized()) {
            Log.e(TAG,
                    "updateUserProfile(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return false;
        }

        if (null == this.account || null == profile) {
            Log.e(TAG, "updateUserProfile mAccount or profile is null!");
            return false;
        }

        // The names are stored on the pending account before the session check, so the next
        // login's profile update uses them even when this call returns false.
        this.account.firstName = profile.firstName;
        this.account.lastName = profile.lastName;

        if (!SdkFactory.getBinderSdk().isLoggedIn()) {
            Log.w(TAG,
                    "updateUserProfile, not only, please make sure account is setup successfully!");
            return false;
        }

        // The login manager receives the whole profile, avatar included; only the names are copied
        // into the pending account.
        this.loginManager.updateUserProfile(profile);

        return true;
    }

    /**
     * Schedules the timeout, resets the timeout value, then starts the login. Each callback first
     * cancels the pending timeout and then checks whether it had already fired.
     */
    protected void linkAccount2(final MXAccountLinkListener listener) {
        Log.w(TAG, "linkAccount");

        if (null == this.account) {
            Log.e(TAG, "onUserLogined(), account object is null");
            if (listener != null) {
                listener.onLinkAccountDone(false);
            }
            return;
        }

        // These two early returns, not initialized and already linked, do not notify the listener.
        if (!this.isInitialized()) {
            Log.e(TAG,
                    "linkAccount(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return;
        }

        if (this.isLinked()) {
            Log.i(TAG, "linkAccount, the account is already linked!");
            return;
        }

        final TimeOutCallback timeOutCallback = new TimeOutCallback(listener);

        // The delay is seconds × 1000; the default 150 gives 150000 ms on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(timeOutCallback, this.timeOutSeconds * 1000);

        this.timeOutSeconds = 150; // RESET IT to DEFAULT firstly.

        loginManager.doLogin(this.account, new SDKLoginSignUpListener() {
            @Override
            public void onUserLoginSuccess() {
                // Removes every message on this local handler, which holds only this attempt's
                // timeout.
                handler.removeCallbacksAndMessages(null);

                // The login succeeded after failure was already reported, so the new session is
                // unlinked with no listener.
                if (timeOutCallback.isTimeOut) {
                    unlinkAccount(null);
                    return;
                }

                // Every identity type except the one excluded here has its stored names and avatar
                // path sent to the server profile, which updateUserProfile does only when the SDK
                // reports a session.
                if (account.identityType != MXUserIdentityType.IdentityBelrazoId) {
                    MXProfileInfo profile = new MXProfileInfo(account.firstName, account.lastName,
                            account.userAvatarPath);
                    updateUserProfile(profile);
                }

                onLoginSuccess();

                if (null != listener) {
                    listener.onLinkAccountDone(true);
                }
            }

            @Override
            public void onUserLoginFailed(int errCode, String errMsg) {
                // A failure after the timeout has fired is dropped, since failure was already
                // reported.
                handler.removeCallbacksAndMessages(null);

                if (timeOutCallback.isTimeOut)
                    return;
                if (null != listener)
                    listener.onLinkAccountDone(false);
                // Only the linked account is cleared; the pending account keeps the requested
                // values.
                currentAccount = null;
            }
        });
    }

    /**
     * unlink the account.
     * 
     * @param listener
     *            it will be callbacked while unlink-account action has finished.
     * @return true if the unlink request was started; otherwise false.
     */
    public boolean unlinkAccount(final MXAccountUnlinkListener listener)
    {
        // Returns true when the request has started. The listener gets the unlinked user on
        // success, or null when not initialized, not linked, without a login manager, or on
        // failure.
        Log.w(TAG, "unlinkAccount listener=" + listener);
        if (!this.isInitialized()) {
            Log.e(TAG,
                    "unlinkAccount(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            if( null != listener )
                listener.onUnlinkAccountDone( null );
            return false;
        }

        if (!this.isLinked() || loginManager == null) {
            Log.w(TAG, "unlinkAccount, there isn't account linked or loginManager isn't valid!");
            if( null != listener )
                listener.onUnlinkAccountDone( null );
            return false;
        }

        loginManager.unlinkAccount(this.appContext, new SDKUnlinkListener() {
            @Override
            public void onUnlinkedSuccess() {
                // When currentAccount is null the success path does nothing, and the listener is
                // not called.
                if (currentAccount != null) {
                    Log.w(TAG, "unlinkAccount, link account isn't null!");

                    // The flag is cleared first, but isLinked still returns true while the SDK
                    // reports a session.
                    currentAccount.isLinked = false;

                    // The old login manager is released and replaced. initLoginManager sets
                    // currentAccount again only if the SDK still reports a session.
                    loginManager.release();
                    loginManager = null;

                    // after it release loginManager object
                    initLoginManager();
                    account.reset();

                    MXChatManager.getInstance().unlink();

                    if (null != listener) {
                        // The user info is read after initLoginManager, so it comes from whichever
                        // currentAccount is held at that point.
                        listener.onUnlinkAccountDone(new MXUserInfo(currentAccount.userIdentity,
                                currentAccount.identityType));
                    }
                }
            }

            @Override
            public void onUnLinkedFailed(int errCode, String errMsg) {
                // With no listener, a failure is not even logged.
                if( null == listener )
                    return;
                listener.onUnlinkAccountDone(null);
                Log.w(TAG, "unlinkAccount, done with code:" + errCode + ":msg" + errMsg);
            }
        });

        return true;
    }

    /**
     * check whether there is userIdentity linked in your side.
     * 
     * @return true if linked; otherwise return false.
     */
    public boolean isLinked() {
        // The SDK's own session takes priority over the locally stored flag.
        if (!this.isInitialized()) {
            Log.e(TAG,
                    "isLinked(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return false;
        }

        if (SdkFactory.getBinderSdk().isLoggedIn()) {
            return true;
        }

        return this.currentAccount != null && this.currentAccount.isLinked;
    }

    /**
     * check whether the sdk has initialized.
     * 
     * @return true it's initialized ; otherwise false.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Does nothing.
     * 
     * @param listener
     */
    @Deprecated
    public void setAccountInitializeListener(MXAccountInitializeListener listener) {

    }

    /**
     * get user info already linked.
     * 
     * @return user info.
     */
    public MXAccount getUserInfo() {
        // Returns null unless the manager is initialized and logged in. Otherwise it returns a new
        // MXAccount built from currentAccount, with its names and avatar replaced by the current
        // user's profile.
        if (!this.isInitialized()) {
            Log.e(TAG,
                    "getUserInfo(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return null;
        }

        MxBinderSdk sdk = SdkFactory.getBinderSdk();
        if (!sdk.isLoggedIn())
            return null;

        MXAccount user = new MXAccount(this.currentAccount);

        UserObject userObject = MyProfileInteractorImpl.getInstance().getCurrentUser();

        if (null != sdk) {
            user.firstName = userObject.getFirstName();
            user.lastName = userObject.getLastName();
            user.userAvatarPath = userObject.getPicture4x();
        }

        return user;
    }

    /**
     * Returns null before initialization or when there is no login manager.
     */
    public String getMyUserID() {
        if (!this.isInitialized()) {
            Log.e(TAG,
                    "getMyUserID(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return null;
        }

        if (this.loginManager != null)
            return loginManager.getMyUserId();

        return null;
    }

    /**
     * Returns null before initialization or when there is no login manager.
     */
    public String getMyToken() {
        if (!this.isInitialized()) {
            Log.e(TAG,
                    "getMyToken(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return null;
        }

        if (this.loginManager != null)
            return loginManager.getCurrentToken();

        return null;
    }

    /**
     * Provides the server settings used by the SDK.
     *
     */
    private class SDKBizServerFactory implements BizServerFactory {
        /**
         * Created on the first getProvider call and reused after that.
         */
        private BizServerProviderImpl mProvider;

        /**
         * Each getter reads SDKConstant when called, so it reflects the endpoint choice the
         * constructor made.
         */
        private class BizServerProviderImpl implements BizServerProvider {
            @Override
            public String getDomainUrl() {
                return SDKConstant.BOARD_DOMAIN_URL;
            }

            @Override
            public String getWssUrl() {
                return SDKConstant.BOARD_DOMAIN_WSS;
            }

            @Override
            public String getUserAgent() {
                return "Belrazo SDK";
            }

            @Override
            public int getVersionCode() {
                return 190726;
            }

            @Override
            public boolean isCrossDCEnabled() {
                return SDKConstant.CROSSDC_ENABLED;
            }

            @Override
            public String getResourceServerCN() {
                return SDKConstant.RSC_SERVER_CN;
            }

            @Override
            public String getResourceServerUS() {
                return SDKConstant.RSC_SERVER_US;
            }

            @Override
            public String getDomainEmail() {
                return SDKConstant.BINDER_EMAIL_DOMAIN;
            }
        }

        @Override
        public BizServerProvider getProvider() {
            // Double-checked creation under a class lock, so concurrent first calls build only one
            // provider.
            if (null == mProvider) {
                synchronized (BizServerProviderImpl.class) {
                    if (null == mProvider) {
                        mProvider = new BizServerProviderImpl();
                    }
                }
            }

            return mProvider;
        }
    }

    /**
     * Gets false on rejected input, timeout or login failure, and true after a successful login or
     * when the account is already linked.
     */
    public interface MXAccountLinkListener {
        /**
         * Link user account callback.
         * 
         * @param success
         *            if it's true, linking has finished and success; otherwise linking failed
         */
        void onLinkAccountDone(boolean success);
    }

    /**
     * Gets null when the unlink was refused or failed.
     */
    public interface MXAccountUnlinkListener {
        /**
         * Unlink user account callback.
         * @param userInfo it's the account which was unlinked.
         */
        void onUnlinkAccountDone(MXUserInfo userInfo);
    }

    /**
     * Nothing in this class ever calls this listener; every method that accepts one ignores it.
     */
    public interface MXAccountInitializeListener {
        /**
         * it's the callback while the initialize account manager has finished.
         * 
         * @param success
         *            if it's true, initialize has finished and success; otherwise it's failed.
         */
        void onInitializeAccountDone(boolean success);
    }
}
