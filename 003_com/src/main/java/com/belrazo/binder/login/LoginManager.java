/*
 * Drives SDK sign-in and sign-out: doLogin2 sends each identity type to an OAuth screen, a
 * unique-id request or an access-token request on UserProfileService, and unlinkAccount2 runs a
 * binder logout, preceded by an HTTP logout for OAuth sessions. Results come back through the
 * listener methods, user-state broadcasts and bus events, and each is passed on to a one-shot
 * LoginCallback/LoginListener or UnlinkListener and to the long-lived LoginEventListener. The
 * flags loginPending, logoutPending and authLogin are shared by all these paths and decide which
 * notifications fire. Service return codes are handled the same way throughout: 10000 as immediate
 * success, 10001 as an outcome delivered later by a callback, and any other value as a failure
 * code. Obtain the singleton through getInstance(Context), then call setClientInfo2 and
 * setActivity before doLogin2, because the OAuth URL and the progress HUD read those fields.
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

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.MemberListener;
import com.belrazo.binder.board.MemberPresenter;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.board.UserProfileListener;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.board.UserProfileService;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BitmapUtils;
import com.belrazo.binder.util.HttpUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.ProxyConfig;
import com.belrazo.binder.util.ProxyManager;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.sdk.MXSDKConfig;

import java.util.Map;

public class LoginManager implements MemberListener, UserProfileListener {
    private static final String TAG = LoginManager.class.getSimpleName();
    /**
     * Created lazily by getInstance(Context). getInstance() returns null until that has happened.
     */
    private static LoginManager instance = null;
    private Context context;
    private String appId;
    private String appSecret;
    private String orgId;
    private String callbackUrl;

    /**
     * Set just before a login request goes out and cleared by every login result handler. While it
     * is set, the online broadcast does not run the success path.
     */
    private boolean loginPending;

    /**
     * Fetched from the client's member presenter on login success or in getCurrentAccount, and
     * cleaned up and nulled by onSyncFinished. Profile edits and the binder logout do nothing
     * useful while it is null.
     */
    MemberPresenter userProfile;

    /**
     * Set from doLogout2 until a logout result arrives. While it is set, the user_state_none
     * broadcast leaves completion to the logout path instead of calling onSyncFinished itself.
     */
    private boolean logoutPending;
    /**
     * True only for the OAuth flow. It makes logout run LogoutTask first and makes the login
     * result handlers dismiss the HUD.
     */
    private boolean authLogin;
    private String domain;

    private SsoOptionsListener sdkSsoListener;

    private UnlinkListener unlinkListener;
    private LoginListener loginListener;
    private LoginEventListener loginEventListener;
    /**
     * When set, this takes precedence over loginListener in both result handlers. doLogin2 nulls
     * it, so results from doLogin2 go to the listener passed there.
     */
    private LoginCallback loginCallback;
    private UserProfileService client;

    private Activity activity;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * The context from the first call is kept for the singleton's lifetime, and later arguments
     * are ignored.
     */
    public static LoginManager getInstance(Context context) {
        if (instance == null)
            instance = new LoginManager(context);
        return instance;
    }

    /**
     * Field initializers run before this body, so connectivityReceiver already exists when it is
     * registered. Registering on the bus is what lets onProcessSDKEvent receive TypedEvents.
     */
    public LoginManager(Context context) {
        this.context = context;
        client = ApplicationDelegate.getClient().getUserProfileService();
        client.setListener(this);

        ApplicationDelegate.registerReceiver2(connectivityReceiver);
        BusHolder.getBus().register(this);
    }

    /**
     * appId, appSecret and orgId are read later by startOAuthLogin and doUniqueIdLogin2, so this
     * must run before doLogin2.
     */
    public void setClientInfo2(String appId, String appSecret, String orgId, String callbackUrl) {
        Logger.debug(TAG, String.format(
                "setClientInfo(), appId = %s, orgId = %s, callbackUrl = %s", appId,
                orgId, callbackUrl));
        this.appId = appId;
        this.appSecret = appSecret;
        this.orgId = orgId;
        this.callbackUrl = "";
    }

    /**
     * Does nothing until userProfile exists, that is, after a login success or getCurrentAccount.
     * Null or empty names become "", and updateName runs only if one of them is non-empty. For
     * example, "Ann" and null give updateName("Ann", ""), while two empty names skip the name
     * update but still try the avatar.
     */
    public void updateUserProfile2(MXSDKConfig.MXProfileInfo profileInfo) {
        if (profileInfo == null) {
            return;
        }

        Logger.debug(TAG,
                "updateUserProfile(), firName=" + profileInfo.firstName + ", lastName="
                        + profileInfo.lastName + ", avatar=" + profileInfo.avatarPath);

        if (this.userProfile == null) {
            return;
        }

        if (TextUtils.isEmpty(profileInfo.firstName)) {
            profileInfo.firstName = "";
        }

        if (TextUtils.isEmpty(profileInfo.lastName)) {
            profileInfo.lastName = "";
        }

        if (!TextUtils.isEmpty(profileInfo.firstName)
                || !TextUtils.isEmpty(profileInfo.lastName)) {
            this.userProfile.updateName(profileInfo.firstName, profileInfo.lastName);
        }

        updateAvatar(profileInfo.avatarPath);
    }

    /**
     * Decodes the file once and saves three thumbnail sizes, whose paths go to the presenter
     * together. Any Throwable from decoding or saving is printed and swallowed, so a bad path
     * leaves the picture unchanged and never reaches the caller.
     */
    private void updateAvatar(String avatarPath) {
        if (userProfile == null || TextUtils.isEmpty(avatarPath)) {
            return;
        }

        try {
            Bitmap mBitmap = BitmapFactory.decodeFile(avatarPath);
            String path50 = BitmapUtils.saveThumb50(mBitmap);
            String path100 = BitmapUtils.saveThumb100(mBitmap);
            String path200 = BitmapUtils.saveThumb200(mBitmap);
            userProfile.updatePicture(path50, path100, path200);
            ViewRecycler.recycleBitmap(mBitmap);
        } catch (Throwable e) {
            e.printStackTrace();

        }
    }

    public void setLoginEventListener(LoginEventListener listener) {
        loginEventListener = listener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns null unless the app is signed in and a session exists. getUserName follows the same
     * rule.
     */
    public String getUserId() {
        if (ApplicationDelegate.isSignedIn() && ApplicationDelegate.getClient().getSession() != null) {
            return ApplicationDelegate.getClient().getSession().getUserId();
        }

        return null;
    }

    public String getUserName() {
        if (ApplicationDelegate.isSignedIn() && ApplicationDelegate.getClient().getSession() != null) {
            return ApplicationDelegate.getClient().getSession().getUserName();
        }

        return null;
    }

    /**
     * A null account or type fails at once. Otherwise the listener is stored for the asynchronous
     * result and authLogin is reset, because only the OAuth path sets it again. An identity type
     * that matches none of the three cases leaves the listener uncalled.
     */
    public void doLogin2(MXSDKConfig.MXAccount accInfo, LoginListener listener) {
        Logger.debug(TAG, "doLogin(), account = " + accInfo);

        if (accInfo == null || accInfo.identityType == null) {
            if (listener != null)
                listener.onUserLogined(false);
            return;
        }

        loginCallback = null;
        loginListener = listener;
        authLogin = false;

        switch (accInfo.identityType) {
            case IdentityBelrazoId: {
                startOAuthLogin();
                break;
            }
            case IdentityUniqueId: {
                doUniqueIdLogin2(accInfo);
                break;
            }
            case IdentityTypeSSOAccessToken: {
                if (TextUtils.isEmpty(accInfo.userIdentity)) {
                    if (loginListener != null)
                        loginListener.onUserLogined(false);
                    return;
                }
                // An access token gets an immediate result on 10000 or on a failure code. On 10001
                // the handlers are left to the later callback.
                int nRet = loginWithAccessToken(accInfo.userIdentity);
                if (nRet == 10000) {
                    onResendSucceeded();
                } else if (nRet != 10001) {
                    onResendFailed(nRet, "");
                }
                break;
            }
        }
    }

    private void startOAuthLogin() {
        authLogin = true;

        Bundle data = new Bundle();
        domain = getDomain();
        data.putString(
                "auth_extra_login_url",
                String.format("https://api.%s/oauth/authorize?client_id=%s&response_type=code&scope=read",
                        domain, appId
                ));
        data.putString(
                "auth_extra_client_id",
                appId
        );
        data.putString(
                "auth_extra_client_secert",
                appSecret
        );

        AppUtils.startStackActivity(activity, MXStackActivity.class,
                OAuthLoginFragment.class.getName(), data);
    }

    /**
     * Code 500, or a missing client, fails the listener right away. Every other return code, 10000
     * included, only sets loginPending and leaves the outcome to later callbacks.
     */
    private void doUniqueIdLogin2(MXSDKConfig.MXAccount accInfo) {
        Logger.warn(TAG, "doUniqueIdLogin acct=" + accInfo.toString());

        authLogin = false;
        if (client == null) {
            if (loginListener != null)
                loginListener.onUserLogined(false);
            return;
        }

        int nRet = client.updateUserPicture(appId, appSecret, orgId, accInfo.userIdentity);
        Logger.warn(TAG, "doUniqueIdLogin(), nRet = " + nRet);
        if (nRet == 500) {
            if (loginListener != null) {
                loginListener.onUserLogined(false);
                loginListener = null;
            }
        } else {
            loginPending = true;
        }
    }

    /**
     * With OAuth the result is always 10001, because LogoutTask and the HUD finish the job.
     * Otherwise 10001 keeps the listener and flag for a later callback. On 10000, onSyncFinished
     * notifies the stored listener with true. Any other code calls the listener with false
     * directly and skips loginEventListener.onLogout. The flag and listener are then cleared.
     */
    private int doLogout2(Context context, UnlinkListener listener) {
        Log.w(TAG, "doLogout(), mAuthLogin=" + authLogin);

        unlinkListener = listener;
        logoutPending = true;
        int nRet;
        if (authLogin) {
            nRet = doLogoutWithOAuth2(context);
        } else {
            nRet = doBinderLogout2();
            Log.w(TAG, "doLogout doBinderLogout nRet=" + nRet);
            if (nRet != 10001) {

                boolean bOK = (nRet == 10000);
                Logger.warn(TAG, "doLogoutWithOAuth binderLogout nRet = " + nRet);
                if (bOK)
                    onSyncFinished();

                if (!bOK && listener != null) {
                    listener.onUnlinked(bOK);
                }
                unlinkListener = null;
                logoutPending = false;
            }
        }

        return nRet;
    }

    public int unlinkAccount2(Context context, UnlinkListener listener) {
        Log.w(TAG, "unlinkAccount()");
        return doLogout2(context, listener);
    }

    /**
     * Returns null when not signed in and lazily attaches to the member presenter. A session
     * unique id makes the account IdentityUniqueId with that id; otherwise it is IdentityBelrazoId
     * with the profile email. The avatar path is filled only when a picture URI exists.
     */
    public MXSDKConfig.MXAccount getCurrentAccount() {
        if (!ApplicationDelegate.isSignedIn()) {
            return null;
        }

        if (userProfile == null) {
            userProfile = ApplicationDelegate.getClient().getMemberPresenter();
            userProfile.addListener(this);
        }

        MXSDKConfig.MXAccount acct = new MXSDKConfig.MXAccount();
        acct.isLinked = true;

        if (ApplicationDelegate.getClient().getSession().getUniqueId() != null) {
            Log.w(TAG, "getCurrentAccount uniqueId");
            acct.identityType = MXSDKConfig.MXUserIdentityType.IdentityUniqueId;
            acct.userIdentity = ApplicationDelegate.getClient().getSession().getUniqueId();
        } else {
            acct.identityType = MXSDKConfig.MXUserIdentityType.IdentityBelrazoId;
            acct.userIdentity = userProfile.getEmail();
        }

        acct.firstName = userProfile.getFirstName();
        acct.lastName = userProfile.getLastName();

        if (userProfile.getPictureUri() != null) {
            acct.userAvatarPath = userProfile.getPictureUri().getPath();
        }

        Logger.warn(TAG, "getCurrentAccount curAcct=" + acct.toString());
        return acct;
    }

    /**
     * Empty tokens are ignored. The profile comes from UserProfileModel rather than the
     * userProfile field, so this works before login bookkeeping has run, and failures are only
     * logged.
     */
    public void registerGcmNotification(String gcmToken) {
        if (StringUtils.isEmpty(gcmToken))
            return;

        MemberPresenter userProfile = UserProfileModel.getInstance().getProfile();
        try {
            if (userProfile != null)
                userProfile.updateDeviceToken(gcmToken);
        } catch (Throwable e) {
            Log.e(TAG, "registerGCMBelrazoNotification()", e);
        }
    }

    /**
     * Returns 500 without a client and leaves loginPending untouched in that case. Otherwise the
     * flag is set before the request, so that onResendSucceeded sees a login in progress and
     * notifies loginEventListener.
     */
    private int loginWithAccessToken(String accessToken) {
        Logger.warn(TAG, "doLoginWithAccessToken()");
        if (client == null) {
            return 500;
        }
        loginPending = true;
        return client.updateUserPhone(accessToken);
    }

    public String getDomain() {
        return SDKConstant.BOARD_DOMAIN_URL.replace("https://", "").replace("www.", "");
    }

    /**
     * Clears loginPending and reports onLoginSuccess to loginEventListener only. The one-shot
     * callbacks are left untouched.
     */
    @Override
    public void onLogoutSucceeded() {
        Logger.debug(TAG, "onUserRegisterSuccess()");

        loginPending = false;
        if (loginEventListener != null)
            loginEventListener.onLoginSuccess();
    }

    @Override
    public void onUpdateEmailFailed(int errorCode, String message) {
        Logger.error(TAG, "onUserRegisterFailed(), errorCode = " + errorCode + ", message = " + message);
        if (errorCode == 408) {
            Logger.error(TAG, "onUserRegisterFailed, it is timeout to connect to server!");
        }

        loginPending = false;
        if (loginEventListener != null)
            loginEventListener.onLoginFailed();

    }

    /**
     * The shared success path, reached from service callbacks, from doLogin2 and handleOAuthOk on
     * 10000, and from the online broadcast. The presenter is refetched every time. onLoginSuccess
     * fires only while loginPending is set, so the broadcast path, which runs only when the flag
     * is clear, never fires it. Exactly one one-shot callback is notified, loginCallback first,
     * and then cleared.
     */
    @Override
    public void onResendSucceeded() {
        Logger.debug(TAG, "onUserLoginSuccess(), mLoginSignupListener=" + loginListener);

        userProfile = ApplicationDelegate.getClient().getMemberPresenter();
        userProfile.addListener(this);
        if (loginEventListener != null && loginPending) {
            loginEventListener.onLoginSuccess();
        }
        Logger.debug(TAG, "onUserLoginSuccess userId=" + userProfile.getUserId() + " uniqueId="
                + ApplicationDelegate.getClient().getSession().getUniqueId());

        if (authLogin)
            ProgressHud.dismiss2();

        if (loginCallback != null) {
            loginCallback.onUserLogined(true);
            loginCallback = null;

        } else if (loginListener != null) {
            loginListener.onUserLogined(true);
            loginListener = null;
        }

        loginPending = false;
    }

    /**
     * Unlike the success path, this reports onLoginFailed whether or not loginPending is set. It
     * then fails and clears one one-shot callback, in the same order of precedence.
     */
    @Override
    public void onResendFailed(int errorCode, String message) {
        Logger.error(TAG, "onUserLoginFailed(), errorCode=" + errorCode + " message=" + message);
        if (errorCode == 408) {
            Logger.error(TAG, "onUserLoginFailed, it is timeout to connect to server!");
        }

        if (authLogin)
            ProgressHud.dismiss2();

        if (loginEventListener != null) {
            loginEventListener.onLoginFailed();
        }

        if (loginCallback != null) {
            loginCallback.onUserLogined(false);
            loginCallback = null;

        } else if (loginListener != null) {
            loginListener.onUserLogined(false);
            loginListener = null;
        }

        loginPending = false;
    }

    @Override
    public void onJoinSucceeded() {
    }

    /**
     * Reports true exactly when the profile is private. The listener is one-shot and is cleared
     * after answering.
     */
    @Override
    public void onCapLoaded(UserProfile profile) {
        if (sdkSsoListener == null) {
            return;
        }

        if (profile.isPrivate()) {
            sdkSsoListener.onSsoOptionsResult(true);
        } else {
            sdkSsoListener.onSsoOptionsResult(false);
        }

        sdkSsoListener = null;
    }

    @Override
    public void onJoinFailed(int errorCode, String message) {
        Logger.error(TAG, "onReadUserSsoOptionsFailed errorCode=" + errorCode + " message=" + message);
        if (sdkSsoListener == null) {
            return;
        }

        sdkSsoListener.onSsoOptionsResult(false);
        sdkSsoListener = null;
    }

    /**
     * Always returns 10001. The HTTP logout runs in the background, and the binder logout follows
     * on the main thread. The HUD is dismissed in onSyncFinished or onMemberUpdated.
     */
    private int doLogoutWithOAuth2(Context context) {
        Log.w(TAG, "doLogoutWithOAuth(), mAuthLogin=" + authLogin);
        new LogoutTask().execute();
        ProgressHud.showCancelable(activity, ApplicationDelegate.getString(R.string.Sign_Out), false);
        return 10001;
    }

    /**
     * Returns 10000 when already signed out, so callers treat that as done. Without a presenter it
     * returns 500; otherwise it returns the presenter's logout code.
     */
    private int doBinderLogout2() {
        Log.w(TAG, "doBinderLogout(), mAuthLogin=" + authLogin);

        if (!ApplicationDelegate.isSignedIn()) {
            return 10000;
        }

        Log.w(TAG, "doBinderLogout before mUserProfileModel.logout");
        int nRet = 500;
        if (userProfile != null) {
            nRet = userProfile.logout();
        }
        return nRet;
    }

    @Override
    public void onSyncStarted() {
    }

    /**
     * The logout success path. It notifies the unlink listener once with true and reports code
     * 200. It then cleans up and drops the presenter so the next login or getCurrentAccount
     * fetches a fresh one.
     */
    @Override
    public void onSyncFinished() {
        Logger.warn(TAG, "onUserLogoutSuccess()");

        ProgressHud.dismiss2();
        if (unlinkListener != null) {
            unlinkListener.onUnlinked(true);
            unlinkListener = null;
        }

        if (loginEventListener != null)
            loginEventListener.onLogout(200);

        logoutPending = false;
        if (userProfile != null) {
            userProfile.cleanup();
            userProfile = null;
        }
    }

    /**
     * The logout failure path. It forwards errorCode to loginEventListener and false to the unlink
     * listener, but keeps the presenter because the session may still be active.
     */
    @Override
    public void onMemberUpdated(int errorCode, String message) {
        Logger.warn(TAG, "onUserLogoutFailed(), errorCode=" + errorCode + " message=" + message);
        ProgressHud.dismiss2();

        if (loginEventListener != null)
            loginEventListener.onLogout(errorCode);
        if (unlinkListener != null) {
            unlinkListener.onUnlinked(false);
        }
        unlinkListener = null;
        logoutPending = false;
    }

    @Override
    public void onPictureUpdated(String accessToken, String type, long expiresIn) {
        Logger.error(TAG, "onSSOGetAccessTokenSuccess(), type=" + type);
    }

    /**
     * Sends this failure into the login failure handler with a fixed message, so pending login
     * callbacks are resolved as failed.
     */
    @Override
    public void onLogoutFailed(int errorCode, String message) {
        Logger.error(TAG, "onSSOGetAccessTokenFailed(), errorCode=" + errorCode + " message=" + message);
        onResendFailed(errorCode, "Fail to Connect Server");
    }

    /******************************** MemberListener *********************************/
    @Override
    public void onRefreshStarted() {
    }

    @Override
    public void onRefreshFinished() {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onDataCleared() {
    }

    @Override
    public void onStatsUpdated(Map<String, Long> stats) {
    }

    @Override
    public void onTotalsUpdated(Map<String, Long> totals) {
    }

    @Override
    public void onCountsUpdated(Map<String, Long> counts) {
    }

    @Override
    public void onMemberJoined(int errCode, String errMsg) {
    }

    @Override
    public void onMemberLeft(int errCode, String errMsg) {
    }

    @Override
    public void onMemberDeleted(int errCode, String errMsg) {
    }

    @Override
    public void onMemberSuspended(int errCode, String errMsg) {
    }

    @Override
    public void onMemberRestored(int errCode, String errMsg) {
    }

    @Override
    public void onMemberInvited(int errCode, String errMsg) {
    }

    @Override
    public void onMemberRemoved(int errCode, String errMsg) {
    }

    /**
     * doInBackground sends the HTTP logout off the main thread. onPostExecute then runs on the
     * main thread to clear cookies and perform the binder logout.
     */
    private class LogoutTask extends AsyncTask<Void, Integer, Void> {
        protected Void doLogoutRequest(Void... params) {
            String domain = getDomain();
            String url = String.format("https://api.%s/xlogout.do", domain);
            HttpUtils.ProxyConfig proxy = null;
            // The proxy stays null unless a ProxyManager exists and its config has a host, in
            // which case host, port and credentials are copied over.
            if (ProxyManager.getInstance() != null) {
                ProxyConfig config = ProxyManager.getInstance().getConfig();
                if (config.host != null) {
                    proxy = new HttpUtils.ProxyConfig();
                    proxy.host = config.host;
                    proxy.port = config.port;
                    proxy.username = config.userName;
                    proxy.password = config.password;
                }
            }

            // The response is ignored, so the binder logout runs whatever the HTTP outcome was.
            HttpUtils.doGet(url, proxy);
            return null;
        }

        protected void onLogoutFinished(Void result) {
            HttpUtils.clearCookies(context);
            // Uses the same code handling as doLogout2, except that failures go through
            // onMemberUpdated, so loginEventListener.onLogout also receives the code.
            int nRet = doBinderLogout2();
            if (nRet == 10000) {
                onSyncFinished();
            } else if (nRet != 10001) {
                onMemberUpdated(nRet, "");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return doLogoutRequest(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLogoutFinished(result);
        }
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context paramContext, Intent intent) {
            String action = intent.getAction();
            // A logout started here is completed by its own result path, so this branch only
            // handles sign-outs that arrive while no logout is pending.
            if ("com.belrazo.binder.service.user_state_none".equals(action)) {
                if (!logoutPending) {
                    onSyncFinished();
                }
            } else if ("com.belrazo.binder.service.user_state_offline".equals(action)) {

            } else if ("com.belrazo.binder.service.user_state_online".equals(action)) {
                Logger.debug(TAG, "MXSdkLoginManager state ONLINE");
                // When a login request is pending, its own callback finishes it. Otherwise, coming
                // online runs the success path, which refreshes the presenter and flushes any
                // one-shot callback.
                if (!loginPending) {
                    onResendSucceeded();
                }
            }
        }
    };


    /**
     * Package-private base type. LoginListener is its public alias and adds no methods.
     */
    interface LoginCallback {
        void onUserLogined(boolean success);
    }

    public interface LoginListener extends LoginCallback {

    }

    /**
     * Long-lived, unlike the one-shot listeners, which are cleared after one result. onLogout
     * receives 200 on success or the failure code.
     */
    public interface LoginEventListener {
        void onLoginSuccess();

        void onLoginFailed();

        void onLogout(int errorCode);
    }

    public interface UnlinkListener {
        void onUnlinked(boolean success);
    }

    public interface SsoOptionsListener {
        void onSsoOptionsResult(boolean enabled);
    }

    /**
     * Otto delivers every TypedEvent posted on the shared bus here. Type 4101 must carry an
     * OAuthLoginFragment.AuthResult payload or the cast fails, and all other types are ignored.
     */
    @Subscribe
    public void onProcessSDKEvent(BusHolder.TypedEvent event) {
        switch (event.getType()) {
            case 4101:
                handleOAuthOk((OAuthLoginFragment.AuthResult) event.payload);
                break;
        }
    }

    /**
     * On 10001 the HUD is scheduled after 500 ms and shown only if loginPending is still set. A
     * result that arrives sooner clears the flag first, so no HUD appears.
     */
    private void handleOAuthOk(OAuthLoginFragment.AuthResult authResult) {
        authLogin = true;

        int nRet = loginWithAccessToken(authResult.accessToken);
        Logger.debug(TAG, "onOAuthOK ret=" + nRet);
        if (nRet == 10001) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loginPending)
                        ProgressHud.showCancelable(activity, context.getText(R.string.Logging_In),
                                false);
                }
            }, 500);
        } else if (nRet == 10000) {
            onResendSucceeded();
        } else {
            onResendFailed(nRet, "");
        }
    }
}
