/*
 * Implements LoginInteractor by turning each sign-in, registration, verification, password-reset,
 * SSO lookup and org lookup call into a JsonRequest with a named command and a fresh UUID request
 * id. Each request goes through the MxBinderSdk obtained from SdkFactory at construction, and the
 * JsonResponse handed to the listener is translated into calls on the caller's
 * Interactor.Callback. Request fields go in as data items, while an optional domain goes in as an
 * option item. Successful LOGIN requests are routed through an optional loginCallback hook that
 * receives the caller's callback, while other requests complete the caller's callback themselves.
 * Several handlers also extract a BizGroupMember, an access token, an SsoOption or a list of org
 * ids from the response data.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the SDK reference and an optional post-login hook, both set only in the constructors;
 * every method builds and sends its own request, so no request state is shared between calls.
 */
public class LoginInteractorImpl implements LoginInteractor {
    private static final String TAG = "LoginInteractorImpl";

    /**
     * SDK used for every request, read once from SdkFactory in each constructor and final
     * afterwards; many methods check it and throw IllegalStateException when it is null.
     */
    private final MxBinderSdk binderSdk;

    /**
     * Optional hook for successful logins: when non-null, each LOGIN success handler passes the
     * caller's callback to its onCompleted instead of completing that callback itself, so whether
     * and when the caller hears of success is up to this hook.
     */
    private Interactor.Callback<Interactor.Callback<Void>> loginCallback = null;

