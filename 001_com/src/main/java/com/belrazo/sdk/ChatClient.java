/*
 * Static entry point that prepares shared app state, links a user to a server and unlinks them
 * again. initialize comes first: it stores the Application, installs factories and, outside a
 * remote service process, starts the binder bootstrap. Each link call first points the shared
 * ApplicationDelegate at a server built from either one base domain or an https/wss pair. If a
 * user is already logged in, it unlinks and retries itself before logging in. A successful link
 * returns the ChatClientDelegateImpl singleton with the same domain choice applied, and
 * getClientDelegate and getMyProfile return values only while the binder SDK reports a login.
 */
package com.belrazo.sdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.bootstrap.BinderBootstrap;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.BizServerFactory;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.LocaleManager;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.location.google.map.LocationServiceFactoryImpl;
import com.belrazo.binder.ui.location.google.map.PageContainerFactoryImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PageContainerProvider;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.CameraUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.SDKBizServerFactory;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.MyProfileImpl;
import com.belrazo.sdk.common.model.MyProfile;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

public class ChatClient {

    private static final String TAG = ChatClient.class.getSimpleName();

    /**
     * Every binder SDK access goes through SdkFactory, so the instance is looked up on each call
     * instead of being held in a field.
     */
    private static MxBinderSdk getBinderSdk() {
        return SdkFactory.getBinderSdk();
    }

    /**
     * Sets up shared state ahead of any link call; the steps up to Foreground.init run in every
     * process, while the bootstrap is started only outside a remote service process.
     */
    public static void initialize(Application application) {
        Log.i(TAG, "initialize() called with: application = {}", application);
        ApplicationDelegate.getInstance().setApplication(application);
        // The package name becomes the camera helper's application id, a static value shared by
        // every caller.
        CameraUtil.APPLICATION_ID = application.getPackageName();
        ApplicationDelegate.getInstance().setLocationServiceFactory(new LocationServiceFactoryImpl());
        PageContainerProvider.setPageContainerFactory(new PageContainerFactoryImpl());

        Flaggr.getInstance().initialize(application);

        Foreground.init(application);

        // In a remote service process the method returns here, so BinderBootstrap is neither
        // initialised nor started there.
        if (AndroidUtils.isRemoteService(application)) {
            Log.w(TAG, "MXClient, is remoteService");
            return;
        }
        // init is given the application before start runs the bootstrap.
        BinderBootstrap.getInstance().init(application);
        BinderBootstrap.getInstance().start();
    }

    /**
     * Being linked means the binder SDK reports a logged-in user; no state of this class is
     * consulted.
     */
    private static boolean isLinked() {
        Log.i(TAG, "isLinked() called");
        boolean isLinked = getBinderSdk().isLoggedIn();
        Log.i(TAG, "isLinked() returned: " + isLinked);
        return isLinked;
    }

