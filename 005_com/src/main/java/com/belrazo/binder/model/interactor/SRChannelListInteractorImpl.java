/*
 * Fetches the sr_channels list of a group object through the SDK and turns each entry into an
 * ACDChannel bound to the current organisation. subscribe opens a long request whose pushes are
 * not parsed: each push just reruns retrieveSRChannels, so the callback receives a freshly fetched
 * full list. At most one subscription is held at a time in subscribeId, and it is released by a
 * new subscribe or by cleanup.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.ACDChannel;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SRChannelListInteractorImpl implements SRChannelListInteractor {

    private MxBinderSdk binderSdk;
    /**
     * Id of the current subscription and key of its SDK listener; null when none is registered.
     */
    private String subscribeId;

    public static final String TAG = "SRChannelListInteractorImpl";

    public SRChannelListInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }


    /**
     * Shared by every fetch, and a null response is only logged without calling the callback. On
     * success each sr_channels entry yields a channel carrying its id and the organisation id from
     * MyProfileInteractorImpl, not the queried object id. Missing data or an empty list still
     * completes with an empty list, and any other code goes to onError.
     */
    private void handleChannelsResponse(JsonResponse response, final Interactor.Callback<List<ACDChannel>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            ArrayList<ACDChannel> channels = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> channelDatas;
                channelDatas = data.datasWithKey("sr_channels");
                if (channelDatas!=null && !channelDatas.isEmpty()) {
                    for (JsonResponseData channelData : channelDatas) {
                        String channelId = channelData.stringValueWithKey("id");
                        final ACDChannel sr = new ACDChannel();
                        sr.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                        sr.setId(channelId);
                        channels.add(sr);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(channels);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }

    }


    private void unsubscribeChannels() {
        if(!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    @Override
    public void retrieveSRChannels(String objectId, final Interactor.Callback<List<ACDChannel>> callback) {
        // An empty object id fails at once with SDK_ERROR_INVALID_REQUEST and nothing is sent.
        if (TextUtils.isEmpty(objectId)) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_INVALID_REQUEST, "invalid group object");
            }
            return;
        }
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);

        req.addDataItem("property", "sr_channels");

        Log.i(TAG, "retrieveChannels(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String objectId) {
                handleChannelsResponse(response,callback);
            }
        });
    }

    @Override
    public void subscribe(final String objectId, final Interactor.Callback<List<ACDChannel>> callback) {
        Log.i(TAG, "subscribe");

        if(TextUtils.isEmpty(objectId)) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_INVALID_REQUEST, "invalid group object");
            }
            return;
        }

        // Any earlier subscription is detached first, so only the latest objectId and callback
        // receive refreshes.
        unsubscribeChannels();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");

        // The listener is registered before the request is sent, under the same id that becomes
        // the request id, so even an early push finds it.
        subscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String groupId) {
                // The push content is ignored; a full RETRIEVE_LIST is issued again and its result
                // goes to the same callback.
                retrieveSRChannels(objectId,callback);
            }
            @Override
            public void onExecute(JsonResponse response, String groupId) {}
        });

        req.setRequestId(subscribeId);
        req.setObjectId(objectId);
        req.addDataItem("property", "sr_channels");
        req.setSubscribe(true);

        Log.i(TAG, "subscribe(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void cleanup() {
        unsubscribeChannels();
    }
}
