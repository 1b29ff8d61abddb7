package com.belrazo.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ResultChecker;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.UserState;
import com.belrazo.binder.board.MemberPresenter;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.login.LoginManager;
import com.belrazo.binder.util.ActivityLifecycleMonitor;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BitmapUtils;
import com.belrazo.sdk.MXSDKConfig.MXAccount;
import com.belrazo.sdk.MXSDKConfig.MXClientAppInfo;
import com.belrazo.sdk.MXSDKConfig.MXProfileInfo;
import com.belrazo.sdk.MXSDKConfig.MXUserIdentityType;
import com.belrazo.sdk.MXSDKConfig.MXUserInfo;
import com.belrazo.sdk.MXSDKException.InvalidParameter;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.UUID;

/**
 * This class provide the interfaces to access the service for end user
 * It is the first class that SDK applications will use in their process.
 * 1.It provides methods to access user identity.
 * 2.It provides methods to link/unlink binder account.
 * 4.provide some handler for global init and push notification
 */
public class MXAccountManager implements LoginManager.LoginEventListener {

    /**
     * Shown code only ever calls this with true, from initLoginManager once the login manager is
     * ready.
     */
    public interface MXAccountInitializeListener {
        void onInitializeAccountDone(boolean success);
    }

    public interface MXAccountUnlinkListener {
        void onUnlinkAccountDone(MXUserInfo account);
    }

    public interface MXAccountLinkListener {
        void onLinkAccountDone(boolean success);
    }

    /**
     * Held in a static field, so the state is shared by every instance in the process.
     * INITIAL_IN_PROCESS does not count as initialized; only INITIAL_DONE does.
     */
    private enum InitializeState {
        INITIAL_NOT_START,
        INITIAL_IN_PROCESS,
        INITIAL_DONE
    }

    private final static String TAG = MXAccountManager.class.getSimpleName();

    private static MXAccountManager instance = null;
    /**
     * Survives replacing the instance; only releaseInstance puts it back to INITIAL_NOT_START.
     */
    private static InitializeState initializeState = InitializeState.INITIAL_NOT_START;
    private MXAccountInitializeListener initializeListener;
    private MXClientAppInfo clientAppInfo;

    /* current account info */
    private MXAccount account;
    private MXAccount linkedAccount;

    private Context context;
    private String deviceToken;
    /**
     * Seconds, turned into milliseconds in linkAccount: 150 gives a 150000 ms delay. The
     * six-argument setupUser overwrites it, and the new value stays for every later link.
     */
    private int linkTimeoutSec = 150;
    private LoginManager loginManager;

    /**
     * Posted on the main looper when a link starts. Once it has run, isTimeOut makes the later
     * login result be dropped, so the listener gets false from here and nothing more from the
     * login callback.
     */
    private static class TimeOutCallback implements Runnable {
        private MXAccountLinkListener listener;
        public boolean isTimeOut = false;

        public TimeOutCallback(MXAccountLinkListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            Log.e(TAG, "Timeout when setup user.");
            isTimeOut = true;
            if (listener != null) {
                listener.onLinkAccountDone(false);
            }
        }
    }