    /**
     * Logs the user out through a freshly made profile interactor; only a successful logout
     * reaches cleanup, which then reports completion to api, while a failed one reports the error
     * and skips cleanup.
     */
    public static void unlink(@NonNull final ApiCallback<Void> api) {
        Log.i(TAG, "unlink() called with: apiCallback = {}", api);
        MyProfileInteractor myProfileInteractor = InteractorFactory.getInstance().makeMyProfileInteractor();
        myProfileInteractor.logout(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "unlink: success");
                cleanup(api);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "unlink: onError() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                // The message is rebuilt from the converted code, so the interactor's own errMsg
                // reaches only the log.
                errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                api.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Returns a fixed literal; nothing is read at run time.
     */
    public static String getVersion() {
        Log.i(TAG, "getVersion() called");
        String version = "4.4.4";
        Log.i(TAG, "getVersion() returned: " + version);
        return version;
    }

    /**
     * Single-domain form: the domain goes in as the base domain and both the https and wss domains
     * as null.
     */
    public static void linkWithAccessToken(@NonNull String accessToken,
                                           @NonNull String domain,
                                           @NonNull final ApiCallback<ChatClientDelegate> api) {
        Log.i(TAG, "linkWithAccessToken() called");
        linkWithAccessTokenInternal(accessToken, domain, null, null, api);
    }

    /**
     * Single-domain form; orgId may be null and is handed unchanged to the login interactor.
     */
    public static void linkWithUniqueId(@NonNull String uniqueId,
                                        @NonNull String clientId,
                                        @NonNull String clientSecret,
                                        @Nullable String orgId,
                                        @NonNull String domain,
                                        @NonNull final ApiCallback<ChatClientDelegate> api) {
        Log.i(TAG, "linkWithUniqueId() called");
        linkWithUniqueIdInternal(uniqueId, clientId, clientSecret, orgId, domain, null, null, api);
    }

    /**
     * Split-domain form: the base domain goes in as null, so configureBizServer and the success
     * handler fall through to the https/wss pair.
     */
    public static void linkWithAccessToken(@NonNull String accessToken,
                                           @NonNull String httpsDomain,
                                           @NonNull String wssDomain,
                                           @NonNull final ApiCallback<ChatClientDelegate> api) {
        Log.i(TAG, "linkWithAccessToken() called");
        linkWithAccessTokenInternal(accessToken, null, httpsDomain, wssDomain, api);
    }

    /**
     * Split-domain form of the unique-id login; the base domain is passed as null.
     */
    public static void linkWithUniqueId(@NonNull String uniqueId,
                                        @NonNull String clientId,
                                        @NonNull String clientSecret,
                                        @Nullable String orgId,
                                        @NonNull String httpsDomain,
                                        @NonNull String wssDomain,
                                        @NonNull final ApiCallback<ChatClientDelegate> api) {
        Log.i(TAG, "linkWithUniqueId() called");
        linkWithUniqueIdInternal(uniqueId, clientId, clientSecret, orgId, null, httpsDomain, wssDomain, api);
    }

    /**
     * Returns the delegate singleton only while linked and null otherwise, so callers must check
     * before use.
     */
    public static ChatClientDelegate getClientDelegate() {
        Log.i(TAG, "getChatClient() called");
        if (isLinked()) {
            ChatClientDelegate ret = ChatClientDelegateImpl.getInstance();
            Log.i(TAG, "getChatClient() returned: " + ret);
            return ret;
        }
        Log.e(TAG, "getChatClient() returned: null");
        return null;
    }

    /**
     * Delegates to LocaleManager with a null country.
     */
    public static void setLanguage(Context context, String language) {
        LocaleManager.setNewLocale(context, language, null);
    }

    public static void setLanguage(Context context, String language, String country) {
        LocaleManager.setNewLocale(context, language, country);
    }

    /**
     * Each linked call wraps the current user in a new MyProfileImpl; when not linked the result
     * is null.
     */
    public static MyProfile getMyProfile() {
        Log.i(TAG, "getMyProfile() called");
        if (isLinked()) {
            MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
            UserObject user = myProfileInteractor.getCurrentUser();
            Log.i(TAG, "getMyProfile() returned: " + user);
            return new MyProfileImpl(user);
        }
        Log.e(TAG, "getMyProfile() returned: null");
        return null;
    }

    /**
     * Binder SDK cleanup waits until any live meeting is left or ended. It runs whether that
     * succeeds or fails, and api is told of success only after it.
     */
    private static void cleanup(final ApiCallback<Void> api) {
        Log.i(TAG, "cleanup() called");
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "cleanup: meet session is not null and end it now.");
            LiveMeetManager.getInst().leaveOrEndMeet(new com.belrazo.meetsdk.ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    SdkFactory.getBinderSdk().cleanup();
                    api.onCompleted(null);
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    SdkFactory.getBinderSdk().cleanup();
                    api.onCompleted(null);
                }
            });
        } else {
            SdkFactory.getBinderSdk().cleanup();
            api.onCompleted(null);
        }
    }

    /**
     * Domain rule: a non-empty domain wins, otherwise httpsDomain and wssDomain are used; the rule
     * is applied twice, to the server factory before login and to the delegate after it.
     */
    private static void linkWithAccessTokenInternal(@NonNull String accessToken,
                                                    @Nullable String domain,
                                                    @Nullable String httpsDomain,
                                                    @Nullable String wssDomain,
                                                    @NonNull final ApiCallback<ChatClientDelegate> api) {
        Log.i(TAG, "linkWithAccessToken() called");

        // The server is configured before the login check, so on a relink it is set once before
        // unlinking and again in the retried call.
        configureBizServer(domain, httpsDomain, wssDomain);

        if (isLinked()) {
            Log.i(TAG, "linkWithAccessToken(), but should logout current user.");
            // An existing login is ended first; on success the whole method runs again with the
            // same arguments, finds no login this time and goes on to log in.
            unlink(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "linkWithAccessToken(), logout current user done!");
                    linkWithAccessTokenInternal(accessToken, domain, httpsDomain, wssDomain, api);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.i(TAG, "linkWithAccessToken(), logout current user failed with errorCode={}, errMsg={}!", errorCode, errorMessage);
                    errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    api.onError(errorCode, errorMessage);
                }
            });
        } else {
            InteractorFactory.getInstance().makeLoginInteractor()
                    .loginWithAccessToken(accessToken, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "linkWithAccessToken: success");

                    ChatClientDelegateImpl chatClient = ChatClientDelegateImpl.getInstance();
                    // StringUtils.isEmpty treats null as empty, so the single-domain overload sets
                    // the base domain while the split overload, which passes null, sets the
                    // https/wss pair.
                    if (!StringUtils.isEmpty(domain)) {
                        chatClient.setBaseDomain(domain);
                    } else {
                        chatClient.setDomain(httpsDomain, wssDomain);
                    }

                    // api receives the singleton delegate, the same instance getClientDelegate
                    // returns afterwards while linked.
                    api.onCompleted(chatClient);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "linkWithAccessToken: onError() called with: errorCode = {}, errorMsg = {}",
                            errorCode, errorMsg);
                    // Same mapping as every other error path here: the code is converted and the
                    // message derived from the converted code.
                    errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    api.onError(errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Follows the access-token path step for step, but logs in through loginWithOrgId with client
     * id, secret, optional org id and unique id.
     */
    private static void linkWithUniqueIdInternal(@NonNull String uniqueId,
                                                 @NonNull String clientId,
                                                 @NonNull String clientSecret,
                                                 @Nullable String orgId,
                                                 @Nullable String domain,
                                                 @Nullable String httpsDomain,
                                                 @Nullable String wssDomain,
                                                 @NonNull final ApiCallback<ChatClientDelegate> api) {
        configureBizServer(domain, httpsDomain, wssDomain);

        if (isLinked()) {
            Log.i(TAG, "linkWithUniqueId(), but should logout current user.");
            // Relinks the same way: unlink, then rerun with the same arguments; a failed unlink
            // ends the attempt with a converted error.
            unlink(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "linkWithUniqueId(), logout current user done!");
                    linkWithUniqueIdInternal(uniqueId, clientId, clientSecret, orgId, domain, httpsDomain, wssDomain, api);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.i(TAG, "linkWithUniqueId(), logout current user failed with errorCode={}, errMsg={}!", errorCode, errorMessage);
                    errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    api.onError(errorCode, errorMessage);
                }
            });
        } else {
            InteractorFactory.getInstance().makeLoginInteractor()
                    .loginWithOrgId(clientId, clientSecret, orgId, uniqueId, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "linkWithUniqueId: success");

                    ChatClientDelegateImpl chatClient = ChatClientDelegateImpl.getInstance();
                    // Same domain rule as the success handler of the access-token login.
                    if (!StringUtils.isEmpty(domain)) {
                        chatClient.setBaseDomain(domain);
                    } else {
                        chatClient.setDomain(httpsDomain, wssDomain);
                    }

                    api.onCompleted(chatClient);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "linkWithUniqueId: onError() called with: errorCode = {}, errorMsg = {}",
                            errorCode, message);
                    errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    api.onError(errorCode, message);
                }
            });
        }
    }

    // A base domain takes precedence over the separate https/wss domains.
    private static void configureBizServer(String domain, String httpsDomain, String wssDomain) {
        BizServerFactory bizServerFactory;
        if (!StringUtils.isEmpty(domain)) {
            bizServerFactory = new SDKBizServerFactory(domain);
        } else {
            bizServerFactory = new SDKBizServerFactory(httpsDomain, wssDomain);
        }
        // The app data folder is created under the stored application context before the new
        // server factory is installed.
        Context context = ApplicationDelegate.getContext();
        ApplicationDelegate.getInstance().createAppDataFolder(context);
        ApplicationDelegate.getInstance().setBizServerFactory(bizServerFactory);

        // In a remote service process only the factory and data folder are set up; the two
        // initialisation calls below run only in other processes.
        if (AndroidUtils.isRemoteService(context)) {
            return;
        }

        // initialize runs before initInternalSDK, and both run on every link attempt, including
        // the retry after an unlink.
        ApplicationDelegate.getInstance().initialize();
        ApplicationDelegate.getInstance().initInternalSDK();
    }
}
