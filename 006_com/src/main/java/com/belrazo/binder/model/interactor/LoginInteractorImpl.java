/*
 * Sends account login and registration requests through the binder SDK taken once at construction,
 * and turns each reply into a callback. Each request-building method checks that SDK, builds a
 * JsonRequest with a fresh random request id and a set of named data items, and hands it to the
 * SDK with an anonymous listener. That listener logs the reply and maps it the same way every
 * time: a SUCCESS code type calls onCompleted with null, any other code type calls onError with
 * the reply's error code and description, and a null callback just drops the result. isLoggedIn
 * only asks the SDK.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class LoginInteractorImpl implements LoginInteractor {

    private static final Logger logger = LoggerFactory.getLogger(LoginInteractorImpl.class);

    /**
     * SDK handle taken from SdkFactory in the constructor and never reassigned; when it is null,
     * each method that uses it throws IllegalStateException instead of sending anything.
     */
    private MxBinderSdk mSdk;

    public LoginInteractorImpl() {
        mSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void loginWithEmail(String email, String password, final Callback<Void> cb) {
        // Fails before any request is built, so nothing reaches the SDK and the callback is never
        // called in this case.
        if (mSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        // All login variants share the LOGIN command and differ only in the type item and the
        // credential items after it; here type is email.
        JsonRequest req = new JsonRequest("LOGIN");
        // A new random UUID gives each call its own request id; the listener receives it back as
        // requestId but does not use it.
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("type", "email");
        req.addDataItem("email", email);
        req.addDataItem("password", password);
        // The listener belongs to this one request and captures cb, which is why the parameter is
        // final.
        mSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithEmail(), response={}", response);
                // Only SUCCESS counts as done; every other code type goes to onError. Example: a
                // failed reply with an error code and a description reaches cb.onError with
                // exactly those two values.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // cb may be null; the reply is then only logged.
                    if (cb != null) {
                        cb.onCompleted(null);
                    }
                } else {
                    if (cb != null) {
                        cb.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Token login with type facebook and a single token item; the reply handling matches
     * loginWithEmail.
     */
    public void loginWithFacebookToken(String token, final Callback<Void> cb) {
        if (mSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("type", "facebook");
        req.addDataItem("token", token);
        mSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithFacebookToken(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (cb != null) {
                        cb.onCompleted(null);
                    }
                } else {
                    if (cb != null) {
                        cb.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Same shape as the facebook login, with type google.
     */
    public void loginWithGoogleToken(String token, final Callback<Void> cb) {
        if (mSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("type", "google");
        req.addDataItem("token", token);
        mSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithFacebookToken(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (cb != null) {
                        cb.onCompleted(null);
                    }
                } else {
                    if (cb != null) {
                        cb.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });

    }

    /**
     * Sends uid under user_id and the auth argument under token, with type user_id.
     */
    public void loginWithUserId(String uid, String auth, final Callback<Void> cb) {

        if (mSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("type", "user_id");
        req.addDataItem("user_id", uid);
        req.addDataItem("token", auth);
        mSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithUserId(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (cb != null) {
                        cb.onCompleted(null);
                    }
                } else {
                    if (cb != null) {
                        cb.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Logs in with an existing access token alone, using type token.
     */
    public void loginWithAccessToken(String token, final Callback<Void> cb) {
        if (mSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("type", "token");
        req.addDataItem("token", token);
        mSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithAccessToken(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (cb != null) {
                        cb.onCompleted(null);
                    }
                } else {
                    if (cb != null) {
                        cb.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Same user_id plus token shape as loginWithUserId, but with type weibo.
     */
    public void loginWithWeibo(String uid, String token, final Callback<Void> cb) {
        if (mSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("type", "weibo");
        req.addDataItem("user_id", uid);
        req.addDataItem("token", token);
        mSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithFacebookToken(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (cb != null) {
                        cb.onCompleted(null);
                    }
                } else {
                    if (cb != null) {
                        cb.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The interface names the third argument appId; here it is sent as oauth_consumer_key next to
     * user_id and token, with type Tencent.
     */
    public void loginWithQQ(String openId, String token, String consumerKey, final Callback<Void> cb) {
        if (mSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("type", "Tencent");
        req.addDataItem("user_id", openId);
        req.addDataItem("token", token);
        req.addDataItem("oauth_consumer_key", consumerKey);
        mSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithFacebookToken(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (cb != null) {
                        cb.onCompleted(null);
                    }
                } else {
                    if (cb != null) {
                        cb.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Uses the REGISTER command instead of LOGIN; success is reported the same way, with no
     * account data passed to the callback.
     */
    @Override
    public void register(String email, String firstName, String lastName, String password, String timezone, final Callback<Void> cb) {
        if (mSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        JsonRequest req = new JsonRequest("REGISTER");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("email", email);
        req.addDataItem("first_name", firstName);
        req.addDataItem("last_name", lastName);
        // The password is sent under the key passcode, unlike the password key used by
        // loginWithEmail.
        req.addDataItem("passcode", password);
        req.addDataItem("timezone", timezone);
        // The log line names every field except the password.
        logger.info("register(), email={}, fn={}, ln={}, tz={}", email, firstName, lastName, timezone);
        mSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithFacebookToken(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (cb != null) {
                        cb.onCompleted(null);
                    }
                } else {
                    if (cb != null) {
                        cb.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * This variant never contacts the SDK and throws on every call, even when the SDK is null, so
     * only the two-argument email login actually sends an email login.
     */
    @Override
    public void loginWithEmail(String appId, String appSecret, String email, String password, Callback<Void> cb) {
        // Disabled.
        throw new UnsupportedOperationException("The login model is deprecated!");
    }

    @Override
    public void loginWithUniqueId(String clientId, String secret, String uniqueId, Callback<Void> cb) {
        // Passes a null orgId, which the emptiness check in loginWithOrgId turns into a request
        // without org_id.
        loginWithOrgId(clientId, secret, null, uniqueId, cb);
    }

    @Override
    public void loginWithOrgId(String clientId, String secret, String orgId, String uniqueId, final Callback<Void> cb) {
        if (mSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        // Client login: application credentials plus the user's unique_id, with org_id optional.
        req.addDataItem("type", "client");
        req.addDataItem("client_id", clientId);
        req.addDataItem("secret", secret);
        req.addDataItem("unique_id", uniqueId);
        // StringUtils.isEmpty treats null and the empty string alike, so both leave org_id out.
        // Example: orgId "" sends four items (type, client_id, secret, unique_id), while orgId
        // "o1" sends five.
        if(!StringUtils.isEmpty(orgId)) {
            req.addDataItem("org_id", orgId);
        }
        mSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("loginWithOrgId(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (cb != null) {
                        cb.onCompleted(null);
                    }
                } else {
                    if (cb != null) {
                        cb.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Answers from the SDK's own state; unlike the login calls it returns its result directly and
     * needs no callback.
     */
    @Override
    public boolean isLoggedIn() {
        if (mSdk == null) {
            throw new IllegalStateException("SDK cannot be null");
        }
        return mSdk.isLoggedIn();
    }
}