    /**
     * A missing meta-data bundle or key leaves clientId and clientSecret null and isSandBox false.
     * An unknown package name is only logged, and the empty info is returned. Only a null context
     * throws.
     */
    private static MXClientAppInfo loadClientAppInfo(Context context)
            throws InvalidParameter {
        if (context == null) {
            throw new InvalidParameter();
        }

        MXClientAppInfo appInfo = new MXClientAppInfo();
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfoMeta = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (appInfoMeta != null && appInfoMeta.metaData != null) {
                appInfo.clientId = appInfoMeta.metaData.getString("com.belrazo.sdk.ClientId");
                appInfo.clientSecret = appInfoMeta.metaData.getString("com.belrazo.sdk.ClientSecret");
                appInfo.isSandBox = appInfoMeta.metaData.getBoolean("com.belrazo.sdk.SandboxEnv");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appInfo;
    }

    /**
     * Create the MXAccountManager instance, asynchronously.
     * <p> It should be call from the application context, such as from the 'onCreate' function from any Activity.
     * The Account Configuration data including the 'ClientID' and 'ClientSecret' will be loaded from the meta data automatically.</p>
     *
     * @param context  - The application context
     * @param listener - The callback listener for receiving the result of the initialization; .
     * @return MXAccountManager instance
     * @throws InvalidParameter
     * @see MXAccountInitializeListener
     */
    @Deprecated
    public static MXAccountManager createInstance(Context context, MXAccountInitializeListener listener) throws InvalidParameter {
        Log.w(TAG, "createInstance listener=" + listener);
        MXClientAppInfo clientAppInfo = loadClientAppInfo(context);

        // Only the first call builds the instance. Later calls return it and ignore both the
        // listener and the freshly read meta-data. Meta-data is still read every time, so a null
        // context throws even then.
        if (instance == null) {
            instance = new MXAccountManager(context, clientAppInfo);
            if (listener != null) {
                instance.initialize(listener);
            }
        }
        return instance;
    }


    /**
     * Create the MXAccountManager instance, synchronously.
     * <p> It should be call from the application context, such as from the 'onCreate' function from any Activity.
     * The Account Configuration data including the 'ClientID' and 'ClientSecret' will be loaded from the meta data automatically.
     * Wait for the function to return the instance, which means the initialization is done successfully.</p>
     *
     * @param context The application context
     * @return The MXAccountManager instance
     * @throws InvalidParameter
     */
    @Deprecated
    public static MXAccountManager createInstance(Context context) throws InvalidParameter {

        // Returns before reading meta-data once the process-wide state is done.
        if (initializeState == InitializeState.INITIAL_DONE && instance != null) {
            return instance;
        }

        MXClientAppInfo clientAppInfo = loadClientAppInfo(context);
        if (instance == null) {
            instance = new MXAccountManager(context, clientAppInfo);
            // Synchronous mode: initApplicationDelegate(false) sets INITIAL_DONE before this
            // returns.
            synchronized (instance) {
                instance.initApplicationDelegate(false);
            }
        }
        return instance;
    }

    /**
     * Create the MXAccountManager instance, asynchronously.
     * <p> It should be call from the application context, such as from the 'onCreate' function from any Activity.
     * You need to provide the Account Configuration data including the 'ClientID' and 'ClientSecret'
     *
     * @param context      The application context
     * @param clientID     The 'ClientID'
     * @param clientSecret The 'ClientSecret'
     * @return MXAccountManager instance
     * @throws InvalidParameter
     * @see MXAccountInitializeListener
     */
    @Deprecated
    public static MXAccountManager createInstance(Context context, String clientID, String clientSecret, MXAccountInitializeListener listener) throws InvalidParameter {
        return createInstance(context, clientID, clientSecret, false, listener);
    }

    /**
     * Create the MXAccountManager instance, synchronously.
     * <p> It should be call from the application context, such as from the 'onCreate' function from any Activity.
     * You need to provide the Account Configuration data including the 'ClientID' and 'ClientSecret'
     * Wait for the function to return the instance, which means the initialization is done successfully.</p>
     *
     * @param context      The application context
     * @param clientID     The 'ClientID'
     * @param clientSecret The 'ClientSecret'
     * @return The MXAccountManager instance
     * @throws InvalidParameter
     */
    @Deprecated
    public static MXAccountManager createInstance(Context context, String clientID, String clientSecret)
            throws InvalidParameter {
        return createInstance(context, clientID, clientSecret, false);
    }

    /**
     * Create the MXAccountManager instance, synchronously.
     * <p> It should be call from the application context, such as from the 'onCreate' function from any Activity.
     * You need to provide the Account Configuration data including the 'ClientID' and 'ClientSecret'
     * Wait for the function to return the instance, which means the initialization is done successfully.</p>
     *
     * @param context:      The application context
     * @param clientId:     the client id
     * @param clientSecret: the client secret
     * @param sandBox:      true to use the sandbox server; false to use the default online server
     * @return The MXAccountManager instance
     * @throws InvalidParameter
     */
    public static MXAccountManager createInstance(Context context, String clientId, String clientSecret, boolean sandBox) throws InvalidParameter {

        if (initializeState == InitializeState.INITIAL_DONE && instance != null) {
            return instance;
        }
        // initApplicationDelegate casts the stored context to Application, so an Activity is
        // swapped for its application context.
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }
        if (instance == null) {
            instance = new MXAccountManager(context, new MXClientAppInfo(clientId, clientSecret, sandBox));
            synchronized (instance) {
                instance.initApplicationDelegate(false);
            }
        }
        return instance;
    }

