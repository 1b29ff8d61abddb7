/*
 * Wraps the binder SDK's account operations behind one process-wide manager: login by unique id or
 * SSO access token, logout and unlink, profile and avatar updates, current-account lookup and push
 * token registration. Callers create it once with createInstance and supply app credentials with
 * setClientInfo before doLogin, because the unique-id path reads those credentials. Login results
 * flow from the interactor callbacks to the listener held in loginListener, so only the latest
 * doLogin caller hears them. Most entry points first ask SdkFactory.getBinderSdk().isLoggedIn()
 * and return early or report failure when the answer does not suit them. release drops the
 * interactors and the shared instance.
 */
package com.belrazo.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LoginInteractor;
import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.BitmapHelper;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

/**
 * login manager
 */
public class MXSdkLoginManager {

    private static final String logTag = MXSdkLoginManager.class.getSimpleName();

    /**
     * Receives the outcome of doLogin; onUserLoginFailed carries either an error from the login
     * interactor or a local code: -1000 for a missing account, -3000 for a released manager, 0 for
     * an empty access token.
     */
    interface SDKLoginListener {
        public void onUserLoginSuccess();

        public void onUserLoginFailed(int errorCode, String errorMessage);
    }

    interface SDKSignupListener {
        public void onSignUpped(boolean accountExists);
    }

    /**
     * onUnLinkedFailed gets code 110 when nobody is logged in; otherwise it gets the error from
     * the profile interactor's logout.
     */
    public interface SDKUnlinkListener {
        public void onUnlinkedSuccess();

        public void onUnLinkedFailed(int errorCode, String errorMessage);
    }

    public interface SDKLoginSignUpListener extends SDKLoginListener {
    }

    public interface SdkLoginCallback {
        public void onLoginSuccess();

        public void onLoginFailed();

        public void onLogout(int reason);
    }

    /**
     * Shared instance, set by createInstance and cleared by release; getInstance returns null
     * before the first createInstance and after release.
     */
    private static MXSdkLoginManager instance = null;

    private Context context = null;

    /**
     * Client credentials from setClientInfo; they stay null until it is called, and
     * loginWithUniqueId passes them on as they are.
     */
    private String appId = null;
    private String appSecret = null;
    private String orgId = null;
    private String serviceDomain = null;
    private SDKUnlinkListener unlinkListener;
    /**
     * Listener of the most recent doLogin; both login paths report through this field rather than
     * a captured parameter, so a newer doLogin takes over the results of an earlier login still in
     * progress.
     */
    private SDKLoginListener loginListener;

    private LoginInteractor loginInteractor;

    public static MXSdkLoginManager getInstance() {
        return instance;
    }

    /**
     * Creates the shared instance only on the first call; the context passed to later calls is
     * ignored.
     */
    public static MXSdkLoginManager createInstance(Context context) {
        if (instance == null) instance = new MXSdkLoginManager(context);
        return instance;
    }

    /**
     * The constructor is public, so callers can also build managers apart from the shared one;
     * each gets its own LoginInteractorImpl.
     */
    public MXSdkLoginManager(Context context) {
        this.context = context;
        this.loginInteractor = new LoginInteractorImpl();
    }


    /**
     * 设置服务器参数
     *
     * @param appId       应用编号
     * @param appSecret   应用密钥
     * @param orgId       组编号
     * @param redirectUrl 重定向地址
     */
    public void setClientInfo(String appId, String appSecret, String orgId, String redirectUrl) {
        // The redirect URL is accepted but not stored, and the service domain is reset to an empty
        // string.
        this.appId = appId;
        this.appSecret = appSecret;
        this.orgId = orgId;
        serviceDomain = "";
    }

