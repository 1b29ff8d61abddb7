/*
 * Reads web app configuration from the server through the binder SDK. fetchAppConfig sends
 * READ_APP_CONFIG and turns four response fields into a WebAppConfig. isM0App reuses
 * fetchAppConfig and passes on only the universal flag. getWebAppId asks the SDK once for a
 * property of the current organization and keeps the answer in a per-instance map, so later calls
 * skip the SDK.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.WebAppConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The default implementation of {@code AppConfigInteractor}.
 */
public class AppConfigInteractorImpl implements AppConfigInteractor {

    private MxBinderSdk binderSdk;
    /**
     * Maps a property name to its value. Only "webapp_id" is ever stored, and nothing in this
     * class removes entries.
     */
    private Map<String, Object> cache;

    //--------------------------------------------------
    // Constructor
    //--------------------------------------------------
    public AppConfigInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
        cache = new HashMap<String, Object>();
    }

    /**
     * Asks the MyProfileInteractor singleton for the organization id, and returns null if that
     * singleton is null.
     */
    private String currentOrgId() {
        String orgId = null;
        MyProfileInteractor profileInteractor = MyProfileInteractorImpl.getInstance();
        if(profileInteractor != null) {
            orgId = profileInteractor.getOrgId();
        }

        return orgId;
    }

    /**
     * Fetch the configurable item for the specified App ID.
     */
    @Override
    public void fetchAppConfig(String webAppId, final Callback<WebAppConfig> callback) {
        Log.d("AppConfigInteractorImpl", "fetchAppConfig(), webAppId={}", webAppId);

        // Without an SDK the call fails at once with an IllegalStateException thrown to the
        // caller, before any callback.
        if (binderSdk != null) {
            JsonRequest req = new JsonRequest("READ_APP_CONFIG");
            String reqId = UUID.randomUUID().toString();
            req.setRequestId(reqId);

            req.addDataItem("webapp_id", webAppId);

            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String sessionKey) {
                    Log.d("AppConfigInteractorImpl", "fetchAppConfig, response={}", response.toString());
                    if (response.isRequestSuccess()) {

                        // On success the response data is read without a null check, and its four
                        // fields map one to one onto the WebAppConfig constructor arguments.
                        JsonResponseData resp = response.getDatas();
                        String clientId = resp.stringValueWithKey("webapp_client_id");
                        String id = resp.stringValueWithKey("webapp_id");
                        String name = resp.stringValueWithKey("webapp_name");
                        boolean isM0App = resp.boolValueWithKey("is_universal");

                        WebAppConfig config = new WebAppConfig(clientId, id, name, isM0App);

                        if(callback != null) {
                            callback.onCompleted(config);
                        }
                    }
                    else {
                        if(callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        }
        else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * To query if a specific App is the universal app or not.
     */
    @Override
    public void isM0App(String webAppId, final Callback<Boolean> callback) {
        Log.d("AppConfigInteractorImpl", "isM0App(), webAppId={}", webAppId);

        // Errors from the fetch are logged and forwarded unchanged, while on success only
        // isUniversal reaches the caller. A null SDK makes this call throw as well, through
        // fetchAppConfig.
        fetchAppConfig(webAppId, new Callback<WebAppConfig>() {
            @Override
            public void onCompleted(WebAppConfig webAppConfig) {
                Log.d("AppConfigInteractorImpl", "isM0App() onCompleted, resposne={}",
                        webAppConfig.toString());
                if(callback != null) {
                    callback.onCompleted(webAppConfig.isUniversal());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w("AppConfigInteractorImpl", "isM0App() onError, errorCode={}, message={}",
                        errorCode, message);
                if(callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * Get the current Web App ID.
     */
    @Override
    public String getWebAppId() {
        String webAppId = null;
        // containsKey is used rather than a null check, so once the SDK lookup has run, even a
        // null result is cached and returned without asking the SDK again.
        if(cache.containsKey("webapp_id")) {
            webAppId = (String) cache.get("webapp_id");
        }
        else if(binderSdk != null) {
            webAppId = binderSdk.getPropertyStringValue(currentOrgId(), "", "webapp_id");
            cache.put("webapp_id", webAppId);
        }

        Log.d("AppConfigInteractorImpl", "getWebAppId(), return {}", webAppId);
        return webAppId;
    }
}