    /**
     * Create the MXAccountManager instance, asynchronously.
     * <p> It should be call from the application context, such as from the 'onCreate' function from any Activity.
     * You need to provide the Account Configuration data including the 'ClientID' and 'ClientSecret'
     *
     * @param context:      the application context
     * @param clientId:     the client id
     * @param clientSecret: the client secret
     * @param sandBox:      true to use the sandbox server; false to use the default online server
     * @param listener:     The callback listener for receiving the result of the initialization; .
     * @return MXAccountManager instance
     * @throws InvalidParameter
     * @see MXAccountInitializeListener
     */
    public static MXAccountManager createInstance(Context context, String clientId, String clientSecret, boolean sandBox, MXAccountInitializeListener listener) throws InvalidParameter {
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }
        if (instance == null) {
            instance = new MXAccountManager(context, new MXClientAppInfo(clientId, clientSecret, sandBox));
            // Stored even when null. initialize, which stores it again, runs only with a non-null
            // listener.
            instance.initializeListener = listener;
            if (listener != null) {
                instance.initialize(listener);
            }
        }
        return instance;
    }

    /**
     * Get the MXAccountManager instance
     *
     * @return The MXAccountManager instance
     */
    public static MXAccountManager getInstance() {
        return instance;
    }

    /**
     * Release the MXAccountManager instance
     * <p>It should be call when you never use it, such as from onStop function from last Activity</p>
     */
    public static void releaseInstance() {
        // Clears the singleton and the shared state, then unregisters the lifecycle monitor.
        // MXApplicationManager keeps its own initialized flag.
        if (instance == null) {
            return;
        }
        synchronized (instance) {
            instance = null;
            initializeState = InitializeState.INITIAL_NOT_START;
            //unregister the Application Context
            ActivityLifecycleMonitor.getInstance().unregister();
        }
    }

    private MXAccountManager(Context context, MXClientAppInfo appInfo) {
        // Overwrites the static endpoints in SDKConstant. This runs before the already-initialized
        // check, so it takes effect even on the early return. Without sandbox the fields keep
        // whatever they hold.
        if (appInfo.isSandBox) {//Use the sandbox only if explicitly set
            SDKConstant.BOARD_DOMAIN_URL = "https://sandbox.example";
            SDKConstant.BOARD_DOMAIN_WSS = "wss://sandbox.example:443";
        }

        synchronized (this) {
            // With the shared state already INITIAL_DONE, this returns before clientAppInfo and
            // context are stored.
            if (isInitialized()) {
                Log.w(TAG, "MXAccountManager, already initialized");
                return;
            }
            clientAppInfo = appInfo;

            //Make sure it is application context
            if (context instanceof Activity) {
                this.context = context.getApplicationContext();
            } else {
                this.context = context;
            }

            // In a remote process the state stays INITIAL_NOT_START, so isInitialized stays false
            // and every public call bails out.
            if (AndroidUtils.isRemoteProcess(context)) {
                Log.w(TAG, "MXAccountManager, is remoteService");
                return;
            }

            // Done once per process. MXApplicationManager casts its argument to Application, hence
            // the application context.
            if (!MXApplicationManager.getInstance().isInitialized()) {
                MXApplicationManager.getInstance().initialize(context.getApplicationContext());
                Log.w(TAG, "MXAccountManager, MXApplicationManager is initialized.");
            }

            // Not yet usable; initApplicationDelegate moves it to INITIAL_DONE.
            initializeState = InitializeState.INITIAL_IN_PROCESS;

        }
        Log.w(TAG, String.format("MXAccountManager(), initialize is done!"));
    }

    /**
     * bNeedListener true is the async path: INITIAL_DONE and initLoginManager come from
     * onSDKInitDone. With false, both happen right after initialize2 returns.
     */
    private void initApplicationDelegate(final boolean bNeedListener) {
        synchronized (this) {
            if (AndroidUtils.isRemoteProcess(context)) {
                Log.w(TAG, "initApplicationDelegate, RemoteService Progress ignore below steps!");
                return;
            }
            HashMap<String, String> mSdkVersion = new HashMap<String, String>();
            ApplicationDelegate.getInstance().setListener(new ApplicationDelegate.SDKInitListener() {
                @Override
                public void onSDKInitDone() {
                    Log.w(TAG, "onSDKInitDone, async initialization is done");
                    initializeState = InitializeState.INITIAL_DONE;
                    initLoginManager();
                }

                @Override
                public void onUserStateChanged(UserState state) {
                }
            });
            // The context must be the Application object itself. The constructor only unwraps
            // Activity instances, so any other Context wrapper fails this cast.
            ApplicationDelegate.getInstance().initialize2((Application) context, mSdkVersion, bNeedListener);
            if (!bNeedListener) {
                Log.w(TAG, "MXAccountManager, it is sync mode");
                initializeState = InitializeState.INITIAL_DONE;
                initLoginManager();
            }

        }
    }

    /**
     * Can run from either init path. The login manager is created and given this listener only
     * once. A session that is already signed in restores linkedAccount and a copy in account
     * before the listener is told true.
     */
    private void initLoginManager() {
        Log.w(TAG, "initLoginMgr");
        if (loginManager == null) {
            loginManager = LoginManager.getInstance(context);
            loginManager.setLoginEventListener(this);
        }
        if (ApplicationDelegate.isSignedIn()) {
            linkedAccount = loginManager.getCurrentAccount();
            account = new MXAccount(linkedAccount);
        }
        if (initializeListener != null) {
            initializeListener.onInitializeAccountDone(true);
        }
    }

    static MXAccountManager getAccountMgr() {
        return instance;
    }

    static Activity getTopActivity() {
        return ActivityLifecycleMonitor.getInstance().getCurrentActivity();
    }

    static Context getAppContext() {
        if (instance == null)
            return null;

        return instance.context;
    }

    /**
     * True as soon as setupUser has filled in account, even if linking later fails.
     */
    boolean isUserSetup() {
        return account != null;
    }

    boolean isUserTypeUniqueId() {
        if (account == null) {
            return false;
        } else if (account.identityType == MXUserIdentityType.IdentityUniqueId) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ignored until initLoginManager has created the login manager.
     */
    void updateTopActivity(Activity activity) {
        if (loginManager != null) {
            loginManager.setActivity(activity);
        }
    }

    /**
     * Initialize the MXAccountManager instance, asynchronously.
     * <p> It would be called after the MXAccountManager instance was created, which including the 'ClientID' and 'ClientSecret'
     * Once the MXAccountManager instance is initialized successfully,
     * onInitializeAccountDone will be called.</p>
     *
     * @param listener The callback listener for receiving the result of the initialization;
     * @throws InvalidParameter
     * @see MXAccountInitializeListener
     */
    public void initialize(MXAccountInitializeListener listener) throws InvalidParameter {
        // Once initialized, returns without calling the listener. A null listener throws only
        // while not yet initialized.
        synchronized (this) {
            if (isInitialized()) {
                Log.w(TAG, "initialize, the instance has been initialized!");
                return;
            }
            if (listener == null) {
                throw new InvalidParameter();
            }
            initializeListener = listener;

            initApplicationDelegate(true);
        }

    }

    /**
     * timeoutSec is kept for later links too. Keep it at or below 2147483 so the millisecond
     * product fits in an int.
     */
    public boolean setupUser(final MXUserInfo userInfo, final MXProfileInfo profile, final String uniqueId, final String deviceToken, final MXAccountLinkListener listener, final int timeoutSec) {
        linkTimeoutSec = timeoutSec;
        return setupUser(userInfo, profile, uniqueId, deviceToken, listener);
    }

    public boolean setupUser(final MXUserInfo userInfo, final MXProfileInfo profile, final String uniqueId, final String deviceToken, final MXAccountLinkListener listener) {

        Log.w(TAG, "setupUser() userInfo=" + userInfo);

        if (!isInitialized()) {
            Log.e(TAG, "setupUser(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return false;
        }

        if (userInfo == null || userInfo.identityType == null) {
            Log.e(TAG, "setupUser(), userInfo is null");
            return false;
        }

        // Switching identity: the current account is unlinked, and setup retries from the unlink
        // callback, so this call returns false although setup goes on. The retry uses the
        // five-argument overload, so the timeout already set stays in force.
        if (linkedAccount != null && linkedAccount.isLinked) {
            if (!TextUtils.equals(linkedAccount.userIdentity, userInfo.userIdentity)) {
                Log.w(TAG, "setupUser(), switch account from " + linkedAccount.userIdentity);
                unlinkAccount(new MXAccountManager.MXAccountUnlinkListener() {
                    @Override
                    public void onUnlinkAccountDone(MXUserInfo account) {
                        if (linkedAccount != null && linkedAccount.isLinked) {
                            Log.e(TAG, "setupUser(), unlink failed");
                            if (listener != null) {
                                listener.onLinkAccountDone(false);
                            }
                            return;
                        }
                        Log.w(TAG, "setupUser(), unlink done and start logging...");
                        setupUser(userInfo, profile, uniqueId, deviceToken, listener);
                    }
                });
                return false;
            }
        }

        // Already linked: the listener gets true, yet the method returns false because no new link
        // was started.
        if (isLinked()) {
            if (listener != null) {
                listener.onLinkAccountDone(true);
            }
            Log.w(TAG, "setupUser already setup.");
            return false;
        }
        // account is reused. Only the identity fields are overwritten here, so names and avatar
        // from an earlier setup stay unless profile is given.
        if (account == null) {
            account = new MXAccount();
        }
        account.userIdentity = userInfo.userIdentity;
        account.identityType = userInfo.identityType;
        this.deviceToken = deviceToken;

        switch (userInfo.identityType) {
            case IdentityUniqueId:
                // Unchecked RuntimeException, not InvalidParameter, so callers see no checked
                // exception.
                if (TextUtils.isEmpty(clientAppInfo.clientId) || TextUtils.isEmpty(clientAppInfo.clientSecret)) {
                    throw new RuntimeException("InvalidParameter, need clientId and clientSecret!");
                }
                if (loginManager != null) {
                    // Client info is handed over before the empty-identity check, and account has
                    // already been changed by then.
                    loginManager.setClientInfo2(clientAppInfo.clientId, clientAppInfo.clientSecret, uniqueId, null);
                }
                // An empty identity fails through both the listener and the return value, without
                // starting a link.
                if (TextUtils.isEmpty(userInfo.userIdentity)) {
                    Log.e(TAG, "setupUser(), userIdentity is empty");
                    if (listener != null) {
                        listener.onLinkAccountDone(false);
                    }
                    return false;
                }
                break;
            case IdentityTypeSSOAccessToken:
                if (TextUtils.isEmpty(userInfo.userIdentity)) {
                    Log.e(TAG, "setupUser(), access token is empty");
                    if (listener != null) {
                        listener.onLinkAccountDone(false);
                    }
                    return false;
                }
                break;
            default:
                break;
        }

        if (profile != null) {
            account.firstName = profile.firstName;
            account.lastName = profile.lastName;
            // A path wins over a bitmap. A recycled bitmap is ignored. A bitmap is saved under
            // ApplicationDelegate.getDomain() with a random UUID file name, and skipped when that
            // directory is empty.
            if (!TextUtils.isEmpty(profile.avatarPath)) {
                account.userAvatarPath = profile.avatarPath;
            } else if (profile.avatarBitmap != null && !profile.avatarBitmap.isRecycled()) {
                String filePath = ApplicationDelegate.getDomain();
                if (!TextUtils.isEmpty(filePath)) {
                    File file = new File(filePath, UUID.randomUUID().toString());
                    account.userAvatarPath = BitmapUtils.saveBitmapToFile(profile.avatarBitmap, file);
                }
            }
        }

        // true only means a link was started. The result comes through the listener, possibly as
        // false from the timeout.
        linkAccount(listener);
        return true;
    }

    /**
     * Setup user identity
     */
    @Deprecated
    public boolean setupUser(final MXUserInfo userInfo, final MXProfileInfo profile, final String deviceToken, final MXAccountLinkListener listener) {
        return setupUser(userInfo, profile, null, deviceToken, listener);
    }


    /**
     * update the device token for gcm/apns
     *
     * @param deviceToken the token user owned, it could be push notification
     */
    public void updateDeviceToken(String deviceToken) {
        if (!isInitialized()) {
            Log.e(TAG, "updateDeviceToken(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return;
        }
        if (TextUtils.isEmpty(deviceToken)) {
            Log.e(TAG, "updateDeviceToken deviceToken is null");
            return;
        }
        Log.w(TAG, "updateDeviceToken(), deviceToken=" + deviceToken);
        // The token is kept even when not linked. onLoginSuccess calls back here to register it
        // once login succeeds.
        this.deviceToken = deviceToken;
        if (isLinked()) {
            // Always non-null at this point, since an empty token returned above.
            if (this.deviceToken != null) {
                loginManager.registerGcmNotification(deviceToken);
            }
        }
    }

    /**
     * Update the user profile information (firstName, lastName, avatar) for current user.
     */
    public boolean updateUserProfile(final MXProfileInfo profile) {

        Log.w(TAG, "updateUserProfile() profile=" + profile);

        if (!isInitialized()) {
            Log.e(TAG, "updateUserProfile(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return false;
        }

        if (account == null || profile == null) {
            Log.e(TAG, "updateUserProfile mAccount or profile is null!");
            return false;
        }

        // Local names change before the online check, so an offline call returns false with the
        // local names already updated. The avatar is only sent to the server, not stored locally.
        account.firstName = profile.firstName;
        account.lastName = profile.lastName;

        if (ApplicationDelegate.isOnline()) {
            loginManager.updateUserProfile2(profile);
        } else
        {
            Log.w(TAG, "updateUserProfile, not only, please make sure account is setup successfully!");
            return false;
        }
        return true;
    }

    @Override
    public void onLoginSuccess() {
        Log.w(TAG, "onLoginSuccess mDeviceToken=" + deviceToken);
        if (account != null) {
            if (account.identityType == MXUserIdentityType.IdentityUniqueId) {
                linkedAccount = new MXAccount(account);
                linkedAccount.isLinked = true;
                Log.w(TAG, "onLoginSuccess uniqueID");
            } else {
                linkedAccount = loginManager.getCurrentAccount();
                Log.w(TAG, "onLoginSuccess none uniqueId or acct is null");
            }
        } else {
            linkedAccount = loginManager.getCurrentAccount();
            Log.w(TAG, "onLoginSuccess none uniqueId or acct is null");
        }
        if (!TextUtils.isEmpty(deviceToken)) {
            updateDeviceToken(deviceToken);
        }
    }

    @Override
    public void onLoginFailed() {
        Log.w(TAG, "onLoginFailed ");
        linkedAccount = null;
    }

    @Override
    public void onLogout(int errCode) {
        Log.w(TAG, "onLogout(), errCode = " + errCode);

        if (linkedAccount != null) {
            linkedAccount.isLinked = false;
        }

        if (account != null) {
            account.reset();
        }
    }

    /**
     * Link to the service
     */
    @Deprecated
    public void linkAccount(final MXAccountLinkListener listener) {
        Log.w(TAG, "linkAccount");

        if (!isInitialized()) {
            Log.e(TAG, "linkAccount(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return;
        }

        if (isLinked()) {
            Log.w(TAG, "linkAccount, the account is already linked!");
            return;
        }

        final TimeOutCallback timeOutCallback = new TimeOutCallback(listener);
        final Handler handler = new Handler(Looper.getMainLooper());

        // 150 s gives 150000 ms.
        handler.postDelayed(timeOutCallback, linkTimeoutSec * 1000);

        loginManager.doLogin2(account, new LoginManager.LoginListener() {

            @Override
            public void onUserLogined(boolean success) {
                Log.w(TAG, "onUserLogined(), success = " + success);
                // Clears everything pending on this handler, which is new for each link, so only
                // this link's timeout is removed. It runs before the isTimeOut check so a result
                // that arrives after the timeout is still dropped.
                handler.removeCallbacksAndMessages(null);
                if (timeOutCallback.isTimeOut) {
                    return;
                }

                if (account == null) {
                    Log.e(TAG, "onUserLogined(), account object is null");
                    if (listener != null) {
                        listener.onLinkAccountDone(false);
                    }
                    return;
                }

                // Server-side profile for third-party identities is overwritten with the local
                // names and avatar. updateUserProfile sends nothing when offline.
                if (success && account.identityType != MXUserIdentityType.IdentityBelrazoId) {
                    MXProfileInfo meProfile = new MXProfileInfo(account.firstName, account.lastName, account.userAvatarPath);
                    //user info on the server may be inconsistent with local setting for 3rd user account
                    updateUserProfile(meProfile);
                }

                if (listener != null) {
                    listener.onLinkAccountDone(success);
                }

            }
        });

    }

    /**
     * Unlink from the service
     *
     * @param listener The callback listener for receiving the result of the unlinking;
     * @return true: the APP need to wait it return; false: the unlink can't be execute immediately, the APP don't need to wait it
     * @see MXAccountUnlinkListener
     */
    public boolean unlinkAccount(final MXAccountUnlinkListener listener) {

        Log.w(TAG, "unlinkAccount listener=" + listener);

        if (!isInitialized()) {
            Log.e(TAG, "unlinkAccount(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            if (listener != null) {
                listener.onUnlinkAccountDone(null);
            }
            return false;
        }

        if (!isLinked() || loginManager == null) {
            Log.w(TAG, "unlinkAccount, there isn't account linked or loginManager isn't valid!");
            return false;
        }

        if (MeetManager.checkMeetInProgress(true)) {
            Log.w(TAG, "unlinkAccount, there is a meeting in progress! Enforce to end it now!");
            MeetManager.getMeetSession().endMeet();
        }

        return !ResultChecker.hasError(loginManager.unlinkAccount2(context, new LoginManager.UnlinkListener() {
            @Override
            public void onUnlinked(boolean success) {
                // With no listener, linkedAccount is not updated either.
                if (listener == null) {
                    return;
                }
                if (linkedAccount != null) {
                    Log.w(TAG, "unlinkAccount, link account isn't null!");
                    // A failed unlink leaves the account marked linked.
                    linkedAccount.isLinked = !success;
                    MXUserInfo userInfo = new MXUserInfo(linkedAccount.userIdentity, linkedAccount.identityType);
                    listener.onUnlinkAccountDone(userInfo);
                } else
                {
                    listener.onUnlinkAccountDone(null);
                    Log.w(TAG, "unlinkAccount, done with null");
                }
            }
        }));
    }

    /**
     * A signed-in session counts as linked whatever the cached flag says. Otherwise the cached
     * linkedAccount flag decides.
     */
    public boolean isLinked() {
        if (!isInitialized()) {
            Log.e(TAG, "isLinked(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return false;
        }
        if (ApplicationDelegate.getInstance() == null) {
            Log.e(TAG, "isLinked, MXAccountManager isn't created. Call createInstance firstly.");
            return false;
        }
        if (ApplicationDelegate.isSignedIn())
        {
            return true;
        }

        return linkedAccount != null && linkedAccount.isLinked;
    }

    public boolean isInitialized() {
        return initializeState == InitializeState.INITIAL_DONE;
    }

    /**
     * Set your listener to receive the initialization events from the MXAccountManager.
     *
     * @param listener The listener of account initialization events.
     */
    public void setAccountInitializeListener(MXAccountInitializeListener listener) {
        this.initializeListener = listener;
    }

    /**
     * Get the current account wrapper
     */
    public MXAccount getUserInfo() {
        if (!isInitialized()) {
            Log.e(TAG, "getUserInfo(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return null;
        }
        if (!ApplicationDelegate.isSignedIn()) {
            return null;
        }

        MXAccount currAccount = new MXAccount(linkedAccount);

        MemberPresenter presenter = UserProfileModel.getInstance().getProfile();
        if (presenter != null) {
            currAccount.firstName = presenter.getFirstName();
            currAccount.lastName = presenter.getLastName();
            URI uri = presenter.getPictureUri();
            String avatarPath = null;
            if (uri != null) {
                avatarPath = uri.getPath();
            }
            currAccount.userAvatarPath = avatarPath;
        }

        return currAccount;
    }

    /**
     * Provide the user id
     */
    public String getMyUserID() {
        if (!isInitialized()) {
            Log.e(TAG, "getMyUserID(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return null;
        }
        String userId = null;
        if (loginManager != null) {
            userId = loginManager.getUserId();
        }
        return userId;

    }

    /**
     * Provide user token
     */
    public String getMyToken() {

        if (!isInitialized()) {
            Log.e(TAG, "getMyToken(), MXAccountManager isn't initialized, please wait for and check the API:isInitialized.");
            return null;
        }

        String token = null;
        if (loginManager != null) {
            token = loginManager.getUserName();
        }
        return token;
    }


}