    public void updateUserProfile(MXSDKConfig.MXProfileInfo mxProfileInfo) {
        MxBinderSdk mxBinderSdk = SdkFactory.getBinderSdk();
        if (!mxBinderSdk.isLoggedIn()) {
            return;
        }
        // The profile interactor is created here, before the null check below, and
        // updateAvatarBitmap depends on it being non-null.
        if (mProfileInteractor == null) {
            mProfileInteractor = MyProfileInteractorImpl.getInstance();
        }

        if (null == mxProfileInfo) {
            return;
        }

        Log.d(logTag, "updateUserProfile(), firName={}, lastName={}, avatar={}", mxProfileInfo.firstName, mxProfileInfo.lastName, mxProfileInfo.avatarPath);
        // Null or empty names become "" so the interactor never receives a null name.
        if (TextUtils.isEmpty(mxProfileInfo.firstName)) {
            mxProfileInfo.firstName = "";
        }

        if (TextUtils.isEmpty(mxProfileInfo.lastName)) {
            mxProfileInfo.lastName = "";
        }

        // Names are sent only when at least one is non-empty: firstName "Ann" with a null lastName
        // sends ("Ann", ""), while two empty names skip the call. The result is only logged.
        if (!TextUtils.isEmpty(mxProfileInfo.firstName) || !TextUtils.isEmpty(mxProfileInfo.lastName)) {
            mProfileInteractor.updateUserInfo(mxProfileInfo.firstName, mxProfileInfo.lastName, null, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.d(logTag, "updateUserName(), success!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(logTag, "updateUserName(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
        // A non-empty avatar path wins; the bitmap is used only when no path is given, and a null
        // bitmap is ignored by updateAvatarBitmap.
        if (!TextUtils.isEmpty(mxProfileInfo.avatarPath)) {
            updateAvatarFromPath(mxProfileInfo.avatarPath);
        } else {
            updateAvatarBitmap(mxProfileInfo.avatarBitmap);
        }
    }

    private void updateAvatarFromPath(String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            return;
        }
        // decodeFile returns null for a missing or undecodable file, which updateAvatarBitmap
        // treats as nothing to upload.
        updateAvatarBitmap(BitmapFactory.decodeFile(localPath));
    }

    /**
     * Builds three avatar sizes from one bitmap and uploads them together; it does nothing until
     * updateUserProfile has created mProfileInteractor.
     */
    private void updateAvatarBitmap(final Bitmap bitmap) {
        if (mProfileInteractor == null || bitmap == null) {
            return;
        }
        // Throwable is caught, so a failure while scaling or saving, OutOfMemoryError included, is
        // printed instead of reaching the caller.
        try {
            final String avatar1xFile = BitmapHelper.create1xAvatar(bitmap);
            final String avatar2xFile = BitmapHelper.create2xAvatar(bitmap);
            final String avatar4xFile = BitmapHelper.create4xAvatar(bitmap);
            // Both upload callbacks are empty, so success and failure are not reported.
            mProfileInteractor.updateUserProfilePicture(avatar1xFile, avatar2xFile, avatar4xFile, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                }

                @Override
                public void onError(int errCode, String errMsg) {
                }
            });
            // The bitmap is handed to ImageRecycler only after all three files have been produced
            // from it and the upload call has returned; callers should not draw it afterwards.
            ImageRecycler.recycle(bitmap);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void release() {
        Log.d(logTag, "release()");
        this.loginInteractor = null;
        // Clears the static field, so getInstance returns null afterwards and a later
        // createInstance builds a fresh manager.
        this.instance = null;
        if (mProfileInteractor != null) {
            mProfileInteractor.release();
        }
    }

    private Activity topActivity;


    public void updateTopActivity(Activity _topActivity) {
        topActivity = _topActivity;
    }

    /**
     * Returns null while logged out; otherwise the binder SDK's user id.
     */
    public String getMyUserId() {
        MxBinderSdk mxBinderSdk = SdkFactory.getBinderSdk();

        if (!mxBinderSdk.isLoggedIn()) return null;
        return mxBinderSdk.getUserId();
    }

    public String getCurrentToken() {
        return "";
    }

    public void doLogin(MXSDKConfig.MXAccount account, final SDKLoginListener loginListener) {
        Log.d(logTag, "doLogin(), account = " + account);

        this.loginListener = loginListener;
        // A null account or identity type fails with -1000 before the SDK is touched.
        if (account == null || account.identityType == null) {
            if (this.loginListener != null) {
                this.loginListener.onUserLoginFailed(-1000, "MXAccount or MXAccount.identityType is null!");
            }
            return;
        }

        MxBinderSdk mxBinderSdk = SdkFactory.getBinderSdk();
        // An existing session is reported as success at once, without checking that it belongs to
        // the given account.
        if (mxBinderSdk.isLoggedIn()) {
            if (this.loginListener != null) {
                this.loginListener.onUserLoginSuccess();
            }
            return;
        }

        // Every login attempt starts with authLogin false, which selects the profile-interactor
        // path in doLogout.
        this.authLogin = false;
        // Only the two cases below start a login; any other identity type, such as
        // IdentityBelrazoId, returns without calling the listener.
        switch (account.identityType) {
            case IdentityUniqueId: {
                loginWithUniqueId(account);
            }
            break;
            case IdentityTypeSSOAccessToken: {
                // An empty token fails with code 0 before the interactor is called.
                if (TextUtils.isEmpty(account.userIdentity)) {
                    if (loginListener != null) {
                        loginListener.onUserLoginFailed(0, "Empty access token");
                    }
                    return;
                }
                loginWithAccessToken(account.userIdentity);
            }
            break;
        }

        return;
    }


    private void loginWithUniqueId(MXSDKConfig.MXAccount account) {
        Log.w(logTag, "doUniqueIdLogin acct=" + account.toString());
        this.authLogin = false;

        // loginInteractor is null after release; this path then reports -3000 instead of calling
        // it.
        if (loginInteractor == null) {
            if (loginListener != null) {
                loginListener.onUserLoginFailed(-3000, "Login Interactor is null!");
            }
            return;
        }
        // Sends the stored app id, secret and org id with the account's userIdentity as the unique
        // id.
        loginInteractor.loginWithOrgId(appId,
                appSecret,
                orgId,
                account.userIdentity,
                new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        if (loginListener != null) {
                            loginListener.onUserLoginSuccess();
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (loginListener != null) {
                            loginListener.onUserLoginFailed(errCode, errMsg);
                        }
                    }
                });
    }

    /**
     * Reset to false by doLogin and loginWithUniqueId; doLogout reads it to choose between the
     * OAuth task and the profile interactor.
     */
    private boolean authLogin = false;///是否是TOKEN登录

    private void doLogout(Context context, final SDKUnlinkListener listener) {
        Log.w(logTag, "doLogout(), mAuthLogin=" + authLogin);
        this.unlinkListener = listener;
        MxBinderSdk mxBinderSdk = SdkFactory.getBinderSdk();
        // Logout needs an active session; without one the listener gets code 110 and no logout is
        // attempted.
        if (!mxBinderSdk.isLoggedIn()) {
            if (listener != null) {
                listener.onUnLinkedFailed(110, "Account not login!");
            }
            return;
        }
        if (authLogin) {
            logoutWithOAuth(context);
        } else {
            // Uses the profile interactor singleton directly, so logout works even when
            // updateUserProfile never filled the field.
            MyProfileInteractor mProfileInteractor = MyProfileInteractorImpl.getInstance();
            mProfileInteractor.logout(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (listener != null) {
                        listener.onUnlinkedSuccess();
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (listener != null) {
                        listener.onUnLinkedFailed(errCode, errMsg);
                    }
                }
            });
        }
    }

    /**
     * 取消关联 无论是未登录还是已登录状态下都可进行调用
     */
    public void unlinkAccount(Context context, final SDKUnlinkListener listener) {
        // Calling while logged out is allowed; the listener then receives onUnLinkedFailed with
        // code 110.
        Log.w(logTag, "unlinkAccount()");
        doLogout(context, listener);
    }

    /**
     * 获取当前用户的Acctount信息
     */
    public MXSDKConfig.MXAccount getCurrentAccount() {
        // Builds a fresh account snapshot from the current user; returns null while logged out.
        MxBinderSdk mxBinderSdk = SdkFactory.getBinderSdk();
        if (!mxBinderSdk.isLoggedIn()) return null;

        final MyProfileInteractor mProfileInteractor = MyProfileInteractorImpl.getInstance();

        MXSDKConfig.MXAccount curAcct = new MXSDKConfig.MXAccount();
        // isLinked is set to true without a check, because the logged-out case has already
        // returned null.
        curAcct.isLinked = true;

        UserObject userObject = mProfileInteractor.getCurrentUser();
        // A unique id takes precedence; accounts without one are reported as IdentityBelrazoId,
        // with the email as identity.
        if (userObject.getUniqueId() != null) {
            Log.w(logTag, "getCurrentAccount uniqueId");
            curAcct.identityType = MXSDKConfig.MXUserIdentityType.IdentityUniqueId;
            curAcct.userIdentity = userObject.getUniqueId();
        } else {
            curAcct.identityType = MXSDKConfig.MXUserIdentityType.IdentityBelrazoId;
            curAcct.userIdentity = userObject.getEmail();
        }

        curAcct.firstName = userObject.getFirstName();
        curAcct.lastName = userObject.getLastName();
        // userAvatarPath keeps its default when the user has no 4x picture.
        if (null != userObject.getPicture4x()) {
            curAcct.userAvatarPath = userObject.getPicture4x();
        }

        Log.i(logTag, "getCurrentAccount curAcct=" + curAcct.toString());
        return curAcct;
    }

    /**
     * 推送device token给服务器
     *
     * @param deviceToken 设备token
     */
    public void registerGCMBelrazoNotification(String deviceToken) {
        MxBinderSdk mxBinderSdk = SdkFactory.getBinderSdk();
        // Does nothing while logged out or when the token is empty; the null callback means the
        // result is not reported.
        if (!mxBinderSdk.isLoggedIn() || TextUtils.isEmpty(deviceToken))
            return;
        mxBinderSdk.updateDeviceToken(deviceToken, null);
    }


    /**
     * Always returns 0; the real outcome arrives later through loginListener.
     */
    private int loginWithAccessToken(String accessToken) {

        loginInteractor.loginWithAccessToken(accessToken, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (loginListener != null) {
                    loginListener.onUserLoginSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (loginListener != null) {
                    loginListener.onUserLoginFailed(errorCode, message);
                }
            }
        });
        return 0;
    }

    public String getServiceDomainName() {
        return "";
    }


    private void logoutWithOAuth(final Context context) {
        Log.w(logTag, "doLogoutWithOAuth(), mAuthLogin=" + authLogin);
        // AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread.
        new OAuthLogoutTask().execute();
    }

    /**
     * Routes the AsyncTask hooks through backgroundWork and onResult; backgroundWork returns null
     * and onResult has no body.
     */
    private class OAuthLogoutTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return backgroundWork(params);
        }


        protected Void backgroundWork(Void... params) {

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onResult(result);
        }

        protected void onResult(Void result) {
        }
    }

    /**
     * Created on demand by updateUserProfile; while it is null, updateAvatarBitmap returns at once
     * and release skips it.
     */
    private MyProfileInteractor mProfileInteractor;
}
