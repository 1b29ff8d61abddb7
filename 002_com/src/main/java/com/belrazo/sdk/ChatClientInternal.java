/*
 * Static entry point that connects the SDK's public link and unlink calls to the app-wide
 * ApplicationDelegate, the login and profile interactors and the meeting manager. initialize must
 * run first with the Application. Each link call then configures the server factory from either a
 * base domain or an api/wss pair, unlinks any current user, logs in, subscribes audit events and
 * hands back the shared ChatClientDelegateImpl. Linked state is read from the binder SDK, so
 * getClientDelegate and getMyProfile return null until a login completes. Interactor error codes
 * are converted to SDK codes and messages before they reach the caller's callback.
 */
package com.belrazo.sdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.interactor.AuditLogInteractor;
import com.belrazo.binder.model.interactor.AuditLogInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.LocaleManager;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.location.google.map.LocationServiceFactoryImpl;
import com.belrazo.binder.ui.location.google.map.PageContainerFactoryImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PageContainerProvider;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.CameraUtil;
import com.belrazo.binder.util.MXActivityLifeCycleMonitor;
import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.chat.model.AuditEvent;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.SDKBizServerFactory;
import com.belrazo.sdk.common.SDKVersionFactoryImpl;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.MyProfileImpl;
import com.belrazo.sdk.common.model.MyProfile;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

public class ChatClientInternal {
    private static final String TAG = "ChatClientInternal";

    /**
     * Sets the Application on ApplicationDelegate before the factories, flags and foreground
     * tracker are set up. In a remote service process it returns right after Foreground.init, so
     * the activity lifecycle monitor is initialized and registered only in the main process.
     */
    public static void initialize(Application app) {
        Log.i(TAG, "initialize() called with: application = {}", app);
        ApplicationDelegate.getInstance().setApplication(app);
        CameraUtil.APPLICATION_ID = app.getPackageName();
        ApplicationDelegate.getInstance().setLocationServiceFactory(new LocationServiceFactoryImpl());
        PageContainerProvider.setPageContainerFactory(new PageContainerFactoryImpl());
        Flaggr.getInstance().initialize(app);
        Foreground.init(app);
        if (AndroidUtils.isRemoteService(app)) {
            Log.i(TAG, "MXClient, is remoteService");
            return;
        }

        MXActivityLifeCycleMonitor.getInstance().initialize(app);
        MXActivityLifeCycleMonitor.getInstance().register();

    }

    /**
     * Linked means the binder SDK from SdkFactory reports a logged-in session. getClientDelegate,
     * getMyProfile and both internal link paths rely on this check.
     */
    public static boolean isLinked() {
        return getBinderSdk().isLoggedIn();
    }

