/*
 * Signs a user in to the server through an MxBinderSdk by sending JSON LOGIN and LOGOUT requests.
 * It tracks the result in a LoginStatus, along with the last user state reported by the SDK. Each
 * connect method stores its credentials, registers a user state listener once, and then sends
 * LOGOUT followed by LOGIN whether or not the logout succeeded. The listener turns SDK state
 * changes into onConnected and onDisconnected events for the OnClientEventListener and moves
 * LoginStatus among None, Logining and Logined. After cleanup the SDK reference is null, so logout
 * and the connect methods send nothing.
 */
package com.belrazo.meetsdk.internal;

import android.content.Context;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.UUID;

public class MxLoginImpl {
    private static final String TAG = "MxLoginImpl";

    public interface OnClientEventListener {
        void onConnected(MxLoginImpl mxClient);

        void onDisconnected(MxLoginImpl mxClient, SessionError error);
    }

    private MxBinderSdk binderSdk = null;

    /**
     * Holds the last state delivered by the SDK listener; isOnline reads it and cleanup resets it
     * to NONE.
     */
    private MxBinderSdk.UserState userState = MxBinderSdk.UserState.NONE;

    private String accessToken;
    private String uniqueId;
    private String clientId;
    private String secret;
    private String orgId;

    public enum LoginStatus {
        None,
        Initialing,
        Logining,
        Logined
    }

    private OnClientEventListener clientEventListener;
    /**
     * Becomes Logining when a login request is sent. Becomes Logined after a successful response,
     * or after an ONLINE event while Logining. Returns to None on a failed login, a non-OFFLINE
     * drop from Logined, or cleanup.
     */
    private LoginStatus loginStatus = LoginStatus.None;
    /**
     * Limits registerUserStateListener to one listener per instance; cleanup does not reset this
     * flag.
     */
    private boolean userStateListenerAdded = false;

    public MxLoginImpl(MxBinderSdk binderSdk) {
        this.binderSdk = binderSdk;
    }

