/*
 * Keeps a cache of routing channels for one object id and reports them in two ways. subscribe
 * registers a listener under a fresh UUID and sends a long subscribe request. Its first answer
 * (onExecute) builds the full list for the caller's one-shot callback. Later pushes (onResponse)
 * are sorted into created, updated and deleted lists for the callback stored by init.
 * retrieveChannels sends a single request whose answer takes the same full-list path. init must
 * run before subscribe or retrieveChannels, because both report an invalid request while the
 * object id is empty.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ACDChannelListInteractorImpl implements ACDChannelListInteractor {

    private static final String TAG = "ACDChannelListInteractorImpl";

    private MxBinderSdk binderSdk;

    /**
     * Cache keyed by channel id, so full lists and pushed changes hand back the same ACDChannel
     * instance for a given id. Entries are added by full lists and by ADD pushes, and removed only
     * by DELETE pushes or by cleanup.
     */
    private Map<String, ACDChannel> channelMap = new HashMap<>();

    public ACDChannelListInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * Id of the live subscription, also sent as its request id. It is null when no subscription is
     * active, which makes unsubscribe harmless to call more than once.
     */
    private String subscribeId;
    private String objectId;
    private OnACDChannelCallback callback;

    /**
     * Unregisters only when an id is held and then clears it, so a second call does nothing.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    /**
     * Turns a full answer into ACDChannel objects in response order, reusing cached instances by
     * id. A non-success code passes the error code and description to the callback. A null
     * response is only logged, and the callback is never called for it.
     */
    private void handleChannelsResponse(JsonResponse resp, Interactor.Callback<List<ACDChannel>> callback) {
        if (resp == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<ACDChannel> channels = new ArrayList<>();
            JsonResponseData data = resp.getDatas();
            if (data != null) {
                // An answer with no data or no routing_channels still completes, with an empty
                // list.
                List<JsonResponseData> routingChannels = data.datasWithKey("routing_channels");
                if (routingChannels != null && !routingChannels.isEmpty()) {
                    for (JsonResponseData channelItem : routingChannels) {
                        String id = channelItem.stringValueWithKey("id");
                        ACDChannel chan = channelMap.get(id);
                        if (chan == null) {
                            chan = new ACDChannel();
                            // Channels first seen in a full list take the current profile's org id
                            // as their object id. Channels first seen in a push take the object id
                            // given to init.
                            chan.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                            chan.setId(id);
                            channelMap.put(id, chan);
                        }
                        channels.add(chan);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(channels);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Applies one pushed change set in which each item has an id and an operation. ADD caches the
     * channel if it is new and reports it as created either way. UPDATE reports only channels
     * already cached. DELETE removes the channel and reports it only if it was cached. Any other
     * operation is ignored. Example: ADD a, UPDATE b (not cached), DELETE c (cached) gives created
     * [a], no update call and deleted [c]. Non-success pushes are dropped without a log.
     */
    private void handleChannelsUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // The lists stay null until an item needs them, so a category with no items never
            // triggers its callback.
            List<ACDChannel> createdChannels = null;
            List<ACDChannel> updatedChannels = null;
            List<ACDChannel> removedChannels = null;
            JsonResponseData data = resp.getDatas();
            if (data != null) {
                List<JsonResponseData> routingChannels = data.datasWithKey("routing_channels");
                if (routingChannels != null && !routingChannels.isEmpty()) {
                    for (JsonResponseData channelItem : routingChannels) {
                        String id = channelItem.stringValueWithKey("id");
                        String op = channelItem.stringValueWithKey("operation");
                        if ("ADD".equals(op)) {
                            ACDChannel chan = channelMap.get(id);
                            if (chan == null) {
                                chan = new ACDChannel();
                                chan.setObjectId(objectId);
                                chan.setId(id);
                                channelMap.put(id, chan);
                            }
                            if (createdChannels == null) {
                                createdChannels = new ArrayList<>();
                            }
                            createdChannels.add(chan);
                        } else if ("UPDATE".equals(op)) {
                            ACDChannel chan = channelMap.get(id);
                            if (chan != null) {
                                if (updatedChannels == null) {
                                    updatedChannels = new ArrayList<>();
                                }
                                updatedChannels.add(chan);
                            }
                        } else if ("DELETE".equals(op)) {
                            ACDChannel chan = channelMap.remove(id);
                            if (chan != null) {
                                if (removedChannels == null) {
                                    removedChannels = new ArrayList<>();
                                }
                                removedChannels.add(chan);
                            }
                        }
                    }
                }
            }

            // Each push fires at most one call per category, always in the order created, updated,
            // deleted, and only while an init callback is set.
            if (callback != null) {
                if (createdChannels != null && !createdChannels.isEmpty()) {
                    callback.onACDChannelCreated(createdChannels);
                }
                if (updatedChannels != null && !updatedChannels.isEmpty()) {
                    callback.onACDChannelUpdated(updatedChannels);
                }
                if (removedChannels != null && !removedChannels.isEmpty()) {
                    callback.onACDChannelDeleted(removedChannels);
                }
            }
        }
    }

    @Override
    public void init(String objectId, OnACDChannelCallback callback) {
        this.objectId = objectId;
        this.callback = callback;
    }

    @Override
    public void subscribe(final Interactor.Callback<List<ACDChannel>> callback) {
        Log.i(TAG, "subscribe");
        if (TextUtils.isEmpty(objectId)) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_INVALID_REQUEST, "invalid group object");
            }
            return;
        }

        // Dropping the previous subscription first keeps this instance at one registered listener
        // from this path.
        unsubscribe();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        subscribeId = UUID.randomUUID().toString();
        // The listener is registered before the request is sent, so it is already in place when
        // answers for this id arrive.
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String subId) {
                // The first full list goes to this subscribe call's callback, while later changes
                // go to the callback stored by init.
                handleChannelsResponse(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String subId) {
                handleChannelsUpdate(resp);
            }
        });
        req.setRequestId(subscribeId);
        req.setObjectId(objectId);
        req.addDataItem("property", "routing_channels");
        req.setSubscribe(true);
        Log.i(TAG, "subscribe(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void retrieveChannels(final Interactor.Callback<List<ACDChannel>> callback) {
        if (TextUtils.isEmpty(objectId)) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_INVALID_REQUEST, "invalid group object");
            }
            return;
        }
        // Same request as subscribe, but with its own random id and no subscribe flag. It
        // therefore leaves the live subscription untouched, and only its single answer is handled.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        req.addDataItem("property", "routing_channels");
        Log.i(TAG, "retrieveChannels(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                handleChannelsResponse(resp, callback);
            }
        });
    }

    @Override
    public void cleanup() {
        // objectId is kept, so subscribe still works after cleanup. Change callbacks stay silent
        // until init sets a callback again, and the next full list rebuilds the cache from
        // nothing.
        unsubscribe();
        callback = null;
        channelMap.clear();
    }
}
