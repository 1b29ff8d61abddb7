/*
 * Connects the meeting client to the binder SDK, logs in, and hands out one session provider at a
 * time. The connect methods store the context and credentials and then call initBinderSdk, which
 * builds and initializes an SDK when none was supplied, registers connection and user state
 * listeners, and logs in by token or by client credentials. loginState, connectionState and
 * userState are shared between those listeners and the public methods: connect requires loginState
 * None, joinSession requires userState ONLINE, and cleanup resets all three. The session provider
 * is dropped when its join fails, when the session ends, or on cleanup.
 */
package com.belrazo.meetsdk.internal;

import android.content.Context;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.ILogger;
import com.belrazo.isdk.util.Log;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MeetClient;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.SessionProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;

import java.io.File;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class MxClientImpl extends MeetClient {
    /**
     * Uses MeetClient's simple name, so these logs appear under "MeetClient" rather than this
     * class's name.
     */
    private static final String TAG = MeetClient.class.getSimpleName();

    /**
     * Connect calls are accepted only in None; Logining is set when LOGIN is sent or after an
     * ONLINE user goes OFFLINE, and Logined after a successful LOGIN response, an ONLINE state, or
     * a supplied SDK.
     */
    private enum LoginState {
        None,           //Not logged in yet
        Initialing,
        Logining,       //Login request sent
        Logined         //After login successfully
    }

    private MxSessionProvider sessionProvider;
    private MxBinderSdk binderSdk;
    private BinderSdkConfig binderSdkConfig;
    private OnClientEventListener clientEventListener;
    /**
     * Mirrors the SDK's last reported connection state; joinSession reads it only to choose
     * between errors 4 and 3.
     */
    private MxBinderSdk.ConnectionState connectionState = MxBinderSdk.ConnectionState.DISCONNECTED;
    /**
     * Mirrors the SDK's last non-null user state; isOnline is true only when this is ONLINE.
     */
    private MxBinderSdk.UserState userState = MxBinderSdk.UserState.NONE;
    private LoginState loginState = LoginState.None;
    private Context context = null;

    //it will be used if AccessToken is empty later
    private String clientId;
    /**
     * Used only by client-credential login, which runs when accessToken is empty.
     */
    private String clientSecret;
    /**
     * Optional: sent as org_id only when non-empty.
     */
    private String orgId;
    private String uniqueId;

    /** The access token */
    private String accessToken;
    /** The domain URL of the binder service */
    private String domainUrl;

    /**
     * Must run before initBinderSdk, which reads this context for the SDK config and the cache
     * folder.
     */
    public void initWithContext(Context context) {
        this.context = context;
    }

    @Override
    public void setOnClientEventListener(OnClientEventListener listener) {
        clientEventListener = listener;
    }

    @Override
    public void connectWithAccessToken(Context context, String accessToken, String domainUrl, ApiCallback<Boolean> callback) {
        Log.w(TAG, "connectWithAccessToken CurrentSDK Version=" + getVersion());
        // Error 84 rejects a second connect while a login is pending or done; cleanup or a failed
        // LOGIN response returns the state to None.
        if(loginState != LoginState.None) {
            if(callback != null) {
                callback.onFailed(SessionErrorImp.getError(84));
            } else {
                Log.e(TAG, "connectWithAccessToken, error=" + SessionErrorImp.getError(84));
            }
            return;
        }

        initWithContext(context);
        // Clearing the SDK makes initBinderSdk create and initialize a new one, which is the only
        // path that sends LOGIN.
        binderSdk = null;
        this.accessToken = accessToken;
        this.domainUrl = domainUrl;

        initBinderSdk(callback);
    }

    @Override
    public void connectWithUniqueId(Context context, String clientId, String clientSecret, String orgId, String uniqueId, String domainUrl, ApiCallback<Boolean> callback) {
        Log.w(TAG, "connectWithUniqueId CurrentSDK Version=" + getVersion());

        if(loginState != LoginState.None) {
            if(callback != null) {
                callback.onFailed(SessionErrorImp.getError(84));
            } else {
                Log.e(TAG, "connectWithUniqueId, error=" + SessionErrorImp.getError(84));
            }
            return;
        }
        initWithContext(context);
        binderSdk = null;
        this.clientId = clientId;
        // A null token makes login() choose client-credential login even if an earlier connect
        // stored a token.
        this.accessToken = null;
        this.clientSecret = clientSecret;
        this.orgId = orgId;
        this.domainUrl = domainUrl;
        this.uniqueId = uniqueId;
        initBinderSdk(callback);
    }

    /**
     * Has no loginState guard; with a non-null SDK, initBinderSdk skips init and LOGIN and marks
     * the client Logined directly.
     */
    public void connectWithBinderSdk(Context context, MxBinderSdk binderSdk, ApiCallback<Boolean> callback) {
        Log.w(TAG, "connectWithBinderSdk binderSdk=" + binderSdk + " callback=" + callback);
        initWithContext(context);
        this.binderSdk = binderSdk;
        initBinderSdk(callback);
    }

    @Override
    public void disconnect(final ApiCallback<Boolean> callback) {
        Log.w(TAG, "disconnect callback=" + callback);
        // Without an SDK nothing happens and the callback is never called.
        if (binderSdk != null) {
            logout(new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    if(callback != null) {
                        // logout completes with null, so true is reported here in its place.
                        callback.onCompleted(true);
                    }

                    Log.w(TAG, "disconnect logout successfully!");
                }

                @Override
                public void onFailed(SessionError error) {
                    if(callback != null) {
                        callback.onFailed(error);
                    } else {
                        Log.e(TAG, "disconnect onFailed error=" + error);
                    }
                }
            });

            // Runs right after the LOGOUT request is handed to the SDK, without waiting for its
            // response.
            cleanup();
        }
    }

    /**
     * Returns every state to its initial value so the connect guard accepts a new connect, ends
     * any session provider, then releases the SDK.
     */
    public void cleanup() {
        Log.w(TAG, "cleanup");
        loginState = LoginState.None;
        connectionState = MxBinderSdk.ConnectionState.DISCONNECTED;
        userState = MxBinderSdk.UserState.NONE;

        resetSessionProvider();

        if(binderSdk != null) {
            binderSdk.cleanup();
            binderSdk = null;
        }
    }

    @Override
    public SessionProvider getSessionProvider() {

        if(sessionProvider == null) {
            Log.w(TAG, "getSession mSessionProvider isn't initialized, please call joinSession firstly!");
        }

        // Null before joinSession, after a failed join, after the session ends, and after cleanup.
        return sessionProvider;
    }

    @Override
    public boolean isConnected() {
        return isOnline();
    }

    @Override
    public void joinSession(final SessionProvider.SessionConfig config,
                            final SessionProvider.OnSessionEventListener eventsListener,
                            final SessionProvider.OnRosterEventsListener rostersEventListener,
                            final ApiCallback<Void> callback) throws Exception {
        Log.w(TAG, "joinSession config= " +config);

        // rostersEventListener is not checked and may be null.
        if(callback == null || eventsListener == null) {
            throw new Exception("Invalid parameter: callback isn't set!");
        }

        // The provider is assigned before the join completes, so a second call throws even while
        // the first join is still pending.
        if(sessionProvider != null) {
            throw new Exception("You already join the session, call getSessionProvider to continue.");
        }

        if(!isOnline()) {
            // Not online but connected means the socket is up without a logged-in user (error 3);
            // otherwise the connection itself is down (error 4).
            if(connectionState != MxBinderSdk.ConnectionState.CONNECTED) {
                callback.onFailed(SessionErrorImp.getError(4, "Client doesn't connect to Server!"));
            } else {
                callback.onFailed(SessionErrorImp.getError(3, "Client doesn't login to Server"));
            }
            return;
        }

        //Create SessionProvider, and joinSession
        sessionProvider = new MxSessionProviderImpl(context, binderSdk);
        sessionProvider.joinSession(config, new ApiCallback<String>() {
            @Override
            public void onCompleted(String result) {
                // The String result of the join is not passed on; success is reported with null.
                callback.onCompleted(null);
            }

            @Override
            public void onFailed(SessionError error) {
                // Clearing the provider on failure lets joinSession be called again.
                resetSessionProvider();
                callback.onFailed(error);
            }
        }, eventsListener, rostersEventListener);

        //Register OnLifeCycleEventListener
        sessionProvider.setOnLifeCycleEventListener(new MxSessionProvider.OnLifeCycleEventListener() {
            @Override
            public void onSessionEnded() {
                // Clears the provider when the session ends so a later joinSession is allowed.
                resetSessionProvider();
            }

        });
    }

    /**
     * Same checks, error codes and reset rules as the SessionConfig overload; only the config type
     * passed to the provider differs.
     */
    public void joinSession(final MxSessionProvider.MxSessionConfig config,
                            final SessionProvider.OnSessionEventListener eventsListener,
                            final SessionProvider.OnRosterEventsListener rostersEventListener,
                            final ApiCallback<Void> callback) throws Exception {
        Log.w(TAG, "joinSession config= " +config);
        if (callback == null || eventsListener == null) {
            throw new Exception("Invalid parameter: callback isn't set!");
        }

        if (sessionProvider != null) {
            throw new Exception("You already join the session, call getSessionProvider to continue.");
        }

        if (!isOnline()) {
            if (connectionState != MxBinderSdk.ConnectionState.CONNECTED) {
                callback.onFailed(SessionErrorImp.getError(4, "Client doesn't connect to Server!"));
            } else {
                callback.onFailed(SessionErrorImp.getError(3, "Client doesn't login to Server"));
            }
            return;
        }

        //Create SessionProvider, and joinSession
        sessionProvider = new MxSessionProviderImpl(context, binderSdk);
        sessionProvider.joinSession(config, new ApiCallback<String>() {
            @Override
            public void onCompleted(String result) {
                callback.onCompleted(null);
            }

            @Override
            public void onFailed(SessionError error) {
                resetSessionProvider();
                callback.onFailed(error);
            }
        }, eventsListener, rostersEventListener);

        //Register OnLifeCycleEventListener
        sessionProvider.setOnLifeCycleEventListener(new MxSessionProvider.OnLifeCycleEventListener() {
            @Override
            public void onSessionEnded() {
                resetSessionProvider();
            }

        });
    }

    /**
     * Depends only on the user state reported by the SDK, not on loginState.
     */
    public boolean isOnline() {
        if(userState == MxBinderSdk.UserState.ONLINE) {
            return true;
        }

        return false;
    }

    @Override
    public String getVersion() {
        // Always formats to "3.0.1".
        return String.format("%d.%d.%d", 3, 0, 1);
    }

    //=================================================================================//
    //ALL Private API

    private void initBinderSdk(final ApiCallback<Boolean> callback) {
        Log.w(TAG, "initBinderSdk callback=" + callback);
        // True only when the SDK is created here; only then are init and LOGIN run.
        boolean needInitlizeSdk = false;
        if(binderSdk == null) {
            binderSdk = SdkFactory.getBinderSdk();
            binderSdkConfig = new BinderSdkConfig();
            binderSdkConfig.appName = context.getApplicationInfo().processName;
            binderSdkConfig.appPackageName = context.getPackageName();
            binderSdkConfig.domainUrl = "https://" + domainUrl;
            binderSdkConfig.domainWss = "wss://" + domainUrl;
            binderSdkConfig.cachePath = getCachePath();
            binderSdkConfig.appContext = context;

            needInitlizeSdk = true;
        }

        // Listeners are registered on every call, both for new and supplied SDKs.
        binderSdk.addConnectionStateListener(new MxBinderSdk.OnConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(MxBinderSdk.ConnectionState state) {
                connectionState = state;
                Log.w(TAG, "onConnectionStateChanged state=" + state);
            }
        });

        binderSdk.addUserStateListener(new MxBinderSdk.OnUserStateListener() {
            @Override
            public void onUserStateChanged(MxBinderSdk.UserState state) {
                Log.w(TAG, "onUserStateChanged state=" + state);
                // A null state is ignored, leaving userState and loginState unchanged.
                if( state == null) {
                    return;
                }

                userState = state;
                if(userState == MxBinderSdk.UserState.ONLINE) {
                    if (loginState == LoginState.Logining) {
                        loginState = LoginState.Logined;
                    }
                    // onConnected fires on every ONLINE report, including after an OFFLINE period.
                    if(clientEventListener != null) {
                        clientEventListener.onConnected(MxClientImpl.this);
                    }
                } else {
                    // Only a client that was Logined reports a disconnect; other non-online states
                    // just update userState.
                    if (loginState == LoginState.Logined) {
                        if (state == MxBinderSdk.UserState.OFFLINE) {
                            if (null != clientEventListener) {
                                clientEventListener.onDisconnected(MxClientImpl.this, SessionErrorImp.getError(2, "User Offline"));
                            }
                            // OFFLINE drops back to Logining, so a later ONLINE report restores
                            // Logined without a new connect call.
                            loginState = LoginState.Logining;
                        } else {
                            if (null != clientEventListener) {
                                clientEventListener.onDisconnected(MxClientImpl.this, SessionErrorImp.getError(3, "User Logout"));
                            }
                            // Any other non-online state, such as a logout, returns to None so
                            // connect can be called again.
                            loginState = LoginState.None;
                        }
                    }
                }
            }
        });

        if(needInitlizeSdk) {
            // The SDK is initialized before its logger is set and before LOGIN is sent.
            binderSdk.init(binderSdkConfig);

            // Redirect the SDK's logs to Log
            binderSdk.setLogger(new ILogger() {
                @Override
                public void d(String tag, String message) {
                    Log.d(tag, message);
                }

                @Override
                public void w(String tag, String message) {
                    Log.w(tag, message);
                }

                @Override
                public void e(String tag, String message) {
                    Log.e(tag, message);
                }
            });

            login(callback);
        } else {
            // A supplied SDK is treated as already logged in, so no LOGIN is sent and the connect
            // guard then rejects further connects until cleanup.
            loginState = LoginState.Logined;
        }
    }

    private void login(ApiCallback<Boolean> callback) {

        // A non-empty accessToken selects token login; otherwise the stored client credentials are
        // used.
        if(!TextUtils.isEmpty(accessToken)) {
            loginWithToken(callback);
        } else {
            loginWithClientCredentials(callback);
        }
    }
    private void loginWithClientCredentials(final ApiCallback<Boolean> callback) {
        // Throws rather than calling back when the SDK is missing.
        if (binderSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        // Set before sending so that an ONLINE user state arriving first can promote the client to
        // Logined.
        loginState = LoginState.Logining;

        final String requestId = UUID.randomUUID().toString();
        final JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(requestId);
        // "client" marks a credential login; the token path sends "token" with the access token
        // instead.
        req.addDataItem("type", "client");
        req.addDataItem("client_id", clientId);
        req.addDataItem("secret", clientSecret);
        req.addDataItem("unique_id", uniqueId);

        // An empty or null orgId leaves org_id out of the request.
        if(!StringUtils.isEmpty(orgId)) {
            req.addDataItem("org_id", orgId);
        }

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.w("loginWithOrgId()", "response={}" + response);

                JsonResponse.ResponseCodeType code = response.getCodeType();
                // The callback may be null. Failure returns to None so connect can be retried.
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    loginState = LoginState.Logined;
                    if (callback != null) {
                        callback.onCompleted(true);
                    }
                } else {
                    loginState = LoginState.None;
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(response));
                    }
                }
            }
        });
    }

    private void loginWithToken(final ApiCallback<Boolean> callback) {
        // Throws rather than calling back when the SDK is missing.
        if (binderSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        // Set before sending, as in credential login, so an ONLINE state can promote it to
        // Logined.
        loginState = LoginState.Logining;

        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("type", "token");
        req.addDataItem("token", accessToken);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.w("loginWithOrgId()", "response={}" + response);

                JsonResponse.ResponseCodeType code = response.getCodeType();
                // Success marks Logined; any other code returns to None and reports the error
                // built from the response.
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    loginState = LoginState.Logined;
                    if (callback != null) {
                        callback.onCompleted(true);
                    }
                } else {
                    loginState = LoginState.None;
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(response));
                    }
                }
            }
        });
    }

    private String getCachePath() {
        File root;

        // Falls back to the internal files directory when the external files directory is
        // unavailable (null).
        if(context.getExternalFilesDir(null) == null) {
            root = new File(context.getFilesDir(), "binder.data");
        } else {
            root = new File(context.getExternalFilesDir(null), "binder.data");
        }

        // Creates the "binder.data" folder and any missing parents before handing the path to the
        // SDK config.
        if (!root.exists()) {
            root.mkdirs();
        }

        Log.w(TAG, "getOrCreateCacheFolder cachePath=" + root.getAbsolutePath());
        return root.getAbsolutePath();
    }

    /**
     * Reads binderSdk without a null check, so callers must ensure the SDK exists, as disconnect
     * does.
     */
    private void logout(final ApiCallback<Boolean> callback) {
        Log.w(TAG, "logout start");

        final String requestId = UUID.randomUUID().toString();
        final JsonRequest req = new JsonRequest("LOGOUT");
        req.setRequestId(requestId);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.w(TAG, "logout->onReponse response=" + response);
                JsonResponse.ResponseCodeType code = response.getCodeType();
                // Success completes with null; on failure the error goes to the callback, or is
                // only logged when there is no callback.
                if(code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if(callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if(callback != null) {
                        callback.onFailed(SessionErrorImp.getError(response));
                    } else {
                        Log.e(TAG, "logout error=" + response);
                    }
                }
            }
        });
    }

    /**
     * Runs the provider's own cleanup before dropping it; does nothing when no provider exists.
     */
    private void resetSessionProvider() {
        Log.w(TAG, "resetSessionProvider");
        if(sessionProvider != null) {
            sessionProvider.cleanup();
            sessionProvider = null;
        }
    }
}
