package com.belrazo.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.ErrorCodes;
import com.belrazo.binder.board.BrandingInfo;
import com.belrazo.binder.board.UserManager;
import com.belrazo.binder.login.LoginManager;
import com.belrazo.binder.util.ActivityTracker;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.ImageScaleUtil;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.UUID;

/**
 * Use this class to login to Belrazo SDK.
 * Instantiate an instance of this class.
 */
public class MXAccountManager implements LoginManager.LoginStateListener {

    private static final String TAG = MXAccountManager.class.getSimpleName();
    private static final String META_DATA_CLIENT_ID = "com.belrazo.sdk.ClientId";
    private static final String META_DATA_CLIENT_SECRET = "com.belrazo.sdk.ClientSecret";
    private static final String META_DATA_ORG_ID = "com.belrazo.sdk.OrgId";

    private static MXAccountManager gAcctMgr;
    private LoginManager mLoginManager;
    private Context mAppContext;
    private String mClientId;
    private String mClientSecret;
    private MXSDKConfig.MXAccount mLinkedAcct;
    private MXSDKConfig.MXAccount mAccount;
    private String mDeviceToken;

    /**
     * On an unsupported device this returns after storing the ids and context. No tracker is
     * started, mLoginManager stays null and no account is restored.
     */
    private MXAccountManager(final Context appContext, String clientId, String clientSecret, String orgId) {
        Log.d(TAG, String.format("MXAccountManager(), clientId = %s", clientId));
        mClientId = clientId;
        mClientSecret = clientSecret;
        mAppContext = appContext;

        if (DeviceUtils.isUnsupported(appContext)) {
            return;
        }

        HashMap<String, String> sdkIdentifier = new HashMap<String, String>();
        // These casts need an Application. createInstance converts only an Activity, so any other
        // non-Application context fails here with ClassCastException.
        AppContext.getInstance().init((Application) appContext, sdkIdentifier);

        ActivityTracker.getInstance().register((Application) appContext);
        ActivityTracker.getInstance().start();

        if (mLoginManager == null) {
            mLoginManager = LoginManager.getOrCreateInstance(mAppContext);
            mLoginManager.setStateListener(this);
        }

        // An existing logged-in session is restored into both mLinkedAcct and a copy in mAccount.
        if (AppContext.isLoggedIn()) {
            mLinkedAcct = mLoginManager.getCurrentAccount();
            mAccount = new MXSDKConfig.MXAccount(mLinkedAcct);
        }
    }

    static MXAccountManager getAccountMgr() {
        return gAcctMgr;
    }

    static Activity getTopActivity() {
        return ActivityTracker.getInstance().getTopActivity();
    }