    /**
     * The callback is only logged here. Connect outcomes reach callers through the login
     * responses, and state changes reach them through clientEventListener.
     */
    private void registerUserStateListener(ApiCallback<Void> callback) {
        Log.w(TAG, "setBinderSdkListener callback=" + callback);
        if (binderSdk == null || userStateListenerAdded) {
            return;
        }
        userStateListenerAdded = true;
        binderSdk.addUserStateListener(new MxBinderSdk.OnUserStateListener() {

            @Override
            public void onUserStateChanged(MxBinderSdk.UserState state, int reason) {
                Log.w(TAG, "onUserStateChanged state=" + state);
                if (binderSdk != null) {
                    Log.i(TAG, "onUserStateChanged state=" + state + " userId=" + binderSdk.getUserId());
                }

                if (state != null) {
                    userState = state;
                    // Every ONLINE event fires onConnected, even when LoginStatus is None or
                    // already Logined, so a listener may see it more than once.
                    if (userState == MxBinderSdk.UserState.ONLINE) {
                        if (loginStatus == LoginStatus.Logining) {
                            loginStatus = LoginStatus.Logined;
                        }
                        if (clientEventListener != null) {
                            clientEventListener.onConnected(MxLoginImpl.this);
                        }
                    } else {
                        // Non-ONLINE states that arrive while not Logined are only recorded in
                        // userState and raise no event.
                        if (loginStatus == LoginStatus.Logined) {
                            if (state == MxBinderSdk.UserState.OFFLINE) {
                                // Notify the user that the client is offline
                                if (clientEventListener != null) {
                                    clientEventListener.onDisconnected(MxLoginImpl.this, SessionErrorImp.getError(272, "User Offline"));
                                }

                                // After OFFLINE the status drops to Logining, so further
                                // non-ONLINE states are not reported again until ONLINE returns.
                                // Any other state maps to error 273 and None.
                                loginStatus = LoginStatus.Logining;
                            } else {
                                // just logout
                                if (clientEventListener != null) {
                                    clientEventListener.onDisconnected(MxLoginImpl.this, SessionErrorImp.getError(273, "User Logout"));
                                }

                                loginStatus = LoginStatus.None;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * A non-empty accessToken selects the token login; otherwise the stored client_id, secret,
     * unique_id and org_id are used. connectWithDomainOnly changes none of these, so it repeats
     * whichever login an earlier connect set up.
     */
    private void login(ApiCallback<Void> callback) {
        if (!TextUtils.isEmpty(accessToken)) {
            loginWithAccessToken(callback);
        } else {
            loginWithUniqueId(callback);
        }
    }

    private void loginWithUniqueId(ApiCallback<Void> callback) {
        Log.i(TAG, "loginWithUniqueId");
        if (binderSdk != null) {
            // Set before sending, so an ONLINE event that arrives while the request is still
            // outstanding moves the status to Logined.
            loginStatus = LoginStatus.Logining;

            final JsonRequest request = new JsonRequest("LOGIN");
            final String requestId = UUID.randomUUID().toString();
            request.setRequestId(requestId);
            request.addDataItem("type", "client");
            request.addDataItem("client_id", this.clientId);
            request.addDataItem("secret", this.secret);
            request.addDataItem("unique_id", this.uniqueId);

            // org_id is sent only when non-empty; a null or empty orgId leaves the key out.
            if (!StringUtils.isEmpty(orgId)) {
                request.addDataItem("org_id", orgId);
            }

            binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestContent) {
                    Log.w("loginWithOrgId()", "response={}" + response);
                    // The callback is called without a null check, so callers must pass one. Any
                    // non-SUCCESS response maps to error 257 carrying the response text.
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        loginStatus = LoginStatus.Logined;
                        callback.onCompleted(null);
                    } else {
                        // For login failed.
                        loginStatus = LoginStatus.None;
                        callback.onFailed(SessionErrorImp.getError(257, response.toString()));
                    }
                }

            });
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    private void loginWithAccessToken(ApiCallback<Void> callback) {
        if (binderSdk != null) {
            loginStatus = LoginStatus.Logining;

            final JsonRequest request = new JsonRequest("LOGIN");
            final String requestId = UUID.randomUUID().toString();
            request.setRequestId(requestId);
            // Token login sends only the type and the token; client credentials kept from an
            // earlier connectWithUniqueId are not included.
            request.addDataItem("type", "token");
            request.addDataItem("token", this.accessToken);
            binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestContent) {
                    Log.w("loginWithOrgId()", "response={}" + response);
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        loginStatus = LoginStatus.Logined;
                        callback.onCompleted(null);
                    } else {
                        // For login failed.
                        loginStatus = LoginStatus.None;
                        callback.onFailed(SessionErrorImp.getError(257, response.toString()));
                    }
                }

            });
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    public LoginStatus getLoginStatus() {
        return loginStatus;
    }

    public void setOnClientEventListener(OnClientEventListener listener) {
        this.clientEventListener = listener;
    }

    public void connectWithAccessToken(String accessToken, final ApiCallback<Void> callback) {
        Log.i(TAG, "connectWithAccessToken ");

        // If the token given here is null or empty, login falls to the client path and sends
        // unique_id as null, together with any clientId and secret left from an earlier
        // connectWithUniqueId.
        this.uniqueId = null;
        this.accessToken = accessToken;

        registerUserStateListener(callback);

        // LOGIN is sent in both branches, so a failed logout never blocks the new login. If
        // binderSdk is null, logout returns without calling back and no login is sent.
        logout(new ApiCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {
                login(callback);
            }

            @Override
            public void onFailed(SessionError error) {
                login(callback);
            }
        });
    }

    public void connectWithUniqueId(String clientId, String secret, String orgId, String uniqueId,
                                    final ApiCallback<Void> callback) {
        Log.i(TAG, "connectWithUniqueId ");

        // Nulling accessToken forces login onto the client credential path.
        this.accessToken = null;
        this.clientId = clientId;
        this.secret = secret;
        this.orgId = orgId;
        this.uniqueId = uniqueId;

        registerUserStateListener(callback);

        logout(new ApiCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {
                login(callback);
            }

            @Override
            public void onFailed(SessionError error) {
                login(callback);
            }
        });
    }

    public void connectWithDomainOnly(final ApiCallback<Void> callback) {
        Log.i(TAG, "connectWithDomainOnly ");

        registerUserStateListener(callback);

        logout(new ApiCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {
                login(callback);
            }

            @Override
            public void onFailed(SessionError error) {
                login(callback);
            }
        });
    }

    /**
     * Only attaches the state listener: no request is sent and the callback is not invoked here,
     * so the connection is reported through clientEventListener events.
     */
    public void connectWithBinderSdk(final Context context, ApiCallback<Void> callback) {
        Log.i(TAG, "connectWithBinderSdk callback=" + callback);

        registerUserStateListener(callback);
    }

    public void disconnect(final ApiCallback<Boolean> callback) {
        Log.i(TAG, "disconnect callback=" + callback);
        if (binderSdk != null) {
            logout(new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean value) {
                    if (callback != null) {
                        callback.onCompleted(true);
                    }

                    Log.w(TAG, "disconnect logout successfully!");
                }

                @Override
                public void onFailed(SessionError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }

                    Log.e(TAG, "disconnect onFailed error=" + error);
                }
            });


            // Runs right after the LOGOUT request is sent, before its response arrives. Status and
            // user state are reset and the SDK reference is dropped at once, while the logout
            // outcome is reported later through callback.
            cleanup();
        }
    }

    public void cleanup() {
        Log.w(TAG, "cleanup");
        loginStatus = LoginStatus.None;
        userState = MxBinderSdk.UserState.NONE;
        binderSdk = null;
    }

    /**
     * Reflects only the last SDK user state event, not LoginStatus, so a successful LOGIN response
     * alone does not make this true.
     */
    public boolean isOnline() {
        if (userState == MxBinderSdk.UserState.ONLINE) {
            return true;
        }

        return false;
    }

    /**
     * A null callback is allowed; a failure is then only logged. Failures map to error code 1 with
     * the response text.
     */
    public void logout(final ApiCallback<Boolean> callback) {
        if (binderSdk == null) {
            Log.w(TAG, "logout mBinderSdk is null");
            return;
        }

        Log.i(TAG, "logout start currentUserId=" + binderSdk.getUserId());
        final String requestId = UUID.randomUUID().toString();
        final JsonRequest request = new JsonRequest("LOGOUT");
        request.setRequestId(requestId);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestContent) {
                Log.w(TAG, "logout->onReponse response=" + response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(1, response.toString()));
                    } else {
                        Log.e(TAG, "logout error=" + response);
                    }
                }
            }

        });
    }

}
