/*
 * Drives SDK account linking on top of the core auth service. It starts a login by unique id, by
 * SSO access token or through an OAuth web page. It logs out, calling the OAuth server first when
 * the session came from OAuth, and reports outcomes to one-shot callbacks and a long-lived state
 * listener. Results come back either at once, as an int code from the auth service, or later
 * through the AuthCallback methods, user-state broadcasts and SDK bus events. The flags signingIn,
 * loggingOut and authLogin carry context from the call that starts an operation to the callback
 * that finishes it. getInstance returns null until getOrCreateInstance has run once.
 */
package com.belrazo.binder.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.d.a.k;
import com.belrazo.binder.AppContext;
import com.belrazo.binder.R;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.AuthCallback;
import com.belrazo.binder.board.AuthService;
import com.belrazo.binder.board.BoardMember;
import com.belrazo.binder.board.BrandingInfo;
import com.belrazo.binder.board.TodoSyncCallback;
import com.belrazo.binder.util.HttpUtil;
import com.belrazo.binder.util.ImageScaleUtil;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.ProxySettings;
import com.belrazo.binder.util.ShareConfig;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.ProgressDialogs;
import com.belrazo.sdk.MXSDKConfig;

import java.util.Map;

public class LoginManager implements TodoSyncCallback, AuthCallback {

    private static final String TAG = LoginManager.class.getSimpleName();

    /**
     * Process-wide singleton, assigned only by getOrCreateInstance.
     */
    private static LoginManager instance;
    /**
     * Long-lived listener told about login and logout results; unlike the one-shot callbacks it is
     * kept until replaced through setStateListener.
     */
    private LoginStateListener stateListener;
    private String apiHost;
    /**
     * Core auth service client; this object is registered as its auth listener in the constructor.
     */
    private AuthService loginClient;
    /**
     * One-shot receiver for the SSO-options result, cleared as soon as onSsoOptionsLoaded or
     * onSsoOptionsFailed reports to it.
     */
    private ResultCallback resultCallback;
    /**
     * Profile of the signed-in user, with this object set as its callback. It is loaded lazily by
     * getCurrentAccount or on login success, and released and nulled on logout success. While it
     * is null, profile and avatar updates are dropped.
     */
    BrandingInfo userProfileModel;
    private String callbackUrl;
    /**
     * Host for the OAuth fragment and the progress dialogs, so setActivity must be called before
     * an OAuth login or an OAuth logout.
     */
    private Activity activity;
    /**
     * One-shot login callbacks. onLoginSuccess2 and onLoginFailed2 report to pendingLoginCallback
     * if it is set, otherwise to loginSignupListener, and clear only the one they used.
     */
    private LoginSignupCallback loginSignupListener;
    private UserLoginCallback pendingLoginCallback;
    /**
     * True from the moment a login request is sent until a login or register result arrives. While
     * it is true, an online broadcast does not call onLoginSuccess2, and the state listener hears
     * about success only when this flag is set.
     */
    private boolean signingIn;
    /**
     * True while an unlink is in progress, so a user-state-none broadcast does not report a logout
     * a second time; the logout result path clears it.
     */
    private boolean loggingOut;
    /**
     * True when the session came from the OAuth page. It decides whether logout calls the OAuth
     * server first, and whether login results dismiss the progress dialog.
     */
    private boolean authLogin;
    private Context context;
    /**
     * One-shot unlink callback. It is kept only while a logout result is still pending, then
     * cleared once it has been called.
     */
    private UnlinkCallback unlinkCallback;

    /**
     * Client credentials used to build the unique-id login request and the OAuth URL and extras,
     * so setClientInfo2 must run before doLogin2.
     */
    private String appId, appSecret, orgId;

    /**
     * Never creates the instance, unlike getOrCreateInstance.
     */
    public static LoginManager getInstance() {
        // not right place to create new instance, please call
        // getOrCreateInstance first
        return instance;
    }