    /**
     * Logs out fully and clears the last user. Audit logging is cleaned up first, then any meeting
     * in progress is left or ended. Logout runs whether that meeting call completes or fails, so a
     * meeting error never stops the unlink.
     */
    public static void unlink(@NonNull ApiCallback<Void> apiCallback) {
        Log.d(TAG, "unlink() called with: apiCallback = {}", apiCallback);

        AuditLogInteractorImpl.getInstance().cleanup();

        if (LiveMeetManager.isMeetInProgress()) {
            Log.i(TAG, "cleanup: meet session is not null and end it now.");
            LiveMeetManager.getInst().leaveOrEndMeet(new com.belrazo.meetsdk.ApiCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    logout(apiCallback);
                }

                @Override
                public void onFailed(SessionError errorEvent) {
                    logout(apiCallback);
                }
            });
        } else {
            logout(apiCallback);
        }
    }

    /**
     * Follows the same order as unlink, but finishes through logoutWithNotification, which cleans
     * up the delegate without resetting the last user.
     */
    public static void localUnlink(@NonNull ApiCallback<Void> apiCallback) {
        Log.d(TAG, "localUnlink() called with: apiCallback = {}", apiCallback);

        AuditLogInteractorImpl.getInstance().cleanup();

        if (LiveMeetManager.isMeetInProgress()) {
            Log.i(TAG, "cleanup: meet session is not null and end it now.");
            LiveMeetManager.getInst().leaveOrEndMeet(new com.belrazo.meetsdk.ApiCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    logoutWithNotification(apiCallback);
                }

                @Override
                public void onFailed(SessionError errorEvent) {
                    logoutWithNotification(apiCallback);
                }
            });
        } else {
            logoutWithNotification(apiCallback);
        }
    }

    public static String getVersion() {
        Log.i(TAG, "getVersion() returned: " + "6.5.4");
        return "6.5.4";
    }

    /**
     * The overloads differ only in which domain arguments reach the internal method. A base domain
     * leaves apiDomain and wssDomain null, while an api/wss pair leaves baseDomain null. Overloads
     * without a LinkConfig pass null, so no certificate settings are applied.
     */
    public static void linkWithAccessToken(@NonNull String accessToken, @NonNull String baseDomain, @NonNull ApiCallback<ChatClientDelegate> callback) {
        linkWithAccessTokenInternal(accessToken, baseDomain, null, null, null, callback);
    }

    /**
     * The uniqueId overloads follow the same domain rules. Company may be null and is passed
     * through unchanged to the org login.
     */
    public static void linkWithUniqueId(@NonNull String clientId, @NonNull String orgId, @NonNull String uniqueId, @Nullable String company, @NonNull String baseDomain, @NonNull ApiCallback<ChatClientDelegate> callback) {
        linkWithUniqueIdInternal(clientId, orgId, uniqueId, company, baseDomain, null, null, null, callback);
    }

    public static void linkWithAccessToken(@NonNull String accessToken, @NonNull String apiDomain, @NonNull String wssDomain, @NonNull ApiCallback<ChatClientDelegate> callback) {
        linkWithAccessTokenInternal(accessToken, null, apiDomain, wssDomain, null, callback);
    }

    public static void linkWithUniqueId(@NonNull String clientId, @NonNull String orgId, @NonNull String uniqueId, @Nullable String company, @NonNull String apiDomain, @NonNull String wssDomain, @NonNull ApiCallback<ChatClientDelegate> callback) {
        linkWithUniqueIdInternal(clientId, orgId, uniqueId, company, null, apiDomain, wssDomain, null, callback);
    }

    public static void linkWithAccessToken(@NonNull String accessToken, @NonNull String apiDomain, @NonNull String wssDomain, @Nullable LinkConfig linkConfig, @NonNull ApiCallback<ChatClientDelegate> callback) {
        linkWithAccessTokenInternal(accessToken, null, apiDomain, wssDomain, linkConfig, callback);
    }

    public static void linkWithUniqueId(@NonNull String clientId, @NonNull String orgId, @NonNull String uniqueId, @Nullable String company, @NonNull String apiDomain, @NonNull String wssDomain, @Nullable LinkConfig linkConfig, @NonNull ApiCallback<ChatClientDelegate> callback) {
        linkWithUniqueIdInternal(clientId, orgId, uniqueId, company, null, apiDomain, wssDomain, linkConfig, callback);
    }

    /**
     * Returns the shared ChatClientDelegateImpl only while linked. Callers must handle null before
     * login and after unlink.
     */
    public static ChatClientDelegate getClientDelegate() {
        if (isLinked()) {
            ChatClientDelegateImpl chatClientDelegate = ChatClientDelegateImpl.getInstance();
            Log.d(TAG, "getChatClient() returned: " + chatClientDelegate);
            return chatClientDelegate;
        } else {
            Log.w(TAG, "getChatClient() returned: null");
            return null;
        }
    }

    /**
     * The locale is changed even when language is empty. The branding language is set only for a
     * non-empty value, using the context that LocaleManager returns. Country is passed as null.
     */
    public static void setLanguage(Context context, String language) {
        Context language_context = LocaleManager.setNewLocale(context, language, null);
        if (!StringUtils.isEmpty(language)) {
            OrgBranding.getInstance().setLanguage(language, language_context);
        }
    }

    public static void setLanguage(Context context, String language, String country) {
        Context language_context = LocaleManager.setNewLocale(context, language, country);
        if (!StringUtils.isEmpty(language)) {
            OrgBranding.getInstance().setLanguage(language, language_context);
        }
    }

    /**
     * Each call makes a new profile interactor and wraps its current Me in a new MyProfileImpl.
     * Returns null when not linked.
     */
    public static MyProfile getMyProfile() {
        if (!isLinked()) {
            Log.w(TAG, "getMyProfile() returned: null");
            return null;
        }
        Me me = InteractorFactory.getInstance().makeMyProfileInteractor().getCurrentUser();
        Log.d(TAG, "getMyProfile() returned: " + me);
        return new MyProfileImpl(me);
    }

    /**
     * Called only after a logout succeeds, so a failed logout leaves the delegate state in place.
     */
    private static void cleanupDelegate() {
        Log.d(TAG, "cleanup() called");
        ApplicationDelegate.getInstance().cleanup(true);
    }

    /**
     * Server configuration runs before the linked check, so it is applied again on every attempt,
     * including the retry after unlink.
     */
    private static void linkWithAccessTokenInternal(@NonNull final String accessToken, @Nullable final String baseDomain, @Nullable final String apiDomain, @Nullable final String wssDomain, @Nullable final LinkConfig linkConfig, @NonNull final ApiCallback<ChatClientDelegate> callback) {
        Log.d(TAG, "linkWithAccessToken() called");
        configureBizServer(baseDomain, apiDomain, wssDomain, linkConfig);

        // An existing session is unlinked first. On success the method calls itself with the same
        // arguments, which configures again and repeats the isLinked check before logging in.
        if (isLinked()) {
            Log.i(TAG, "linkWithAccessToken(), but should logout current user.");
            unlink(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "linkWithAccessToken(), logout current user done!");
                    linkWithAccessTokenInternal(accessToken, baseDomain, apiDomain, wssDomain, linkConfig, callback);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.w(TAG, "linkWithAccessToken(), logout current user failed with errorCode={}, errMsg={}!", errCode, errMsg);
                    int clientErrCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                    String clientErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(clientErrCode);
                    if (callback != null) {
                        callback.onError(clientErrCode, clientErrMsg);
                    }
                }
            });
        } else {
            InteractorFactory.getInstance().makeLoginInteractor().loginWithAccessToken(accessToken, new Interactor.Callback<Void>() {

                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "linkWithAccessToken: success");
                    // Audit events are subscribed before the delegate is handed back. A listener
                    // set on the delegate afterwards still receives events, because
                    // subscribeAuditLog looks the listener up for each event.
                    subscribeAuditLog();
                    ChatClientDelegateImpl chatClientDelegate = ChatClientDelegateImpl.getInstance();
                    // The delegate gets the same domain choice as configureBizServer: a non-empty
                    // baseDomain wins, otherwise apiDomain and wssDomain are set.
                    if (!StringUtils.isEmpty(baseDomain)) {
                        chatClientDelegate.setBaseDomain(baseDomain);
                    } else {
                        chatClientDelegate.setDomain(apiDomain, wssDomain);
                    }
                    if (callback != null) {
                        callback.onCompleted(chatClientDelegate);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.w(TAG, "linkWithAccessToken: onError() called with: errorCode = {}, errorMsg = {}", errCode, errMsg);
                    // Raw interactor codes are mapped to SDK codes. The message is derived from
                    // the mapped code rather than taken from errMsg, so the interactor's own text
                    // is only logged.
                    int clientErrCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                    String clientErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(clientErrCode);
                    if (callback != null) {
                        callback.onError(clientErrCode, clientErrMsg);
                    }
                }
            });
        }
    }

    /**
     * Mirrors linkWithAccessTokenInternal step for step, including the unlink-and-retry path; only
     * the login call differs.
     */
    private static void linkWithUniqueIdInternal(@NonNull final String clientId, @NonNull final String orgId, @NonNull final String uniqueId, @Nullable final String company, @Nullable final String baseDomain, @Nullable final String apiDomain, @Nullable final String wssDomain, @Nullable final LinkConfig linkConfig, @NonNull final ApiCallback<ChatClientDelegate> callback) {
        Log.d(TAG, "linkWithUniqueId() called");
        configureBizServer(baseDomain, apiDomain, wssDomain, linkConfig);

        if (isLinked()) {
            Log.i(TAG, "linkWithUniqueId(), but should logout current user.");
            unlink(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "linkWithUniqueId(), logout current user done!");
                    linkWithUniqueIdInternal(clientId, orgId, uniqueId, company, baseDomain, apiDomain, wssDomain, linkConfig, callback);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.w(TAG, "linkWithUniqueId(), logout current user failed with errorCode={}, errMsg={}!", errCode, errMsg);
                    int clientErrCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                    String clientErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(clientErrCode);
                    if (callback != null) {
                        callback.onError(clientErrCode, clientErrMsg);
                    }
                }
            });
        } else {
            // The login takes clientId, company, orgId and uniqueId in that order, which differs
            // from the order of this method's parameters.
            InteractorFactory.getInstance().makeLoginInteractor().loginWithOrgId(clientId, company, orgId, uniqueId, new Interactor.Callback<Void>() {

                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "linkWithUniqueId: success");
                    subscribeAuditLog();
                    ChatClientDelegateImpl chatClientDelegate = ChatClientDelegateImpl.getInstance();
                    if (!StringUtils.isEmpty(baseDomain)) {
                        chatClientDelegate.setBaseDomain(baseDomain);
                    } else {
                        chatClientDelegate.setDomain(apiDomain, wssDomain);
                    }
                    if (callback != null) {
                        callback.onCompleted(chatClientDelegate);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.w(TAG, "linkWithUniqueId: onError() called with: errorCode = {}, errorMsg = {}", errCode, errMsg);
                    int clientErrCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                    String clientErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(clientErrCode);
                    if (callback != null) {
                        callback.onError(clientErrCode, clientErrMsg);
                    }
                }
            });
        }
    }

    /**
     * Picks the server factory: a non-empty baseDomain uses the one-argument constructor, while a
     * null or empty baseDomain builds from apiDomain and wssDomain. The app data folder, biz
     * server factory and version factory are set in every process. A remote service process
     * returns before ApplicationDelegate initialization and internal SDK setup.
     */
    private static void configureBizServer(String baseDomain, String apiDomain, String wssDomain, LinkConfig linkConfig) {
        SDKBizServerFactory bizServerFactory;
        if (!StringUtils.isEmpty(baseDomain)) {
            bizServerFactory = new SDKBizServerFactory(baseDomain);
        } else {
            bizServerFactory = new SDKBizServerFactory(apiDomain, wssDomain);
        }
        Context context = ApplicationDelegate.getContext();

        ApplicationDelegate.getInstance().createAppDataFolder(context);

        ApplicationDelegate.getInstance().setBizServerFactory(bizServerFactory);
        ApplicationDelegate.getInstance().setVersionFactory(new SDKVersionFactoryImpl());

        if (AndroidUtils.isRemoteService(context)) {
            return;
        }
        ApplicationDelegate.getInstance().initialize();

        // Without a LinkConfig the internal SDK is initialized with a null config. Otherwise the
        // public key, organization and ignore-bad-cert flag are copied into a new
        // BinderSdkCertConfig.
        BinderSdkCertConfig cfg = null;
        if (linkConfig != null) {
            cfg = new BinderSdkCertConfig();
            cfg.sslPemstring = linkConfig.getCertPublicKey();
            cfg.certOrgnization = linkConfig.getCertOrganization();
            cfg.ignorBadCert = linkConfig.isIgnoreBadCert();
        }
        ApplicationDelegate.getInstance().initInternalSDK(cfg);
    }

    private static MxBinderSdk getBinderSdk() {
        return SdkFactory.getBinderSdk();
    }

    /**
     * Reads the unique id and org id once, when subscribing, so every AuditEvent carries the
     * identity of the user who has just logged in.
     */
    private static void subscribeAuditLog() {
        String uniqueId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUniqueId();
        String orgId = MyProfileInteractorImpl.getInstance().getCurrentUser().getOrgId();

        // The delegate is captured once, here. An event is dropped when the event, this delegate
        // or its listener is null. The listener is fetched again for each event, so a listener set
        // later is still used.
        ChatClientDelegateImpl clientDelegate = (ChatClientDelegateImpl) getClientDelegate();
        AuditLogInteractor auditLogInteractor = AuditLogInteractorImpl.getInstance();
        auditLogInteractor.init(new AuditLogInteractor.OnAuditLogCallback() {
            @Override
            public void onLogEvent(AuditLogInteractor.AuditLogEvent auditLogEvent) {
                if (auditLogEvent != null && clientDelegate != null && clientDelegate.getAuditEventListener() != null) {
                    clientDelegate.getAuditEventListener().onEvent(new AuditEvent(orgId, uniqueId, auditLogEvent.binderId, auditLogEvent.feedId, auditLogEvent.actionId, auditLogEvent.extraInfo));
                }
            }
        });
        auditLogInteractor.subscribe();
    }

    /**
     * Runs the full logout. On success the delegate is cleaned up, then the last user is reset,
     * and only then is the caller told. On failure neither step runs and only the converted error
     * is delivered.
     */
    private static void logout(ApiCallback<Void> apiCallback) {
        InteractorFactory.getInstance().makeMyProfileInteractor().logout(new Interactor.Callback<Void>() {

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "unlink: success");
                // Should cleanup the delegate object
                cleanupDelegate();
                ApplicationDelegate.resetLastUser();
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.w(TAG, "unlink: onError() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                int clientErrCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                String clientErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(clientErrCode);
                if (apiCallback != null) {
                    apiCallback.onError(clientErrCode, clientErrMsg);
                }
            }
        });
    }

    /**
     * Same as logout, but it logs out through logoutWithNotification and keeps the last user.
     */
    private static void logoutWithNotification(ApiCallback<Void> apiCallback) {
        InteractorFactory.getInstance().makeMyProfileInteractor().logoutWithNotification(new Interactor.Callback<Void>() {

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "unlink: success");
                // Should cleanup the delegate object
                cleanupDelegate();
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // On failure the delegate is not cleaned up; the caller receives only the
                // converted SDK error code and message.
                Log.w(TAG, "unlink: onError() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                int clientErrCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                String clientErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(clientErrCode);
                if (apiCallback != null) {
                    apiCallback.onError(clientErrCode, clientErrMsg);
                }
            }
        });
    }
}
