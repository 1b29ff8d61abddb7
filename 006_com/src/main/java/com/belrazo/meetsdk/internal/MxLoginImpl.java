/*
 * Logs a client into an MxBinderSdk connection, either with an access token or with client id,
 * secret, optional org id and unique id, and tracks the result in a small login state machine.
 * Each connect call stores its inputs, attaches connection-state, user-state and logger listeners
 * to the SDK, then sends a LOGIN request whose response completes the caller's callback.
 * User-state changes that the SDK reports later drive onConnected and onDisconnected on the client
 * listener. disconnect sends LOGOUT, then cleanup resets all state and releases the SDK.
 */
package com.belrazo.meetsdk.internal;

import android.content.Context;
import android.util.Log;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.ILogger;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class MxLoginImpl {
    private static final String TAG = MxLoginImpl.class.getSimpleName();

    /**
     * None is the only state the token and unique-id connect calls accept. Logining is set when a
     * LOGIN request is sent, and Logined after a successful response or an ONLINE user state.
     */
    private enum LoginStatus {
        None,
        Initialing,
        Logining,
        Logined,
    }

    public interface OnClientEventListener {
        void onConnected(MxLoginImpl client);
        void onDisconnected(MxLoginImpl client, SessionError error);
    }
    private OnClientEventListener mClientListener;
    public void setOnClientEventListener(OnClientEventListener listener) {
        mClientListener = listener;
    }

    private String mClientId;
    private String mClientSecret;
    private String mOrgId;
    private String mUniqueId;
    /**
     * When non-empty, doLogin picks token login over unique-id login; cleanup does not clear this
     * field or the credential fields above.
     */
    private String mAccessToken;
    private MxBinderSdk mBinderSdk;
    private MxBinderSdk.ConnectionState mConnState = MxBinderSdk.ConnectionState.DISCONNECTED;
    private MxBinderSdk.UserState mUserState = MxBinderSdk.UserState.NONE;

    private LoginStatus mLoginState = LoginStatus.None;

    private static final int VER_MAJOR = 3;
    private static final int VER_MINOR = 0;
    private static final int VER_SP = 1;

    /**
     * Rejects with error 84 unless the login state is None; the callback receives the error, or it
     * is only logged when no callback was given.
     */
    public void connectWithAccessToken(Context appContext, String accessToken, String domainUrl, MxBinderSdk binderSdk, final ApiCallback<Boolean> callback) {
        if(mLoginState!=LoginStatus.None) {
           if(null != callback) {
                callback.onFailed(SessionErrorImp.getError(84));
            } else {
               Log.e(TAG, "connectWithAccessToken, error="+SessionErrorImp.getError(84));
            }
            return;
        }
        mBinderSdk = binderSdk;
        mAccessToken = accessToken;
        initBinderSdk(callback);
    }

    /**
     * Uses the same None-state guard as the token path; the org id is optional and is left out of
     * the request when empty.
     */
    public void connectWithUniqueId(Context appContext, String clientId, String clientSecret, String orgId, String uniqueId, String domainUrl, MxBinderSdk binderSdk, final ApiCallback<Boolean> callback) {
        if(mLoginState!=LoginStatus.None) {
            if(null != callback) {
                callback.onFailed(SessionErrorImp.getError(84));
            } else {
                Log.e(TAG, "connectWithUniqueId, error="+SessionErrorImp.getError(84));
            }
            return;
        }
        mBinderSdk = binderSdk;
        mClientId = clientId;
        mClientSecret = clientSecret;
        mOrgId  = orgId;
        mUniqueId = uniqueId;
        initBinderSdk(callback);
    }

    /**
     * Has no login-state guard and sets no credentials, so doLogin uses whatever token or
     * unique-id fields remain from an earlier connect call.
     */
    public void connectWithBinderSdk(Context appContext, MxBinderSdk binderSdk, final ApiCallback<Boolean> callback) {
        Log.w(TAG, "connectWithBinderSdk binderSdk="+binderSdk+" callback="+callback);
        mBinderSdk = binderSdk;
        initBinderSdk(callback);
    }

    /**
     * With no SDK attached, nothing is sent and the callback is never called.
     */
    public void disconnect(final ApiCallback<Boolean> callback) {
        Log.w(TAG, "disconnect callback="+callback);
        if(null != mBinderSdk) {
            logout(new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean response) {
                    // logout completes with null on success, and this wrapper always passes true
                    // to the caller instead.
                    if(callback != null) {
                        callback.onCompleted(true);
                    }
                    Log.w(TAG, "disconnect logout successfully!");
                }

                @Override
                public void onFailed(SessionError error) {
                    if(callback != null) {
                        callback.onFailed(error);
                    } else {
                        Log.e(TAG, "disconnect onFailed error="+error);
                    }
                }
            });

            // Runs right after the LOGOUT request is handed to the SDK, without waiting for its
            // response, and also calls the SDK's own cleanup.
            cleanup();
        }
    }

    /**
     * Restores the initial login, connection and user states so that a new connect call passes the
     * None guard, and drops the SDK reference after calling its cleanup.
     */
    public void cleanup() {
        Log.w(TAG, "cleanup");
        mLoginState = LoginStatus.None;
        mConnState = MxBinderSdk.ConnectionState.DISCONNECTED;
        mUserState = MxBinderSdk.UserState.NONE;
        if(null != mBinderSdk) {
            mBinderSdk.cleanup();
            mBinderSdk = null;
        }
    }

    /**
     * Reflects only the last user state pushed by the SDK listener, not mLoginState.
     */
    public boolean isOnline() {
        if(MxBinderSdk.UserState.ONLINE == mUserState)
            return true;
        return false;
    }

    public MxBinderSdk.ConnectionState getConnState() {
        return mConnState;
    }

    private void initBinderSdk(final ApiCallback<Boolean> callback) {
        Log.w(TAG, "initBinderSdk callback="+callback);
        // The listeners are attached on every call, before doLogin, so they are in place before
        // the LOGIN request goes out.
        mBinderSdk.addConnectionStateListener(new MxBinderSdk.OnConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(MxBinderSdk.ConnectionState state) {
                mConnState = state;
                Log.w(TAG, "onConnectionStateChanged state="+state);
            }
        });

        mBinderSdk.addUserStateListener(new MxBinderSdk.OnUserStateListener() {
            @Override
            public void onUserStateChanged(MxBinderSdk.UserState state) {
                Log.w(TAG, "onUserStateChanged state="+state);
                mUserState = state;
                // ONLINE promotes Logining to Logined and fires onConnected each time it is
                // reported, even when the state is already Logined.
                if(MxBinderSdk.UserState.ONLINE == mUserState){
                    if(mLoginState == LoginStatus.Logining) {
                        mLoginState = LoginStatus.Logined;
                    }
                    if(null != mClientListener) {
                        mClientListener.onConnected(MxLoginImpl.this);
                    }
                } else if(mLoginState == LoginStatus.Logined) {
                    // Reached only when already Logined. OFFLINE reports error 2 and drops back to
                    // Logining, so the next ONLINE restores Logined. Any other non-online state
                    // reports error 3 and returns to None, which lets a fresh connect call
                    // through. When not Logined, non-online states only update mUserState.
                    if ( state == MxBinderSdk.UserState.OFFLINE ) {
                        if( null != mClientListener ) {
                            mClientListener.onDisconnected(MxLoginImpl.this, SessionErrorImp.getError(2, "User Offline"));
                        }
                        mLoginState = LoginStatus.Logining;
                    } else {
                        if(null != mClientListener) {
                            mClientListener.onDisconnected(MxLoginImpl.this, SessionErrorImp.getError(3, "User Logout"));
                        }
                        mLoginState = LoginStatus.None;
                    }
                }
            }
        });

        // SDK log output is forwarded to MxLogger, so it follows any installed LoggerListener.
        mBinderSdk.setLogger(new ILogger() {
            @Override
            public void d(String tag, String msg) {
                MxLogger.d(tag, msg);
            }

            @Override
            public void w(String tag, String msg) {
                MxLogger.w(tag, msg);
            }

            @Override
            public void e(String tag, String msg) {
                MxLogger.e(tag, msg);
            }
        });

        doLogin(callback);
    }


    private void doLogin(final ApiCallback<Boolean> callback) {
        // For example, a non-empty token stored by connectWithAccessToken sends a LOGIN of type
        // token; with no token stored, the client credentials are sent instead.
        if(!TextUtils.isEmpty(mAccessToken)) {
            loginWithToken(callback);
        } else {
            loginWithUniqueId(callback);
        }
    }

    private void loginWithUniqueId(final ApiCallback<Boolean> callback) {
        if(null == mBinderSdk) {
            throw new IllegalStateException("The SDK must not be null");
        }

        // Set before sending, so an ONLINE user-state event can promote it to Logined even if it
        // arrives ahead of the LOGIN response.
        mLoginState = LoginStatus.Logining;

        JsonRequest req = new JsonRequest("LOGIN");
        // Each request gets a fresh random UUID as its id.
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("type", "client");
        req.addDataItem("client_id",mClientId);
        req.addDataItem("secret", mClientSecret);
        req.addDataItem("unique_id", mUniqueId);
        if(!StringUtils.isEmpty(mOrgId)) {
            req.addDataItem("org_id", mOrgId);
        }
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String sessionKey) {
                Log.w("loginWithOrgId()", "response={}"+response);
                // Success marks Logined and completes with true. Any other code resets the state
                // to None, so connect can be retried, and passes an error built from the response.
                if(response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    mLoginState = LoginStatus.Logined;
                    if(null != callback) {
                        callback.onCompleted(true);
                    }
                } else {
                    mLoginState = LoginStatus.None;
                    if(null != callback) {
                        callback.onFailed(SessionErrorImp.getError(response));
                    }
                }
            }
        });
    }

    private void loginWithToken(final ApiCallback<Boolean> callback) {
        if(null == mBinderSdk) {
            throw new IllegalStateException("The SDK must not be null");
        }

        mLoginState = LoginStatus.Logining;

        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("type", "token");
        req.addDataItem("token",mAccessToken);

        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String sessionKey) {
                Log.w("loginWithOrgId()", "response={}"+response);
                // Handles the outcome the same way as the unique-id login.
                if(response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    mLoginState = LoginStatus.Logined;
                    if(null != callback) {
                        callback.onCompleted(true);
                    }
                } else {
                    mLoginState = LoginStatus.None;
                    if(null != callback) {
                        callback.onFailed(SessionErrorImp.getError(response));
                    }
                }
            }
        });
    }

    /**
     * Assumes mBinderSdk is set; disconnect calls this only after checking that.
     */
    private void logout(final ApiCallback<Boolean> callback) {

        Log.w(TAG, "logout start");
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("LOGOUT");
        req.setRequestId(requestId);

        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String sessionKey) {
                Log.w(TAG, "logout->onReponse response="+response);
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if(JsonResponse.ResponseCodeType.SUCCESS == code) {
                    if(null != callback) {
                        // Success completes with null rather than a Boolean; without a callback, a
                        // failure is only logged.
                        callback.onCompleted(null);
                    }

                } else {
                    if(null != callback) {
                        callback.onFailed(SessionErrorImp.getError(response));
                    } else {
                        Log.e(TAG, "logout error="+response);
                    }
                }
            }
        });
    }
}