    /**
     * Maps user-state broadcasts onto the same handlers the auth service calls. State none runs
     * the logout-success path, online runs the login-success path, and offline is ignored.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrazo.binder.service.user_state_none".equals(action)) {
                // if user proactively unlink from app don't do the
                // onLogoutSuccess.
                if (!loggingOut) {
                    onUserLogoutSuccess2();
                }
            } else if ("com.belrazo.binder.service.user_state_offline".equals(action)) {
                // nothing to do while offline
            } else if ("com.belrazo.binder.service.user_state_online".equals(action)) {
                Logger.info(TAG, "MXSdkLoginManager state ONLINE");
                // While a login started here is in flight, its own result path completes it, so
                // the online broadcast is not turned into a second success.
                if (!signingIn) {
                    onLoginSuccess2();
                }
            }
        }
    };

    /**
     * Creates the instance on the first call only; later calls ignore the context passed in.
     */
    public static LoginManager getOrCreateInstance(Context context) {
        if (instance == null) {
            instance = new LoginManager(context);
        }
        return instance;
    }

    /**
     * Sets this object as the auth service listener and registers stateReceiver for user-state
     * broadcasts before the instance is used.
     */
    public LoginManager(Context appContext) {
        this.context = appContext;
        loginClient = AppContext.getCore().getAuthService();
        loginClient.setAuthListener(this);

        AppContext.registerUserStateReceiver(stateReceiver);

        EventBusHolder.getBus().a(this);
    }

    /**
     * Stores the credentials read by the unique-id and OAuth login paths; the secret is left out
     * of the log line.
     */
    public void setClientInfo2(String appId, String appSecret, String orgId,
            String callbackUrl) {
        Logger.info(
                TAG,
                String.format(
                        "setClientInfo(), appId = %s, orgId = %s, callbackUrl = %s",
                        appId, orgId, callbackUrl));
        this.appId = appId;
        this.appSecret = appSecret;
        this.orgId = orgId;
        this.callbackUrl = "";
    }

    /**
     * Pushes name and avatar changes into the loaded profile, and mutates the caller's object by
     * turning null name parts into empty strings. The name is updated when either part is
     * non-empty. For example, first "Ann" and last null gives updateName("Ann", ""), while null
     * for both parts skips the name update and only the avatar is considered.
     */
    public void updateUserProfile2(MXSDKConfig.MXProfileInfo profile) {
        if (profile == null)
            return;

        Logger.info(
                TAG,
                "updateUserProfile(), firName=" + profile.firstName
                        + ", lastName=" + profile.lastName + ", avatar="
                        + profile.avatarPath);
        if (userProfileModel == null) {
            return;
        }

        if (TextUtils.isEmpty(profile.firstName)) {
            profile.firstName = "";
        }

        if (TextUtils.isEmpty(profile.lastName)) {
            profile.lastName = "";
        }

        if (!TextUtils.isEmpty(profile.firstName)
                || !TextUtils.isEmpty(profile.lastName)) {
            userProfileModel.updateName(profile.firstName, profile.lastName);

        }

        // update avatar
        updateAvatar(profile.avatarPath);
    }

