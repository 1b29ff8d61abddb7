/*
 * Sends app usage statistics to the server. The caller's JSON string goes unparsed into the
 * "app_stats" item of an UPDATE_APP_STATISTICS request. The listener then reports true on success,
 * or the SDK error code and description otherwise.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.util.Log;

import java.util.UUID;

/**
 * The default implementation of {@code AppInteractor}.
 */
public class AppInteractorImpl implements AppInteractor {

    /**
     * Taken once from SdkFactory at construction, so a null SDK here makes every later call throw.
     */
    private final MxBinderSdk binderSdk;

    public AppInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * To update Apps statistics.
     */
    @Override
    public void updateAppStatistics(String statsJson, final Callback<Boolean> callback) {
        Log.d("AppInteractorImpl", "updateAppStatistics()");

        // The IllegalStateException in the else branch reaches the caller directly and is not
        // routed through the callback.
        if (binderSdk != null) {
            JsonRequest req = new JsonRequest("UPDATE_APP_STATISTICS");
            String reqId = UUID.randomUUID().toString();
            req.setRequestId(reqId);
            req.addDataItem("app_stats", statsJson);

            Log.v("AppInteractorImpl", "updateAppStatistics(), req={}", req);
            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String sessionKey) {
                    Log.d("AppInteractorImpl", "updateAppStatistics, response={}", response.toString());
                    if (response.isRequestSuccess()) {
                        if(callback != null) {
                            callback.onCompleted(true);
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
}