    /**
     * Leaves loginCallback null, so login successes complete the caller's callback directly with
     * null.
     */
    public LoginInteractorImpl() {
        this.binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * The hook may be null, in which case logins behave exactly as with the no-argument
     * constructor.
     */
    public LoginInteractorImpl(@Nullable Interactor.Callback<Interactor.Callback<Void>> loginCallback) {
        this.loginCallback = loginCallback;
        this.binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public boolean isLoggedIn() {
        // Delegates to the SDK's own login state; with a null SDK it throws rather than returning
        // false, so a missing SDK cannot be mistaken for a logged-out user.
        if (binderSdk != null) {
            return binderSdk.isLoggedIn();
        }
        throw new IllegalStateException("SDK cannot be null");
    }

    @Override
    public void getPasswordRule(String domain, final Interactor.Callback<JsonResponseData> callback) {
        final JsonRequest req = new JsonRequest("GET_PASSWORD_RULE");
        // Each call creates a fresh random UUID string as the request id; the same pattern is used
        // by every request in this class.
        req.setRequestId(UUID.randomUUID().toString());

        // The domain travels as a request option rather than a data item and is left out entirely
        // when null or empty.
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        // The result arrives through the listener rather than as a return value; the userData
        // argument is not used by any handler here.
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String userData) {
                Log.d(TAG, "getPasswordRule(), response={}", resp);
                // On a non-success code the server's error code and description are forwarded
                // unchanged, and a null callback simply drops the result.
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // success
                    JsonResponseData result = resp.getDatas();
                    if (result != null) {
                        JsonResponseData rule = result.dataWithKey("rule");
                        if (callback != null) {
                            callback.onCompleted(rule);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void loginWithEmail(final String email, String hashedPassword, final Interactor.Callback<Void> callback) {
        // The SDK check comes first so a missing SDK fails at the call site with
        // IllegalStateException instead of inside a response handler.
        if (binderSdk != null) {
            JsonRequest req = new JsonRequest("LOGIN");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("type", "email");
            req.addDataItem("email", email);
            req.addDataItem("password", hashedPassword);

            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String userData) {
                    Log.d(TAG, "loginWithEmail(), response={}", resp);
                    // On success the outcome goes to exactly one place: loginCallback, which
                    // receives the caller's callback to finish later, or, without a hook, the
                    // caller's callback with null.
                    if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (loginCallback != null) {
                            loginCallback.onCompleted(callback);
                        } else {
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            });
            // Returning here skips the throw below, so the exception is reached only when the SDK
            // is null.
            return;
        }
        throw new IllegalStateException("The SDK must not be null");
    }

    @Override
    public void loginWithFacebookToken(final String accessToken, final Interactor.Callback<Void> callback) {
        if (binderSdk != null) {
            JsonRequest req = new JsonRequest("LOGIN");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("type", "facebook");
            req.addDataItem("token", accessToken);

            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String userData) {
                    Log.d(TAG, "loginWithFacebookToken(), response={}", resp);
                    if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (loginCallback != null) {
                            loginCallback.onCompleted(callback);
                        } else {
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            });

            return;
        }
        throw new IllegalStateException("The SDK must not be null");
    }

    @Override
    public void loginWithGoogleToken(final String accessToken, final Interactor.Callback<Void> callback) {
        if (binderSdk != null) {
            JsonRequest req = new JsonRequest("LOGIN");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("type", "google_v3");
            req.addDataItem("token", accessToken);

            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String userData) {
                    Log.d(TAG, "loginWithFacebookToken(), response={}", resp);
                    if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (loginCallback != null) {
                            loginCallback.onCompleted(callback);
                        } else {
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }

                    } else {
                        if (callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            });

            return;
        }
        throw new IllegalStateException("The SDK must not be null");
    }

    @Override
    public void loginWithUserId(final String userId, String userToken,
            final Interactor.Callback<Void> callback) {
        if (binderSdk != null) {
            JsonRequest req = new JsonRequest("LOGIN");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("type", "user_id");
            req.addDataItem("user_id", userId);
            req.addDataItem("token", userToken);

            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String userData) {
                    Log.d(TAG, "loginWithUserId(), response={}", resp);
                    if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (loginCallback != null) {
                            loginCallback.onCompleted(callback);
                        } else {
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }

    }

    @Override
    public void loginWithAccessToken(String accessToken, final Interactor.Callback<Void> callback) {
        if (binderSdk != null) {
            JsonRequest req = new JsonRequest("LOGIN");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("type", "token");
            req.addDataItem("token", accessToken);

            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String userData) {
                    Log.d(TAG, "loginWithAccessToken(), response={}", resp);
                    if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (loginCallback != null) {
                            loginCallback.onCompleted(callback);
                        } else {
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            });
            return;
        }
        throw new IllegalStateException("The SDK must not be null");
    }

    @Override
    public void loginWithWeibo(String uid, String accessToken, final Interactor.Callback<Void> callback) {
        if (binderSdk != null) {
            JsonRequest req = new JsonRequest("LOGIN");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("type", "weibo");
            req.addDataItem("user_id", uid);
            req.addDataItem("token", accessToken);

            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String userData) {
                    Log.d(TAG, "loginWithFacebookToken(), response={}", resp);
                    if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (loginCallback != null) {
                            loginCallback.onCompleted(callback);
                        } else {
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            });
            return;
        }
        throw new IllegalStateException("The SDK must not be null");
    }

    @Override
    public void loginWithQQ(String openid, String accessToken, String oauthConsumerKey,
            final Interactor.Callback<Void> callback) {
        if (binderSdk != null) {
            JsonRequest req = new JsonRequest("LOGIN");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("type", "Tencent");
            req.addDataItem("user_id", openid);
            req.addDataItem("token", accessToken);
            req.addDataItem("oauth_consumer_key", oauthConsumerKey);

            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String userData) {
                    Log.d(TAG, "loginWithFacebookToken(), response={}", resp);
                    if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (loginCallback != null) {
                            loginCallback.onCompleted(callback);
                        } else {
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            });

            return;
        }
        throw new IllegalStateException("The SDK must not be null");
    }