    /**
     * Decodes the file once and derives small, medium and large avatars from that same bitmap. All
     * three results go to the profile together, and the bitmap is recycled only after all three
     * exist. Any Throwable, including running out of memory while decoding, is caught and printed
     * instead of reaching the caller.
     */
    private void updateAvatar(String avatar) {
        if (userProfileModel == null || TextUtils.isEmpty(avatar)) {
            return;
        }

        Bitmap pickedImage = null;
        try {
            pickedImage = BitmapFactory.decodeFile(avatar);

            String userAvatarSmall = ImageScaleUtil.createSmallAvatar(pickedImage);
            String userAvatarMedium = ImageScaleUtil.createMediumAvatar(pickedImage);
            String userAvatarLarge = ImageScaleUtil.createLargeAvatar(pickedImage);

            userProfileModel.updateAvatar(userAvatarSmall, userAvatarMedium,
                    userAvatarLarge);

            ViewRecycler.recycleBitmap(pickedImage);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setStateListener(LoginStateListener l) {
        this.stateListener = l;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns null when not logged in or when there is no current user; otherwise the value is
     * read from the core on every call.
     */
    public String getUserIdentity() {
        if (AppContext.isLoggedIn()
                && AppContext.getCore().getCurrentUser() != null) {
            return AppContext.getCore().getCurrentUser().getIdentity();
        }
        return null;
    }

    /**
     * Same rules as getUserIdentity, but returns the user key.
     */
    public String getUserKey() {
        if (AppContext.isLoggedIn()
                && AppContext.getCore().getCurrentUser() != null) {
            return AppContext.getCore().getCurrentUser().getKey();
        }
        return null;
    }

    /**
     * A null account or identity type fails at once through the callback. Otherwise the callback
     * is kept as loginSignupListener and answered later by onLoginSuccess2 or onLoginFailed2.
     * authLogin is reset here, so only the OAuth paths set it again.
     */
    public void doLogin2(MXSDKConfig.MXAccount acct, LoginSignupCallback callback) {
        Logger.info(TAG, "doLogin(), account = " + acct);
        if (acct == null || acct.identityType == null) {
            if (callback != null) {
                callback.onUserLogined(false);
            }
            return;
        }
        // Cleared so that the result goes to this call's callback, because the result handlers
        // prefer pendingLoginCallback when it is set.
        pendingLoginCallback = null;
        loginSignupListener = callback;
        authLogin = false;
        switch (acct.identityType) {

        case IdentityBelrazoId:
            startOAuthLogin();
            break;
        case IdentityUniqueId:
            doUniqueIdLogin2(acct);
            break;
        // The token is verified right away. A return of 10000 completes the login now, and 10001
        // leaves the outcome to the auth callbacks. Any other code, for example 500 when there is
        // no client, is reported through onLoginFailed2 with that code.
        case IdentityTypeSSOAccessToken:
            if (TextUtils.isEmpty(acct.userIdentity)) {
                if (callback != null) {
                    callback.onUserLogined(false);
                }
                return;
            }
            int tokenRet = doLoginWithAccessToken2(acct.userIdentity);
            if (tokenRet == 10000) {
                onLoginSuccess2();
            } else if (tokenRet != 10001) {
                onLoginFailed2(tokenRet, "");
            }
        default:
            break;
        }
    }

    /**
     * Logs in the app-group user with the stored credentials and the account's identity. Only a
     * return of 500 counts as an immediate failure. Any other code sets signingIn and leaves the
     * outcome to the login callbacks.
     */
    private void doUniqueIdLogin2(MXSDKConfig.MXAccount acct) {
        Logger.info(TAG, "doUniqueIdLogin acct=" + acct.toString());
        authLogin = false;
        if (loginClient == null) {
            if (loginSignupListener != null) {
                loginSignupListener.onUserLogined(false);
            }
            return;
        }

        int nRet = loginClient.loginAppGroupUser(appId, appSecret, orgId,
                acct.userIdentity);
        Logger.info(TAG, "doUniqueIdLogin(), nRet = " + nRet);

        if (nRet == 500) {
            if (loginSignupListener != null) {
                loginSignupListener.onUserLogined(false);
                loginSignupListener = null;
            }
        } else {
            signingIn = true;
        }

    }

    /**
     * Opens the OAuth fragment in a stack activity, passing the authorize URL built from the API
     * domain and appId, plus the client id and secret as extras. The login continues in
     * handleOAuthResult when a type 4101 SDK event arrives.
     */
    private void startOAuthLogin() {
        authLogin = true;
        Bundle extra = new Bundle();
        apiHost = getApiDomain();
        extra.putString(
                "auth_extra_login_url",
                String.format(
                        "https://api.%s/oauth/authorize?client_id=%s&response_type=code&scope=read",
                        apiHost, appId));
        extra.putString("auth_extra_client_id", appId);
        extra.putString("auth_extra_client_secert", appSecret);
        UiUtils.showFragment(activity, MXStackActivity.class,
                OAuthFragment.class.getName(), extra);
    }

    /**
     * Returns the logout code. With 10001 the callback is called later; with any other code it has
     * already been called.
     */
    public int unlinkAccount(Context context, UnlinkCallback callback) {
        Log.d(TAG, "unlinkAccount()");
        return logoutInternal(context, callback);
    }

    /*
     * perform logout - set the unlink callback - set loggingOut as true -
     * log out through OAuth if logged in that way, otherwise log out the
     * binder directly
     */
    private int logoutInternal(Context context, UnlinkCallback callback) {
        Log.w(TAG, "doLogout(), mAuthLogin=" + authLogin);

        unlinkCallback = callback;
        // Set before any logout call, so stateReceiver ignores user-state-none broadcasts until
        // the logout result has been reported.
        loggingOut = true;

        int nRet = 0;
        if (authLogin) {
            nRet = doLogoutWithOAuth2(context);
        } else {
            nRet = doBinderLogout2();
            Log.w(TAG, "doLogout doBinderLogout nRet=" + nRet);
            // A synchronous result settles the unlink at once: 10000 reports success, and any
            // other code, such as 500 when no profile is loaded, reports failure. A return of
            // 10001 keeps unlinkCallback and loggingOut in place for onUserLogoutSuccess2 or
            // onUserLogoutFailed2.
            if (nRet != 10001) {
                boolean success = (nRet == 10000);
                Logger.info(TAG, "doLogoutWithOAuth binderLogout nRet = " + nRet);
                if (callback != null) {
                    callback.onUnlinked(success);
                }
                unlinkCallback = null;
                loggingOut = false;

            }
        }
        return nRet;
    }

    /**
     * Builds a new snapshot of the signed-in account on every call, or returns null when not
     * logged in. On first use it loads the profile model and registers this object as its
     * callback.
     */
    public MXSDKConfig.MXAccount getCurrentAccount() {
        if (!AppContext.isLoggedIn()) {
            return null;
        }
        if (userProfileModel == null) {
            userProfileModel = AppContext.getCore().getUserProfileModel();
            userProfileModel.setCallback(this);
        }

        MXSDKConfig.MXAccount curAcct = new MXSDKConfig.MXAccount();

        curAcct.isLinked = true;
        // A unique id marks the account as a unique-id login. Without one, the login id is
        // reported as a Belrazo id.
        if (userProfileModel.getUniqueId() != null) {
            curAcct.identityType = MXSDKConfig.MXUserIdentityType.IdentityUniqueId;
            curAcct.userIdentity = userProfileModel.getUniqueId();
        } else {
            curAcct.identityType = MXSDKConfig.MXUserIdentityType.IdentityBelrazoId;
            curAcct.userIdentity = userProfileModel.getLoginId();
        }
        curAcct.firstName = userProfileModel.getFirstName();
        curAcct.lastName = userProfileModel.getLastName();
        // With no avatar, userAvatarPath stays unset.
        if (userProfileModel.getAvatar() != null) {
            curAcct.userAvatarPath = userProfileModel.getAvatar().getPath();
        }
        Logger.info(TAG, "getCurrentAccount curAcct=" + curAcct.toString());

        return curAcct;
    }

    /**
     * signingIn is set before verifying, so an online broadcast during verification does not
     * complete the login a second time. Without a client the method returns 500, which callers
     * treat as failure.
     */
    private int doLoginWithAccessToken2(String accessToken) {
        Logger.info(TAG, "doLoginWithAccessToken()");
        if (loginClient == null)
            return 500;
        signingIn = true;

        return loginClient.verifyToken(accessToken);
    }

    public String getApiDomain() {
        return SDKConstant.BOARD_DOMAIN_URL.replace("https://", "").replace(
                "www.", "");
    }

    @Override
    public void onLogoutStarted() {
    }

    /**
     * Register results end the sign-in: signingIn is cleared and the state listener is told, but
     * the one-shot login callbacks are left alone.
     */
    @Override
    public void onRegisterSuccess() {
        Logger.info(TAG, "onUserRegisterSuccess()");
        signingIn = false;
        if (stateListener != null) {
            stateListener.onLoginSuccess();
        }
    }

    @Override
    public void onRegisterFailed(int ErrCode, String strDetail) {
        Logger.info(TAG, "onUserRegisterFailed(), errorCode = " + ErrCode
                + ", message = " + strDetail);
        signingIn = false;
        if (stateListener != null) {
            stateListener.onLoginFailed();

        }

    }

    @Override
    public void onUpgradeRequired() {
    }
      
    /**
     * Completes a login that arrives from the auth service, the online broadcast or an immediate
     * 10000. It reloads the profile model and tells the state listener only for a login started
     * here. Exactly one one-shot callback is answered. signingIn is cleared last so the check
     * above still sees the in-flight value.
     */
    @Override
    public void onLoginSuccess2() {
        Logger.info(TAG, "onUserLoginSuccess(), mLoginSignupListener="
                + loginSignupListener);

        userProfileModel = AppContext.getCore().getUserProfileModel();
        userProfileModel.setCallback(this);

        if (stateListener != null) {
            if (signingIn) {
                stateListener.onLoginSuccess();
            }
        }

        Logger.info(TAG, "onUserLoginSuccess userId="
                + userProfileModel.getUserId() + " uniqueId="
                + userProfileModel.getUniqueId());

        if (authLogin) {
            ProgressDialogs.dismiss();
        }

        if (pendingLoginCallback != null) {
            pendingLoginCallback.onUserLogined(true);
            pendingLoginCallback = null;
        } else if (loginSignupListener != null) {
            loginSignupListener.onUserLogined(true);
            loginSignupListener = null;
        }
        signingIn = false;
    }

    /**
     * Unlike the success path, every failure reaches the state listener, whether or not signingIn
     * is set.
     */
    @Override
    public void onLoginFailed2(int ErrCode, String strDetail) {
        Logger.info(TAG, "onUserLoginFailed(), errorCode=" + ErrCode + " message="
                + strDetail);
        if (authLogin) {
            ProgressDialogs.dismiss();
        }
        if (stateListener != null) {
            stateListener.onLoginFailed();
        }

        if (pendingLoginCallback != null) {
            pendingLoginCallback.onUserLogined(false);
            pendingLoginCallback = null;
        } else if (loginSignupListener != null) {
            loginSignupListener.onUserLogined(false);
            loginSignupListener = null;
        }
        signingIn = false;
    }

    /**
     * Reports whether SSO is enabled for the member, then clears the callback; the call is ignored
     * when no callback is waiting.
     */
    @Override
    public void onSsoOptionsLoaded(BoardMember member) {
        if (resultCallback == null) {
            return;
        }

        if (member.isSsoEnabled()) {
            resultCallback.onResult(true);
        } else {
            resultCallback.onResult(false);
        }

        resultCallback = null;
    }

    /**
     * A failure to load the options is reported as false.
     */
    @Override
    public void onSsoOptionsFailed(int nErrCode, String strDetail) {
        if (resultCallback == null) {
            return;
        }
        resultCallback.onResult(false);
        resultCallback = null;
    }

    /*
     * log out from the OAuth server in the background, then log out the
     * binder
     */
    private int doLogoutWithOAuth2(Context context) {
        Log.w(TAG, "doLogoutWithOAuth(), mAuthLogin=" + authLogin);
        // The OAuth server call runs on a worker thread, and the binder logout follows in
        // onPostExecute, so the result always arrives later.
        LogoutTask task = new LogoutTask();
        task.execute();

        // The dialog stays up until onUserLogoutSuccess2 or onUserLogoutFailed2 dismisses it.
        ProgressDialogs.show(activity,
                AppContext.getLocalizedString(R.string.Sign_Out), false);

        // need postpone the unlink callback
        return 10001;
    }

    /*
     * perform binder logout
     */
    private int doBinderLogout2() {
        Log.w(TAG, "doBinderLogout(), mAuthLogin=" + authLogin);
        // Being already logged out counts as immediate success. Without a loaded profile model
        // there is nothing to log out through, so 500 is returned and callers report failure.
        if (!AppContext.isLoggedIn()) {
            return 10000;
        }
        Log.w(TAG, "doBinderLogout before mUserProfileModel.logout");

        if (userProfileModel != null) {
            return userProfileModel.logout();
        }

        return 500;
    }

    /**
     * Finishes any logout, whether it was requested by an unlink or signalled by the state-none
     * broadcast. The listener receives 200. Releasing the profile model makes the next
     * getCurrentAccount or login load it again.
     */
    @Override
    public void onUserLogoutSuccess2() {
        Logger.info(TAG, "onUserLogoutSuccess()");
        ProgressDialogs.dismiss();

        if (unlinkCallback != null) {
            unlinkCallback.onUnlinked(true);
            unlinkCallback = null;
        }
        if (stateListener != null) {
            stateListener.onLogout(200);
        }
        loggingOut = false;
        if (userProfileModel != null) {
            userProfileModel.release();
            userProfileModel = null;
        }
    }

    /**
     * Unlike the success path, the profile model is kept. The state listener gets the error code
     * and any pending unlink callback gets false.
     */
    @Override
    public void onUserLogoutFailed2(int ErrCode, String strDetail) {
        Logger.error(TAG, "onUserLogoutFailed(), errorCode=" + ErrCode
                + " message=" + strDetail);
        ProgressDialogs.dismiss();

        if (stateListener != null) {
            stateListener.onLogout(ErrCode);
        }

        if (unlinkCallback != null) {
            unlinkCallback.onUnlinked(false);
        }
        unlinkCallback = null;
        loggingOut = false;

    }

    @Override
    public void onTokenReceived(String accessToken, String type, long timeStamp) {
        Logger.debug(TAG,
                "onSSOGetAccessTokenSuccess(), type=" + type);
    }

    /**
     * Routes token failures into the login-failure path, so a waiting login callback receives
     * false.
     */
    @Override
    public void onTokenFailed(int errorCode, String strDetail) {
        Logger.debug(TAG, "onSSOGetAccessTokenFailed(), errorCode=" + errorCode
                + " message=" + strDetail);
        onLoginFailed2(errorCode, "Fail to Connect Server");
    }

    /**
     * Sync, name, avatar and password notifications are accepted and ignored here.
     */
    @Override
    public void onBoardsSynced(Map<String, Long> map) {

    }

    @Override
    public void onTodosSynced(Map<String, Long> map) {

    }

    @Override
    public void onFeedsSynced(Map<String, Long> map) {

    }

    @Override
    public void onNameUpdated() {        
    }

    @Override
    public void onAvatarUpdated() {
    }

    @Override
    public void onPasswordChanged() {
    }

    /*
     * handle events posted on the SDK event bus
     */
    @k
    public void onProcessSDKEvent(EventBusHolder.SdkEvent event) {
        // Only type 4101 is handled, and its payload is cast to OAuthResult, so any other payload
        // type under that number would throw ClassCastException.
        switch (event.getType()) {
        case 4101:
            handleOAuthResult((OAuthFragment.OAuthResult) event.payload);
            break;
        default:
            break;
        }
    }

    /**
     * Treats the OAuth result as an access-token login and sets authLogin, so logout goes through
     * the OAuth server. new Handler() binds to the calling thread's Looper, so this must run on a
     * thread that has one.
     */
    private void handleOAuthResult(OAuthFragment.OAuthResult result) {
        authLogin = true;
        int nRet = doLoginWithAccessToken2(result.accessToken);
        Logger.info(TAG, "onOAuthOK ret=" + nRet);
        // For a deferred result the "Logging in" dialog is scheduled 500 ms later, so logins that
        // finish sooner never show it.
        if (nRet == 10001) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Checked again after the delay: if onLoginSuccess2 or onLoginFailed2 has
                    // already cleared signingIn, no dialog appears.
                    if (signingIn) {
                        ProgressDialogs.show(activity, context.getText(R.string.Logging_In),
                                        false);
                    }
                }
            }, 500);
        } else if (nRet == 10000) {
            onLoginSuccess2();
        } else {
            onLoginFailed2(nRet, "");
        }
    }

    /**
     * doInBackground sends the server logout request on a worker thread, and onPostExecute then
     * runs the binder logout on the main thread.
     */
    private class LogoutTask extends AsyncTask<Void, Integer, Void> {
        protected Void requestLogout(Void... params) {
            String hostUrl = getApiDomain();
            String api = "xlogout.do";
            String url = String.format("https://api.%s/%s", hostUrl, api);
            HttpUtil.ProxyInfo proxy = null;
            // A proxy is used only when a proxy host is configured; otherwise the request is sent
            // with a null proxy.
            if (ProxySettings.getInstance() != null) {
                ShareConfig sc = ProxySettings.getInstance().getShareConfig();
                if (sc.proxyHost != null) {
                    proxy = new HttpUtil.ProxyInfo();
                    proxy.host = sc.proxyHost;
                    proxy.port = sc.proxyPort;
                    proxy.user = sc.proxyUser;
                    proxy.password = sc.proxyPassword;
                }
            }

            // The response is not read, so the binder logout in onLogoutFinished runs whatever the
            // server answered.
            HttpUtil.sendRequest(url, proxy);

            return null;
        }

        protected void onLogoutFinished(Void result) {
            HttpUtil.clearSession(context);

            // An immediate result is reported here. Otherwise the outcome is reported through the
            // logout success or failure callbacks.
            int nRet = doBinderLogout2();
            if (nRet == 10000) {
                onUserLogoutSuccess2();
            } else if (nRet != 10001) {
                onUserLogoutFailed2(nRet, "");
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            onLogoutFinished(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return requestLogout(params);
        }
    }

    /**
     * Public subtype of the package-private UserLoginCallback, which lets callers outside the
     * package pass a login callback to doLogin2.
     */
    public interface LoginSignupCallback extends UserLoginCallback {
    }

    interface UserLoginCallback {
        void onUserLogined(boolean success);
    }

    public interface UnlinkCallback {
        void onUnlinked(boolean success);
    };

    public interface ResultCallback {
        void onResult(boolean isTrue);
    }

    /**
     * onLogout receives 200 on success, or the failure's error code.
     */
    public interface LoginStateListener {
        void onLoginSuccess();

        void onLoginFailed();

        void onLogout(int errorCode);
    }

    /**
     * Failure notifications for name, avatar, password and sync updates are ignored as well.
     */
    @Override
    public void onNameUpdateFailed(int i, String o) {

    }

    @Override
    public void onAvatarUpdateFailed(int i, String o) {

    }

    @Override
    public void onPasswordChangeFailed(int i, String o) {

    }

    @Override
    public void onTodosSyncFailed(int i, String o) {

    }

    @Override
    public void onFeedsSyncFailed(int i, String o) {

    }

    @Override
    public void onBoardsSyncFailed(int i, String o) {

    }
}
