/*
 * Subscribes to board events for one binder over a long-lived SDK request and forwards
 * page-sharing switches to a single optional listener. subscribeEvents registers a subscribe
 * listener under a fresh request id and then sends SUBSCRIBE_BOARD. Successful replies from both
 * the onExecute and onResponse callbacks go to onSubscribed, which records the latest board state
 * or walks the event list. cleanup unregisters that listener, sends UNSUBSCRIBE_BOARD and drops
 * the listener and cached fields. An unsubscribe happens only if subscribeEvents ran first,
 * because cleanup keys on the stored request id.
 */
package com.belrazo.binder.todo;

import com.belrazo.binder.todo.FolderSubscriber.BinderPage;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BoardSubscriber2 {
    static String TAG = BoardSubscriber2.class.getSimpleName();
    private MxBinderSdk sdk;
    private String binderId;
    /**
     * Holds the id of the active subscription; it is non-null only between subscribeEvents and
     * unsubscribeEvents, and cleanup uses it to decide whether an unsubscribe is needed.
     */
    private String subscribeRequestId;

    private BinderPage pageItems;
    private BinderPage fileItems;
    private BinderPage noteItems;
    private BinderPage annotationItems;
    private BinderPage attachmentItems;
    private BinderPage folderItems;

    /**
     * Optional; every use in onSubscribed checks for null, so events arriving with no listener set
     * are dropped.
     */
    private ShareEventListener shareListener;
    /**
     * Last value of the "state" key seen in a reply; onExecute compares it with
     * "MEET_STATE_UPTODATE", and cleanup resets it to null.
     */
    private String boardState;

    /**
     * Invoked from onSubscribed only for the MEET_PAGE_SHARING_SWITCHED event.
     */
    public interface ShareEventListener {
        void onPageSharingSwitched();
    }

    /**
     * Only stores the SDK and binder id; no request goes out until subscribeEvents is called.
     */
    public BoardSubscriber2(MxBinderSdk mxBiderSdk, String binderId) {
        Log.w(TAG, "binderId = " + binderId + " this=" + this);
        this.sdk = mxBiderSdk;
        this.binderId = binderId;
    }

    /**
     * Unsubscribes only while a request id is held, and unsubscribeEvents clears that id, so a
     * second cleanup sends no second UNSUBSCRIBE_BOARD.
     */
    public final void cleanup() {
        Log.w(TAG, "cleanup mReqIdSubscribed=" + subscribeRequestId);
        if (subscribeRequestId != null) {
            unsubscribeEvents();
        }
        fileItems = null;
        annotationItems = null;
        pageItems = null;
        attachmentItems = null;
        shareListener = null;
        folderItems = null;
        noteItems = null;
        boardState = null;
    }

    /**
     * Replaces any earlier listener; null is accepted because every caller of the listener checks
     * for it.
     */
    public final void setShareListener(ShareEventListener listener) {
        Log.d(TAG, "setOnDocumentShareEventCallback listener=" + listener);
        shareListener = listener;
    }

    /**
     * Each call generates a new request id and overwrites the stored one, which is the id cleanup
     * later unregisters.
     */
    public final void subscribeEvents() {
        Log.d(TAG, "subscribeEvents this=" + this);
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD");
        subscribeRequestId = UUID.randomUUID().toString();
        req.setRequestId(subscribeRequestId);
        req.setObjectId(binderId);
        // The listener is registered before sendLongRequest, so it is already in place when the
        // first reply for this id arrives.
        this.sdk.registerSubscribeListener(subscribeRequestId,
                new MxBinderSdk.OnSubscribeListener() {
                    public void onExecute(JsonResponse response, String requestId) {
                        // A successful reply with data is handed to onSubscribed; a reply without
                        // data only logs, given what getSessionItems returns.
                        if (response.isRequestSuccess()) {
                            JsonResponseData dataResp = response.getDatas();
                            if (dataResp == null) {
                                Log.i(TAG, "onExecute response.getDatas() IS NULL!");
                                if (getSessionItems() != null
                                        && !"MEET_STATE_UPTODATE".equals(boardState)) {
                                    getSessionItems();
                                }
                            } else {
                                onSubscribed(dataResp);
                            }
                        } else if (!response.isRequestPending()) {
                            Log.e(TAG, "onExecute response=" + response + " requestId="
                                    + requestId);
                            if (getSessionItems() != null) {
                                Log.e(TAG, "onExecute think it is session ended!");
                                getSessionItems();
                            }
                        }
                    }

                    public void onResponse(JsonResponse response, String requestId) {
                        Log.d(TAG, "onResponse response=" + response + " requestId="
                                + requestId);
                        // A done reply goes to onSubscribed even when its data is null, because
                        // onSubscribed logs and returns in that case.
                        if (response.isRequestDone()) {
                            onSubscribed(response.getDatas());
                        } else {
                            Log.e(TAG, "onResponse response=" + response);
                            if (getSessionItems() != null) {
                                Log.e(TAG, "onResponse think it is session ended!");
                                getSessionItems();
                            }
                        }
                    }
                });
        this.sdk.sendLongRequest(req);
    }

    // Never set, so the session-ended checks above do not fire.
    private BinderPage getSessionItems() {
        return null;
    }

    /**
     * A reply carries either "state" or "event"; if both keys are present, the state branch wins
     * and the events are not read. For example, {state: "BOARD_STATE_READY", event: [...]} only
     * updates boardState.
     */
    private void onSubscribed(JsonResponseData dataResp) {
        Log.d(TAG, "onSubscribed dataResp = " + dataResp + " this=" + this);
        if (dataResp == null) {
            Log.e(TAG, "onSubscribed dataResp IS NULL!");
            return;
        } else {
            String eventName;
            if (dataResp.hasKey("state")) {
                boardState = dataResp.stringValueWithKey("state");
                Log.i(TAG, "onSubscribed: mBoardState= " + boardState);
                // Every state value ends processing: the two early returns and the fall-through
                // all reach the end of the method, because the event branch is an else.
                if ("BOARD_STATE_READY".equals(boardState)
                        || "BOARD_STATE_UPTODATE".equals(boardState)) {
                    return;
                }

                if ("MEET_STATE_UPTODATE".equals(boardState)) {
                    return;
                }
            } else if (dataResp.hasKey("event")) {
                // Each entry in the "event" list is a data object whose "name" field selects the
                // case below.
                List eventDatas = dataResp.datasWithKey("event");
                Iterator i = eventDatas.iterator();

                while (i.hasNext()) {
                    JsonResponseData data = (JsonResponseData) i.next();
                    eventName = data.stringValueWithKey("name");
                    Log.d(TAG,
                            "onSubscribed eventName= " + eventName + " this=" + this);
                    String pageId;
                    // A switch on a String throws NullPointerException when "name" is missing and
                    // stringValueWithKey yields null; names not listed below match no case and do
                    // nothing.
                    switch (eventName) {
                        // These meeting events are accepted and produce no action in this class.
                        case "MEET_TELEPHONY_CONF_READY":
                        case "MEET_AUDIO_CONF_STARTED":
                        case "MEET_AUDIO_CONF_UPDATED":
                        case "MEET_AUDIO_CONF_ENDED":
                        case "MEET_AUDIO_MUTED_BY_HOST":
                        case "MEET_AUDIO_UNMUTED_BY_HOST":
                        case "MEET_VIDEO_CONF_STARTED":
                        case "MEET_VIDEO_CONF_UPDATED":
                        case "MEET_VIDEO_CONF_ENDED":
                        case "MEET_DS_CONF_STARTED":
                        case "MEET_DS_CONF_UPDATED":
                        case "MEET_DS_CONF_ENDED":
                        case "MEET_DS_STATUS_UPDATED":
                        case "MEET_ANNOTATION_DISABLED":
                        case "MEET_ANNOTATION_ENABLED":
                        case "MEET_PAGE_SHARING_STOPPED":
                        case "MEET_ENDED":
                        case "MEET_DISCONNECTED":
                        case "MEET_RECONNECTED":
                        case "MEET_TIMEOUT":
                        case "MEET_EXPIRED":
                        case "MEET_PRESENTER_CHANGED":
                        case "MEET_HOST_CHANGED":
                        case "MEET_LOCK_STATUS_CHANGED":
                            break;

                        // This is the only event that reaches shareListener.
                        case "MEET_PAGE_SHARING_SWITCHED":
                            if (shareListener != null) {
                                shareListener.onPageSharingSwitched();
                            }

                            break;
                        case "MEET_LASER_POINT_MOVED":
                            if (shareListener != null) {
                                pageId = data.stringValueWithKey("page_id");
                                long px = data.longValueWithKey("laser_px");
                                long py = data.longValueWithKey("laser_py");
                            }
                            break;
                        case "MEET_LASER_POINT_CLEARED":
                            if (shareListener != null) {
                                pageId = data.stringValueWithKey("page_id");
                            }
                            break;
                        case "MEET_VIDEO_STATUS_UPDATE":
                            if (shareListener != null) {
                                pageId = data.stringValueWithKey("page_id");
                                int status = data.intValueWithKey("status");
                                long timestamp = data.longValueWithKey("timestamp");
                            }
                            break;
                        case "MEET_ELAPSED_TIME":
                            int elapsedTime = data.intValueWithKey("elapsed_time");
                            break;
                        case "MEET_RECORDING_UPDATE":
                            int dsStatus = data.intValueWithKey("status");
                            break;
                    }
                }
            }
        }

    }

    /**
     * Removes the local listener and clears the id before sending the request, so replies to the
     * old subscription are no longer delivered, even if the server's unsubscribe later fails.
     */
    private void unsubscribeEvents() {
        Log.w(TAG, "unsubscribeEvents");
        this.sdk.unregisterSubscribeListener(this.subscribeRequestId);
        this.subscribeRequestId = null;
        JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binderId);
        // A one-shot request whose reply is only logged; a failure leaves no state to roll back.
        this.sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestDone()) {
                    Log.d(TAG, "unsubscribeEvents onReponse response=" + response);
                } else {
                    Log.e(TAG, "unsubscribeEvents onResponse response=" + response);
                }

            }
        });
    }
}