    @Override
    public void loginWithLocal(@NonNull String email, @NonNull String password,
            String clientId, final Interactor.Callback<Void> callback) {
        if (binderSdk != null) {
            JsonRequest req = new JsonRequest("LOGIN");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("type", "local_user");
            req.addDataItem("email", email);
            req.addDataItem("password", password);
            if (!StringUtils.isEmpty(clientId))
                req.addDataItem("client_id", clientId);

            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String userData) {
                    Log.d(TAG, "loginWithEmail(), response={}", resp);
                    if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (loginCallback != null) {
                            loginCallback.onCompleted(callback);
                        } else {
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            });
            return;
        }
        throw new IllegalStateException("The SDK must not be null");
    }

    @Override
    public void loginWithLocal(@Nullable String email, @Nullable String phoneNumber,
            @NonNull String password, @Nullable String clientId, String deviceId,
            boolean rememberDevice, String verifyCode, String verifyCodeType,
            @Nullable final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("type", "local_user");
        if (!TextUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addDataItem("phone_number", phoneNumber);
        }
        req.addDataItem("password", password);
        if (!TextUtils.isEmpty(clientId)) {
            req.addDataItem("client_id", clientId);
        }
        if (!TextUtils.isEmpty(deviceId)) {
            req.addDataItem("device_id", deviceId);
        }
        // remember_device is sent only when true; false leaves the key absent rather than sending
        // false.
        if (rememberDevice) {
            req.addDataItem("remember_device", rememberDevice);
        }
        // The code type rides along with the code: both are added when verifyCode is non-empty and
        // neither otherwise, whatever verifyCodeType holds.
        if (!TextUtils.isEmpty(verifyCode)) {
            req.addDataItem("verification_code", verifyCode);
            req.addDataItem("verification_code_type", verifyCodeType);
        }

        // the request holds the password, so it is not logged
        Log.d(TAG, "loginWithLocal()");
        // Success handling matches the other LOGIN methods, including the loginCallback hand-off.
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String userData) {
                Log.d(TAG, "loginWithLocal(), response={}", resp);
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (loginCallback != null) {
                        loginCallback.onCompleted(callback);
                    } else {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }
                } else {
                    // For SdkErrors.SDK_ERROR_2FA_REQUIRED the description passed on is the string
                    // form of the response's error object, or an empty string if that object is
                    // null, so the caller receives the whole error payload; every other code
                    // passes getErrorDescription.
                    if (callback != null) {
                        int errorCode = resp.getErrorCode();
                        if (errorCode == SdkErrors.SDK_ERROR_2FA_REQUIRED) {
                            JsonResponseData errorData = resp.getError();
                            String description = "";
                            if (errorData != null) {
                                description = errorData.toString();
                            }
                            callback.onError(errorCode, description);
                        } else {
                            callback.onError(errorCode, resp.getErrorDescription());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void register(String email, String firstName, String lastName, String hashedPassword,
            String timezone, final Interactor.Callback<Void> callback) {
        if (binderSdk != null) {
            JsonRequest req = new JsonRequest("REGISTER");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("email", email);
            req.addDataItem("first_name", firstName);
            req.addDataItem("last_name", lastName);
            req.addDataItem("passcode", hashedPassword);
            req.addDataItem("timezone", timezone);

            // The log line includes email, names and timezone but leaves out the password.
            Log.d(TAG, "register(), email={}, fn={}, ln={}, tz={}", email, firstName, lastName,
                    timezone);

            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String userData) {
                    Log.d(TAG, "loginWithFacebookToken(), response={}", resp);
                    if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            });

            return;

        }
        throw new IllegalStateException("The SDK must not be null");
    }

    @Override
    public void loginWithEmail(String clientId, String secret, String orgId, String email,
            Interactor.Callback<Void> callback) {
        throw new UnsupportedOperationException("The login model is deprecated!");
    }

    @Override
    public void loginWithUniqueId(String clientId, String secret, String uniqueId,
            final Interactor.Callback<Void> callback) {
        loginWithOrgId(clientId, secret, null, uniqueId, callback);
    }

    @Override
    public void loginWithOrgId(String clientId, String secret, String orgId, String uniqueId,
            final Interactor.Callback<Void> callback) {
        Log.d(TAG, "loginWithOrgId() called ");
        if (binderSdk != null) {
            JsonRequest req = new JsonRequest("LOGIN");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("type", "client");
            req.addDataItem("client_id", clientId);
            req.addDataItem("secret", secret);
            req.addDataItem("unique_id", uniqueId);
            if (!StringUtils.isEmpty(orgId))
                req.addDataItem("org_id", orgId);

            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String userData) {
                    Log.d(TAG, "loginWithOrgId(), response={}", resp);
                    if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (loginCallback != null) {
                            loginCallback.onCompleted(callback);
                        } else {
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            });
            return;
        }
        throw new IllegalStateException("The SDK must not be null");
    }

    @Override
    public void verifyEmail(@NonNull String email, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("VERIFY_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("email", email);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String userData) {
                Log.d(TAG, "verifyEmail(), response={}", resp);
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void verifyEmailCode(@NonNull String email, @NonNull String verificationCode,
            final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("VERIFY_EMAIL_CODE");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("email", email);
        req.addDataItem("verification_code", verificationCode);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String userData) {
                Log.d(TAG, "verifyEmailCode(), response={}", resp);
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void register(String email, String verificationCode, String firstName, String lastName,
            String hashedPassword, String timezone, final Interactor.Callback<Void> callback) {
        if (binderSdk != null) {
            JsonRequest req = new JsonRequest("REGISTER");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("email", email);
            if (!StringUtils.isEmpty(verificationCode))
                req.addDataItem("verification_code", verificationCode);
            req.addDataItem("first_name", firstName);
            req.addDataItem("last_name", lastName);
            req.addDataItem("passcode", hashedPassword);
            req.addDataItem("timezone", timezone);

            Log.d(TAG, "register(), email={}, fn={}, ln={}, tz={}", email,
                    firstName, lastName,
                    timezone);

            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String userData) {
                    Log.d(TAG, "register(), response={}", resp);
                    if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            });

            return;

        }
        throw new IllegalStateException("The SDK must not be null");
    }

    @Override
    public void registerWithToken(@Nullable String domain, @Nullable String email,
            @Nullable String phoneNumber, @NonNull String passcode,
            @NonNull String registerToken, @Nullable String firstName, @Nullable String lastName,
            @Nullable String title, @Nullable String timezone,
            @Nullable final Interactor.Callback<String> callback) {
        // Checked before building the request so a missing SDK fails at the call site.
        if (binderSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        final JsonRequest req = new JsonRequest("REGISTER");
        req.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        if (!TextUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addDataItem("phone_number", phoneNumber);
        }

        if (!TextUtils.isEmpty(title)) {
            req.addDataItem("title", title);
        }

        // registerToken is sent as 'invitation_token', and only when non-empty despite the
        // non-null annotation.
        if (!TextUtils.isEmpty(registerToken)) {
            req.addDataItem("invitation_token", registerToken);
        }

        // Names, passcode and timezone are added without emptiness checks, unlike the optional
        // fields above.
        req.addDataItem("first_name", firstName);
        req.addDataItem("last_name", lastName);
        req.addDataItem("passcode", passcode);
        req.addDataItem("timezone", timezone);

        // the request holds the passcode and the response the access token, so neither is logged
        Log.d(TAG, "registerWithToken()");

        binderSdk.sendRequest(req, (resp, data) -> {
            Log.d(TAG, "registerWithToken(), success={}", resp.isRequestSuccess());

            // A null callback ends the handler right after logging, so the token is read only when
            // someone will receive it.
            if (callback == null) {
                return;
            }

            if (!resp.isRequestSuccess()) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                return;
            }

            // accessToken stays null when the response has no data object, and onCompleted still
            // runs, so callers must handle a null token.
            String accessToken = null;
            JsonResponseData respData = resp.getDatas();
            if (respData != null) {
                accessToken = respData.stringValueWithKey("access_token");
            }

            callback.onCompleted(accessToken);
        });
    }

    @Override
    public void sendLocalEmailCode(String domain, String userId, String email, String qrToken,
            int action, final Interactor.Callback<Void> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        final JsonRequest req = new JsonRequest("RESEND_LOCAL_VERIFICATION_CODE_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());

        // Maps action 1 to 'register', 2 to 'reset_password' and 3 to 'login'; any other value,
        // such as 0 or 4, leaves actionStr null and no 'action' item is sent.
        String actionStr = null;
        if (action == 1) {
            actionStr = "register";
        } else if (action == 2) {
            actionStr = "reset_password";
        } else if (action == 3) {
            actionStr = "login";
        }

        if (!TextUtils.isEmpty(actionStr)) {
            req.addDataItem("action", actionStr);
        }
        if (!TextUtils.isEmpty(userId)) {
            req.addDataItem("user_id", userId);
        }
        if (!TextUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }
        if (!TextUtils.isEmpty(qrToken)) {
            req.addDataItem("qr_token", qrToken);
        }

        // Domain is added last as an option; order of data and option items does not mix, since
        // they go into separate parts of the request.
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        Log.d(TAG, "sendLocalEmailCode()");

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String userData) {
                Log.d(TAG, "sendLocalEmailCode: response={}", resp);
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });

    }

    @Override
    public void verifyLocalEmailCode(String domain, String userId, String email,
            @NonNull String verificationCode, @Nullable final Interactor.Callback<BizGroupMember> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        final JsonRequest req = new JsonRequest("VERIFY_LOCAL_EMAIL_CODE");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(userId)) {
            req.addDataItem("user_id", userId);
        }
        if (!TextUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }
        // verificationCode is marked non-null but is still added only when non-empty.
        if (!TextUtils.isEmpty(verificationCode)) {
            req.addDataItem("verification_code", verificationCode);
        }

        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        Log.d(TAG, "verifyLocalEmailCode()");

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String userData) {
                Log.d(TAG, "verifyLocalEmailCode: response={}", resp);

                // A null callback returns early, before success is checked.
                if (callback == null) {
                    return;
                }

                if (!resp.isRequestSuccess()) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    return;
                }

                // A BizGroupMember is built only when both 'group_id' and 'group_user_id' are
                // non-empty; for example group_id 'g1' with an empty group_user_id gives null, and
                // the callback still completes with that null.
                BizGroupMember bizGroup = null;
                JsonResponseData respData = resp.getDatas();
                if (respData != null) {
                    String groupId = respData.stringValueWithKey("group_id");
                    String groupUserId = respData.stringValueWithKey("group_user_id");
                    if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(groupUserId)) {
                        bizGroup = new BizGroupMember(groupId, groupUserId);
                    }
                }

                callback.onCompleted(bizGroup);
            }
        });
    }

    @Override
    public void resendConfirmationEmail(@NonNull String email, final Interactor.Callback<Void> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        final JsonRequest req = new JsonRequest("RESEND_INVITATION_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        if (!StringUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }
        Log.d(TAG, "resendConfirmationEmail: email={}", email);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String userData) {
                Log.d(TAG, "resendConfirmationEmail: response={}", resp);
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void resendConfirmationSms(@NonNull String phoneNumber, final Interactor.Callback<Void> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        final JsonRequest req = new JsonRequest("RESEND_INVITATION_SMS");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addDataItem("phone_number", phoneNumber);
        }
        Log.d(TAG, "resendConfirmationSms: phoneNumber={}", phoneNumber);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String userData) {
                Log.d(TAG, "resendConfirmationSms: response={}", resp);
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void retrieveSsoOptions(final Interactor.Callback<SsoOption> callback) {
        retrieveSsoOptions(null, callback);
    }

    @Override
    public void retrieveSsoOptions(@Nullable String domain, final Interactor.Callback<SsoOption> callback) {
        Log.d(TAG, "retrieveSsoOptions: domain={}", domain);
        final JsonRequest req = new JsonRequest("READ_SSO_OPTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }
        Log.d(TAG, "retrieveSsoOptions, req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse resp, String userData) {
                Log.d(TAG, "retrieveSsoOptions, resp={}", resp.toString());
                // The null-callback check sits inside the success branch; the error branch checks
                // the callback separately.
                if (resp.isRequestSuccess()) {
                    if (callback == null) {
                        return;
                    }

                    JsonResponseData respData = resp.getDatas();
                    // A missing data object, or a missing or empty 'idps' list, yields a default
                    // SsoOption instead of an error.
                    if (respData == null) {
                        callback.onCompleted(new SsoOption());
                        return;
                    }

                    List<JsonResponseData> options = respData.datasWithKey(
                            "idps");
                    if (CollectionUtil.isEmpty(options)) {
                        callback.onCompleted(new SsoOption());
                        return;
                    }
                    String normalTitle = null, normalData = null;
                    String wlTitle = null, wlData = null;
                    // Each entry needs a name, an id and at least one role or it is skipped with a
                    // warning. Example: [A with ROLE_TYPE_NORMAL, B with ROLE_TYPE_NORMAL and
                    // ROLE_TYPE_LOCAL] gives normal A, since B's normal role is ignored once
                    // normalData is set, and local B, after which the loop breaks.
                    for (JsonResponseData data : options) {
                        String name = data.stringValueWithKey("idp_name");
                        String id = data.stringValueWithKey("idp_id");
                        List<String> roles = data.stringArrayValueWithKey("idp_roles");
                        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(id) || CollectionUtil.isEmpty(
                                roles)) {
                            Log.w(TAG, "retrieveSsoOptions, malformed response data ={}", resp.toString());
                            continue;
                        }
                        // One provider can fill both slots if its roles include both types; an
                        // unrecognised role string logs a warning but the provider's other roles
                        // are still examined.
                        for (int i = 0, count = roles.size(); i < count; i++) {
                            if ("ROLE_TYPE_NORMAL".equals(roles.get(i))) {
                                if (TextUtils.isEmpty(normalData)) {
                                    normalTitle = name;
                                    normalData = id;
                                }
                            } else if ("ROLE_TYPE_LOCAL".equals(roles.get(i))) {
                                if (TextUtils.isEmpty(wlData)) {
                                    wlTitle = name;
                                    wlData = id;
                                }
                            } else {
                                Log.w(TAG, "retrieveSsoOptions, malformed response data ={}", resp.toString());
                            }
                        }
                        // stop traversal as soon as both a normal and a local option are found
                        if (!TextUtils.isEmpty(normalData) && !TextUtils.isEmpty(wlData)) {
                            break;
                        }
                    }
                    // Any slot never found stays null in the SsoOption passed to the callback.
                    callback.onCompleted(new SsoOption(normalTitle, normalData, wlTitle, wlData));
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void sendPasswordResetLink(String email, final Interactor.Callback<Void> callback) {
        Log.d(TAG, "sendPasswordResetLink(), email={}", email);
        final JsonRequest req = new JsonRequest("RESET_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String data) {
                Log.d(TAG, "sendPasswordResetLink(), response={}", resp.toString());
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    Log.w(TAG, "sendPasswordResetLink(), errorCode={}, description={}",
                            resp.getErrorCode(), resp.getErrorDescription());
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void resetPassword(String domain, @NonNull String contact, boolean isPhone,
            @NonNull String verificationCode, @NonNull String hashedPassword,
            @Nullable Interactor.Callback<Void> callback) {
        Map<String, String> userIdHolder = new ArrayMap<>(2);
        // For example isPhone true with contact '+100' stores phone_number=+100, while false
        // stores email=+100.
        userIdHolder.put(isPhone ? "phone_number" : "email", contact);
        userIdHolder.put("verification_code", verificationCode);
        resetPasswordInternal(domain, userIdHolder, hashedPassword, callback);
    }

    @Override
    public void resetPassword(@Nullable String domain, @NonNull String id,
            @NonNull String hashedPassword, @Nullable Interactor.Callback<Void> callback) {
        Map<String, String> userIdHolder = new ArrayMap<>(2);
        userIdHolder.put("token", id);
        resetPasswordInternal(domain, userIdHolder, hashedPassword, callback);
    }

    /**
     * Copies every entry of userIdHolder into the request data, then adds the password and the
     * optional domain, so the caller decides which identifying keys appear.
     */
    private void resetPasswordInternal(String domain,
            @NonNull Map<String, String> userIdHolder, @NonNull String hashedPassword,
            @Nullable Interactor.Callback<Void> callback) {
        final JsonRequest req = new JsonRequest("RESET_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        for (String key : userIdHolder.keySet()) {
            req.addDataItem(key, userIdHolder.get(key));
        }

        req.addDataItem("password", hashedPassword);

        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        // the request holds the password, so it is not logged
        Log.d(TAG, "resetPassword()");

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String data) {
                Log.d(TAG, "resetPassword(), resp={}", resp.toString());

                // A null callback returns after logging, with no result delivered.
                if (callback == null) {
                    return;
                }

                if (resp.isRequestSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }

            }
        });
    }

    @Override
    public void contactUs(String domain, String email, String name, String message,
            final Interactor.Callback<Void> callback) {
        Log.d(TAG, "contactUs(), domain={}, email={}, name={}, message={}", domain, email, name,
                message);
        final JsonRequest req = new JsonRequest("CONTACT_US");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("email", email);
        req.addDataItem("name", name);
        req.addDataItem("message", message);

        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String data) {
                Log.d(TAG, "contactUs(), response={}", resp.toString());
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    Log.w(TAG, "contactUs(), errorCode={}, description={}", resp.getErrorCode(),
                            resp.getErrorDescription());
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void sendLocalSmsCode(String domain, String userId, String phoneNumber, @Nullable String qrToken,
            int action, @Nullable Interactor.Callback<Void> callback) {
        final JsonRequest req = new JsonRequest("RESEND_LOCAL_VERIFICATION_CODE_SMS");
        req.setRequestId(UUID.randomUUID().toString());

        // Same mapping as sendLocalEmailCode: 1, 2 and 3 become register, reset_password and
        // login, and any other value sends no 'action'.
        String actionStr = null;
        if (action == 1) {
            actionStr = "register";
        } else if (action == 2) {
            actionStr = "reset_password";
        } else if (action == 3) {
            actionStr = "login";
        }

        if (!TextUtils.isEmpty(actionStr)) {
            req.addDataItem("action", actionStr);
        }

        if (!TextUtils.isEmpty(userId)) {
            req.addDataItem("user_id", userId);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addDataItem("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(qrToken)) {
            req.addDataItem("qr_token", qrToken);
        }

        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        Log.d(TAG, "sendLocalSmsCode()");

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String userData) {
                Log.d(TAG, "sendLocalSmsCode: response={}", resp);
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void verifyLocalSmsCode(String domain, String userId, String phoneNumber, @NonNull String verificationCode,
            @NonNull final Interactor.Callback<BizGroupMember> callback) {
        final JsonRequest req = new JsonRequest("VERIFY_LOCAL_SMS_CODE");
        req.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(userId)) {
            req.addDataItem("user_id", userId);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addDataItem("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(verificationCode)) {
            req.addDataItem("verification_code", verificationCode);
        }

        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        Log.d(TAG, "verifyLocalSmsCode()");

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String userData) {
                Log.d(TAG, "verifyLocalSmsCode: response={}", resp);

                // The callback is annotated non-null but is still checked, so a null callback just
                // drops the result.
                if (callback == null) {
                    return;
                }

                if (!resp.isRequestSuccess()) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    return;
                }

                // Same group extraction as verifyLocalEmailCode: both ids must be non-empty,
                // otherwise the callback completes with null.
                BizGroupMember bizGroup = null;

                JsonResponseData respData = resp.getDatas();
                if (respData != null) {
                    String groupId = respData.stringValueWithKey("group_id");
                    String groupUserId = respData.stringValueWithKey("group_user_id");
                    if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(groupUserId)) {
                        bizGroup = new BizGroupMember(groupId, groupUserId);
                    }
                }

                callback.onCompleted(bizGroup);
            }
        });
    }

    @Override
    public void decodeEmailToken(@Nullable String domain, @NonNull String emailToken,
            final Interactor.Callback<BizGroupMember> callback) {
        final JsonRequest req = new JsonRequest("DECODE_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        req.addDataItem("token", emailToken);
        req.addDataItem("token_type", "email_verification_token");

        Log.d(TAG, "decodeEmailToken()");

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String attachment) {
                Log.d(TAG, "decodeEmailToken(), response={}", resp.toString());

                if (callback == null) {
                    return;
                }

                // Success yields a BizGroupMember only when both ids are non-empty, otherwise
                // null; failure forwards the error code and description.
                if (resp.isRequestSuccess()) {
                    BizGroupMember bizGroup = null;
                    JsonResponseData respData = resp.getDatas();
                    if (respData != null) {
                        String groupId = respData.stringValueWithKey("group_id");
                        String groupUserId = respData.stringValueWithKey("group_user_id");
                        if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(groupUserId)) {
                            bizGroup = new BizGroupMember(groupId, groupUserId);
                        }
                    }
                    callback.onCompleted(bizGroup);
                } else {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void fetchGlobalVerificationCode(String domain, String email, String phoneNumber,
                                            Interactor.Callback<Void> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        final JsonRequest req = new JsonRequest("RESEND_GLOBAL_VERIFICATION_CODE_EMAIL_SMS");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addDataItem("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        // Logs the whole request, which holds the contact fields and domain.
        Log.d(TAG, "fetchGlobalVerificationCode: req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String userData) {
                Log.d(TAG, "fetchGlobalVerificationCode: response={}", resp);
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void lookUpOrgsByEmailOrPhoneNumber(String domain, String email,
        String phoneNumber, String globalVerifiCode, String channelId,
        Interactor.Callback<List<String>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        final JsonRequest req = new JsonRequest("LOOKUP_ORG_BY_EMAIL_SMS");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addDataItem("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(globalVerifiCode)) {
            req.addDataItem("verification_code", globalVerifiCode);
        }
        if (!TextUtils.isEmpty(channelId)) {
            req.addDataItem("app_id", channelId);
        }
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber()");

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String userData) {
                Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber: response={}", resp);
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // The 'data' field is read as a string array from the response; null gives an
                    // empty ArrayList, otherwise a fixed-size list backed by the array, so the
                    // caller cannot add or remove entries. For example ['o1','o2'] becomes a
                    // two-element list.
                    String[] orgIds = resp.stringArrayValueWithKey("data");
                    List<String> ids = new ArrayList<>();
                    if (orgIds != null) {
                        ids = Arrays.asList(orgIds);
                    }

                    if (callback != null) {
                        callback.onCompleted(ids);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void registerClientUserWithCode(String domain, @NonNull String contact, boolean isPhone,
            @NonNull String passcode, @NonNull String firstName, @Nullable String lastName,
            @NonNull String qrToken, @Nullable String verificationCode,
            @Nullable Interactor.Callback<String> callback) {
        Log.d(TAG, "registerClientUserWithCode()");
        Map<String, Object> extraData = new ArrayMap<>();
        extraData.put("is_internal_user", false);
        extraData.put("no_relation_board", true);
        extraData.put("qr_token", qrToken);
        registerWithQrTokenInternal(domain, extraData, contact, isPhone, passcode, firstName, lastName,
                verificationCode, callback);
    }

    @Override
    public void registerInternalUserWithCode(String domain, @NonNull String contact,
            boolean isPhone, @NonNull String passcode, @NonNull String firstName,
            @Nullable String lastName, @Nullable String title, @NonNull String invitationToken,
            @Nullable String verificationCode,
            @Nullable Interactor.Callback<String> callback) {
        Log.d(TAG, "registerInternalUserWithCode()");
        Map<String, Object> extraData = new ArrayMap<>();
        extraData.put("is_internal_user", true);
        extraData.put("no_relation_board", false);
        if (!TextUtils.isEmpty(title)) {
            extraData.put("title", title);
        }
        extraData.put("invitation_token", invitationToken);
        registerWithQrTokenInternal(domain, extraData, contact, isPhone, passcode, firstName, lastName,
                verificationCode, callback);
    }

    /**
     * Sends REGISTER_LOCAL_USER_WITH_QR_TOKEN with the extraData entries first, then contact,
     * passcode and names, then the optional code and domain, and hands back the access token from
     * the response.
     */
    private void registerWithQrTokenInternal(String domain,
            @NonNull Map<String, Object> extraData, @NonNull String contact, boolean isContactNumber,
            @NonNull String passcode, @NonNull String firstName, @Nullable String lastName,
            @Nullable String verificationCode,
            @Nullable final Interactor.Callback<String> callback) {

        final JsonRequest req = new JsonRequest("REGISTER_LOCAL_USER_WITH_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());

        // add extra data according the specific register use case, like internal or client user
        for (String key : extraData.keySet()) {
            req.addDataItem(key, extraData.get(key));
        }

        // isContactNumber picks the key: true sends contact as 'phone_number', false as 'email'.
        if (isContactNumber) {
            req.addDataItem("phone_number", contact);
        } else {
            req.addDataItem("email", contact);
        }

        req.addDataItem("passcode", passcode);
        req.addDataItem("first_name", firstName);
        // last_name is added without an emptiness check even though it may be null, unlike
        // verificationCode and domain below.
        req.addDataItem("last_name", lastName);

        if (!TextUtils.isEmpty(verificationCode)) {
            req.addDataItem("verification_code", verificationCode);
        }

        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        // the request holds the passcode and the response the access token, so neither is logged
        Log.d(TAG, "registerWithCodeInternal()");

        binderSdk.sendRequest(req, (resp, data) -> {
            Log.d(TAG, "registerWithCodeInternal(), success={}", resp.isRequestSuccess());

            // A null callback ends the handler right after logging.
            if (callback == null) {
                return;
            }

            if (!resp.isRequestSuccess()) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                return;
            }

            // The token stays null when success carries no data object, and onCompleted still runs
            // with that null.
            String accessToken = null;
            JsonResponseData jsonData = resp.getDatas();
            if (jsonData != null) {
                accessToken = jsonData.stringValueWithKey("access_token");
            }

            callback.onCompleted(accessToken);
        });
    }
}
