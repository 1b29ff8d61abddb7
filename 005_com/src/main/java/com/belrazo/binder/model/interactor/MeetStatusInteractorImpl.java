/*
 * Tracks whether the current user has joined one meeting through a long-lived server subscription.
 * init stores the meeting key and the callback. subscribe registers a listener under a fresh
 * request id and then sends the long request, and the listener turns each pushed event into one
 * callback method. unsubscribe sends the matching stop request under the same id, drops the
 * listener and clears the id, and cleanup just calls it.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.UUID;

public class MeetStatusInteractorImpl implements MeetStatusInteractor {
    private static final String TAG = "MeetStatusInteractorImpl";
    /**
     * Fetched once at construction, and used for all requests and for registering and
     * unregistering the listener.
     */
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    private OnMeetStatusCallback callback;
    private String meetKey;
    /**
     * Request id of the live subscription; null or empty means none is active, which is how
     * unsubscribe decides whether there is anything to stop.
     */
    private String subscribeId;

    @Override
    public void init(String key, OnMeetStatusCallback cb) {
        meetKey = key;
        callback = cb;
    }

    @Override
    public void subscribe() {
        final JsonRequest req = new JsonRequest("SUBSCRIBE_MEET_JOIN_STATUS");
        // A new id is made on each call and reused later as the listener key and as the request id
        // of the unsubscribe request.
        subscribeId = UUID.randomUUID().toString();
        req.setRequestId(subscribeId);

        req.addDataItem("meet_key", meetKey);

        Log.i(TAG, "subscribe: req={}", req);
        // The listener is registered before the long request is sent, so a response under this id
        // already has a listener to receive it.
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String subscribeId) {
                // A refused subscription is reported; any other at-once answer is ignored.
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.ERROR && callback != null) {
                    callback.onSubscribeMeetFailed(resp.getErrorCode(), resp.getErrorDescription());
                }
            }

            @Override
            public void onResponse(JsonResponse resp, String subscribeId) {
                // Error pushes are reported only when a callback is set; success pushes carry a
                // list under "event", and each entry is handled in list order.
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.ERROR && callback != null) {
                    callback.onSubscribeMeetFailed(resp.getErrorCode(), resp.getErrorDescription());
                } else if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = resp.getDatas();
                    if (datas == null) {
                        return;
                    }
                    List<JsonResponseData> userList = datas.datasWithKey("event");
                    if (userList != null) {
                        for (JsonResponseData data : userList) {
                            String eventName = data.stringValueWithKey("name");
                            int rsvpStatus = data.intValueWithKey("rsvp_status");
                            Log.d(TAG, "subscribe: eventName={}, rsvpStatus={}", eventName, rsvpStatus);

                            // Event names other than the five matched here get no callback.
                            if ("MEET_STATUS_USER_NOT_JOINED".equals(eventName)) {
                                if (callback != null) {
                                    // No update time is read from these events, so 0 is passed as
                                    // the time argument.
                                    callback.onUserNotJoin(rsvpStatus, 0L);
                                }
                            } else if ("MEET_ENDED".equals(eventName)) {
                                if (callback != null) {
                                    callback.onMeetEnded();
                                }
                            } else if ("MEET_STATUS_USER_DID_DECLINED".equals(eventName)) {
                                if (callback != null) {
                                    callback.onUserDeclined();
                                }
                            } else if ("MEET_STATUS_USER_DID_JOINED".equals(eventName)) {
                                if (callback != null) {
                                    callback.onUserJoined();
                                }
                            } else if ("MEET_RSVP_STATUS_UPDATED".equals(eventName)) {
                                if (callback != null) {
                                    callback.onRSVPStatusChanged(rsvpStatus);
                                }
                            }
                        }
                    }
                }
            }
        });

        binderSdk.sendLongRequest(req);

    }

    @Override
    public void unsubscribe() {
        // Guarded by the stored id, so a second unsubscribe, or one made before subscribe, sends
        // nothing.
        if (!StringUtils.isEmpty(subscribeId)) {
            final JsonRequest req = new JsonRequest("UNSUBSCRIBE_MEET_JOIN_STATUS");
            req.setRequestId(subscribeId);

            req.addDataItem("meet_key", meetKey);

            // Sent with no response listener, so the result of the stop request is not reported;
            // the local listener is dropped and the id cleared either way.
            binderSdk.sendRequest(req, null);

            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }
}