    /**
     * Create the instance of account manager
     *
     * @param context The application's environment.
     * @param clientId The client_id for this application.
     * @param clientSecret The client_secret for this application.
     * @return Create instance result.
     */
    @Deprecated
    public static MXAccountManager createInstance(Context context, String clientId, String clientSecret) throws MXSDKException.InvalidParameter {
        /*
        Make sure client id & client secret are valid.
         */
        if (TextUtils.isEmpty(clientId)
            || TextUtils.isEmpty(clientSecret)) {
            throw new MXSDKException.InvalidParameter();
        }
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }
        // Every call builds a new manager and replaces the global one. The previous instance is
        // not reused.
        gAcctMgr = new MXAccountManager(context, clientId, clientSecret, null);
        return gAcctMgr;
    }

    /**
     *Create the instance of account manager
     * @param context The application's environment.
     * @return Create instance result.
     */
    public static MXAccountManager createInstance(Context context) throws MXSDKException.InvalidParameter {
        if (context == null) {
            throw new MXSDKException.InvalidParameter();
        }

        // If the manifest lacks the meta-data, or the package is not found, both stay null and the
        // overload below throws InvalidParameter.
        String clientId = null;
        String clientSecret = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA );
            if (appInfo != null && appInfo.metaData != null) {
                clientId = appInfo.metaData.getString(META_DATA_CLIENT_ID);
                clientSecret = appInfo.metaData.getString(META_DATA_CLIENT_SECRET);
                Log.d(TAG, String.format("createInstance(), clientId = %s", clientId));
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        return createInstance(context, clientId, clientSecret);
    }

    /**
     * return the instance of account manager
     */
    public static MXAccountManager getInstance() {
        return gAcctMgr;
    }

    /**
     * release the instance
     */
    public static void releaseInstance() {
        // After this, getInstance and getAppContext return null until createInstance runs again.
        gAcctMgr = null;
        ActivityTracker.getInstance().release();
    }

    static Context getAppContext() {
        if (gAcctMgr == null) {
            return null;
        }
        return gAcctMgr.mAppContext;
    }

    /**
     * Check user is setup or not
     *
     * @return is user setup or not
     */
    boolean isUserSetup() {
        return mAccount!=null;
    }

    /**
     * Check user type is unique id
     *
     * @return Is user type unique id
     */
    boolean isUserTypeUniqueId() {
        if (mAccount==null) {
            return false;
        }
        if (mAccount.identityType == MXSDKConfig.MXUserIdentityType.IdentityUniqueId) {
            return true;
        }
        return false;
    }


    /**
     *
     * Provide SDK with the user information to sign up to BELRAZO.
     * if user doesn't exist, it would be signed up and logined in.
     * Otherwise, it will only login to Belrazo service without create the user.
     *
     * @param userInfo user identity used for login
     * @param profileInfo profile info of current user
     * @param listener the link account callback
     * @return success or not
     */
    public boolean setupUser(final MXSDKConfig.MXUserInfo userInfo,
                             final MXSDKConfig.MXProfileInfo profileInfo,
                             final String orgId,
                             final String deviceToken,
                             final MXAccountLinkListener listener) {
        Log.d(TAG, "setupUser()");

        if (userInfo == null || userInfo.identityType == null) {
            Log.e(TAG, "setupUser(), userInfo is null");
            return false;
        }

        // When a different identity is already linked, this unlinks first and then retries
        // setupUser from the unlink callback. The caller sees false even though setup continues.
        // If unlinkAccount does not start, no retry happens.
        if (mLinkedAcct != null && mLinkedAcct.isLinked &&
                !TextUtils.equals(mLinkedAcct.userIdentity, userInfo.userIdentity)) {

            Log.w(TAG, "setupUser(), switch account from " + mLinkedAcct.userIdentity);
            unlinkAccount(new MXAccountUnlinkListener() {
                @Override
                public void onUnlinkAccountDone(MXSDKConfig.MXUserInfo info) {
                    if (mLinkedAcct != null && mLinkedAcct.isLinked) {
                        Log.e(TAG, "setupUser(), unlink failed");
                        if (listener != null) {
                            listener.onLinkAccountDone(false);
                        }
                        return;
                    }
                    Log.w(TAG, "setupUser(), unlink done and start logging...");
                    setupUser(userInfo, profileInfo, orgId, deviceToken, listener);
                }
            });

            return false;
        }

        // For the same identity already linked, the listener gets true but the method returns
        // false.
        if (isLinked()) {
            if (listener != null) {
                listener.onLinkAccountDone(true);
            }
            Log.w(TAG, "setupUser already setup.");
            return false;
        }

        // mAccount is filled before the identity checks below. A rejected empty identity still
        // leaves its type on mAccount, and isUserSetup becomes true.
        if (mAccount == null) {
            mAccount = new MXSDKConfig.MXAccount();
        }
        if (mLoginManager != null) {
            // Client info must reach the login manager before linkAccount starts the login.
            mLoginManager.setClientInfo2(mClientId, mClientSecret, orgId, null);
        }
        mAccount.userIdentity = userInfo.userIdentity;
        mAccount.identityType = userInfo.identityType;
        mDeviceToken = deviceToken;

        // check userIdentity if needed
        switch (userInfo.identityType) {
            case IdentityUniqueId:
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


        if (profileInfo != null) {
            mAccount.firstName = profileInfo.firstName;
            mAccount.lastName = profileInfo.lastName;
            // A non-empty avatarPath wins over the bitmap. The bitmap is saved in the cache
            // directory under a random UUID name. With no cache directory, no avatar is set.
            if (!TextUtils.isEmpty(profileInfo.avatarPath)) {
                mAccount.userAvatarPath = profileInfo.avatarPath;
            } else if (profileInfo.avatarBitmap != null && !profileInfo.avatarBitmap.isRecycled()) {
                // save the avatar bitmap to a file and use its path
                String directory = AppContext.getCacheDirPath();
                if (!TextUtils.isEmpty(directory)) {
                    String name = UUID.randomUUID().toString();
                    File file = new File(directory, name);
                    String path = ImageScaleUtil.saveBitmap(profileInfo.avatarBitmap, file);
                    mAccount.userAvatarPath = path;
                }
            }
        }

        linkAccount(listener);

        return true;
    }

    /**
     *
     * Provide SDK with the user information to sign up to BELRAZO.
     * if user doesn't exist, it would be signed up and logined in.
     * Otherwise, it will only login to Belrazo service without create the user.
     *
     * @param userInfo user identity used for login
     * @param profileInfo profile info of current user
     * @param listener the link account callback
     * @return success or not
     */
    public boolean setupUser(final MXSDKConfig.MXUserInfo userInfo,
                             final MXSDKConfig.MXProfileInfo profileInfo,
                             final String orgId,
                             final MXAccountLinkListener listener) {
        return setupUser(userInfo, profileInfo, orgId, null, listener);
    }


    /**
     * Logs the device token; nothing else is done with it.
     * @param deviceToken device token is used to receive notifications
     */
    public void updateDeviceToken(String deviceToken) {
        // Nothing but logging happens with the token.
        Log.w(TAG, "updateDeviceToken(), deviceToken=" + deviceToken);
    }

    /**
     * Update user profile
     * @param profileInfo the new profile of current user
     * @return whether the profile was sent for update
     */
    public boolean updateUserProfile(MXSDKConfig.MXProfileInfo profileInfo) {
        Log.w(TAG, "updateUserProfile ");
        if (mAccount == null || profileInfo == null) {
            Log.e(TAG, "updateUserProfile mAccount or profile is null!");
            return false;
        }

        // The names are stored locally even when offline, where the method then returns false.
        mAccount.firstName = profileInfo.firstName;
        mAccount.lastName = profileInfo.lastName;
        if (AppContext.isOnline()) {
            mLoginManager.updateUserProfile2(profileInfo);
            return true;
        }
        Log.d(TAG, "updateUserProfile, not only, please make sure account is setup successfully!");
        return false;
    }

    /**
     * Link the current account to Belrazo
     * @param listener the link account callback
     */
    public void linkAccount(final MXAccountLinkListener listener) {
        Log.d(TAG, "linkAccount");

        if (isLinked()) {
            Log.w(TAG, "linkAccount already linked");
            return;
        }

        // Without a login manager the link fails at once.
        if (mLoginManager == null) {
            Log.e(TAG, "linkAccount, loginManager isn't valid!");
            if (listener != null) {
                listener.onLinkAccountDone(false);
            }
            return;
        }
        mLoginManager.doLogin2(mAccount, new LoginManager.LoginSignupCallback(){

           @Override
           public void onUserLogined(boolean result) {
               Log.d(TAG, "onUserLogined(), success = " + result);

               if (mAccount == null) {
                   Log.e(TAG, "onUserLogined(), account object is null");
                   if (listener != null) {
                       listener.onLinkAccountDone(false);
                   }
                   return;
               }

               // After a successful non-Belrazo-id login, the locally held profile is pushed to the
               // server. This is sent only while online.
               if (result && MXSDKConfig.MXUserIdentityType.IdentityBelrazoId != mAccount.identityType) {
                   // update the user info when login successfully
                   MXSDKConfig.MXProfileInfo userInfo = new MXSDKConfig.MXProfileInfo(mAccount.firstName, mAccount.lastName, mAccount.userAvatarPath);
                   updateUserProfile(userInfo);
               }

               if (listener != null) {
                   listener.onLinkAccountDone(result);
               }
           }

           public void onSignUpped(boolean result) {
               Log.d(TAG, "onSignUpped()");

               // A failed signup does not call the listener from here.
               if (!result) return;

               if (listener != null) {
                   listener.onLinkAccountDone(true);
               }
           }
       });
    }


    /**
     * Unlink current user from Belrazo to do log out
     * @param listener callback
     * @return return logout from belrazo successfully or not.
     */
    public boolean unlinkAccount(final MXAccountUnlinkListener listener) {
        Log.d(TAG, "unlinkAccount ");

        if (!isLinked() || mLoginManager == null) {
            Log.w(TAG, "unlinkAccount, there isn't account linked or loginManager isn't valid!");
            return false;
        }

        // This returns true unless the immediate error code is retryable. It reflects whether the
        // request started, not the final unlink result.
        return !ErrorCodes.isRetryable(mLoginManager.unlinkAccount2(mAppContext, new LoginManager.UnlinkCallback() {
            @Override
            public void onUnlinked(boolean result) {
                // Without a listener, mLinkedAcct.isLinked is not updated here.
                if (listener == null) {
                    return;
                }

                if (mLinkedAcct != null) {
                    // A successful unlink clears the flag. A failed one keeps it set.
                    mLinkedAcct.isLinked = !result;
                    MXSDKConfig.MXUserInfo user = new MXSDKConfig.MXUserInfo(mLinkedAcct.userIdentity, mLinkedAcct.identityType);
                    listener.onUnlinkAccountDone(user);

                } else {
                    listener.onUnlinkAccountDone(null);
                }
            }
        }));
    }

    public boolean isLinked() {
        // A logged-in session counts as linked regardless of mLinkedAcct.
        if (AppContext.isLoggedIn()) {
            return true;
        } else if (mLinkedAcct == null) {
            return false;
        }
        return mLinkedAcct.isLinked;
    }

    public MXSDKConfig.MXAccount getUserInfo() {
        if (!AppContext.isLoggedIn()) {
            return null;
        }

        // This is a fresh object holding only names and the avatar path. Identity fields stay
        // unset, and with no current user all fields are null.
        MXSDKConfig.MXAccount account = new MXSDKConfig.MXAccount();
        BrandingInfo branding = UserManager.getInstance().getCurrentUser();
        if (branding != null) {
            account.firstName = branding.getFirstName();
            account.lastName = branding.getLastName();
            URI uri = branding.getAvatarUri();
            account.userAvatarPath = uri == null ? null : uri.getPath();
        }
        return account;
    }

    /*
     * Callbacks
     */

    @Override
    public void onLoginSuccess() {
        Log.d(TAG, "onLoginSuccess mDeviceToken=" + mDeviceToken);
        // Unique-id users get a linked copy of the local account. Other types take the login
        // manager's current account.
        if (mAccount != null && mAccount.identityType == MXSDKConfig.MXUserIdentityType.IdentityUniqueId) {
            mLinkedAcct = new MXSDKConfig.MXAccount(mAccount);
            mLinkedAcct.isLinked = true;
        } else {
            mLinkedAcct = mLoginManager.getCurrentAccount();
        }
        updateDeviceToken(mDeviceToken);
    }

    @Override
    public void onLoginFailed() {
        Log.d(TAG, "onLoginFailed ");
        mLinkedAcct = null;
    }

    @Override
    public void onLogout(int cause) {
        Log.d(TAG, "onLogout(), errCode = " + cause);
        // The account object is kept but marked unlinked, so isLinked() returns false once logged
        // out.
        if (mLinkedAcct != null) {
            mLinkedAcct.isLinked = false;
        }
        if (mAccount != null) {
            mAccount.reset();
        }
    }

    public void updateTopActivity(Activity activity) {
        if (mLoginManager != null) {
            mLoginManager.setActivity(activity);
        }
    }

    /**
     * Get the sdk usr id
     * @return the user id, or null if there is no login manager
     */
    public String getMyUserID() {
        if (mLoginManager != null) {
            return mLoginManager.getUserIdentity();
        }
        return null;
    }

    /**
     * Get the token
     * @return the token, or null if there is no login manager
     */
    public String getMyToken() {
        if (mLoginManager != null) {
            return mLoginManager.getUserKey();
        }
        return null;
    }
    /**
     * Link user to Belrazo callback...
     */
    public static interface MXAccountLinkListener {
        /**
         * Link user to Belrazo callback
         * @param success is the operation success or failure
         */
        void onLinkAccountDone(boolean success);
    }

    /**
     * Unlink current user from Belrazo callback
     */
    public static interface MXAccountUnlinkListener {
        /**
         * Unlink account from Belrazo
         * @param user return the unlink account
         */
        void onUnlinkAccountDone(MXSDKConfig.MXUserInfo user);
    }

}
