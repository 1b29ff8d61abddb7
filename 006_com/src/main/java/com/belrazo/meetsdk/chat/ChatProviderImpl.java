/*
 * Keeps a local copy of one binder's chat comments and sends create and delete comment requests
 * through MxBinderSdk. Setting the event listener registers a subscription under this instance's
 * request id and sends a long-running RETRIEVE_LIST request for the "comments" property. Each
 * successful reply or pushed update goes to onChatsOperated, which merges the items into an id map
 * and an ordered list and hands newly added messages to the listener. sendMessage, quitChat and
 * getMessages first check the component-valid flag, and quitChat clears it. cleanup ends the
 * subscription, drops the SDK, interactor and listeners, and empties the cached messages.
 */
package com.belrazo.meetsdk.chat;

import com.belrazo.binder.model.entity.MxChatMessage;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.Log;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.ChatProvider;
import com.belrazo.meetsdk.error.InternalErrors;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponentValid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implementation of ChatProvider to provide chat functionality.
 *
 */
public class ChatProviderImpl implements ChatProvider, MxComponentValid{
    private final static String TAG = ChatProviderImpl.class.getSimpleName();

    private OnChatEventListener mEventListener;
    private OnChatLeftListener mChatLeftListener;
    private LiveSessionInteractor mLiveSessionInteractor;
    private MxBinderSdk mBinderSdk;
    /**
     * Lookup of cached messages by comment id; it holds the same objects as mMessages, which keeps
     * them in arrival order.
     */
    private Map<String, ChatMessage> mMessageIds = new HashMap<String,ChatMessage>();
    /**
     * Arrival-ordered cache; getMessages hands out copies, never this list itself.
     */
    private List<ChatMessage> mMessages = new ArrayList<ChatMessage>();
    /**
     * One random id per instance, used both as the subscription request's id and as the key for
     * unregistering its listener in cleanup.
     */
    private String mRequestId;
    /**
     * Starts false, so sendMessage and quitChat fail and getMessages returns an empty list until
     * setComponentValid(true) is called.
     */
    private boolean mComponentValid = false;

    @Override
    public void setComponentValid(boolean isValid) {
        mComponentValid = isValid;
    }

    @Override
    public boolean isComponentValid() {
        return mComponentValid;
    }

    public ChatProviderImpl(MxBinderSdk sdk, LiveSessionInteractor liveSessionInteractor){
        Log.w(TAG, "ChatProviderImpl ");
        mBinderSdk = sdk;
        mLiveSessionInteractor = liveSessionInteractor;
        // No subscription is made here; it starts only when setOnChatEventListener is called.
        mRequestId = UUID.randomUUID().toString();
    }

    public void setChatLeftListener(OnChatLeftListener listener) {
        mChatLeftListener = listener;
    }

    public void setOnChatEventListener(OnChatEventListener listener) {
        Log.w(TAG, "setOnChatEventListener listener=" + listener);
        mEventListener = listener;
        // Subscribing here means a second call repeats the RETRIEVE_LIST request and registration
        // under the same mRequestId.
        subscribeChatMessages();
    }

    public void cleanup(){
        Log.w(TAG, "cleanup, mEventLisener=" + mEventListener + " mLiveSessionInteractor=" + mLiveSessionInteractor + " mBinderSdk=" + mBinderSdk);
        mEventListener = null;
        mChatLeftListener = null;
        mLiveSessionInteractor = null;
        // The SDK is nulled after unregistering, so a second cleanup call skips the unregister
        // step.
        if (mBinderSdk != null) {
            mBinderSdk.unregisterSubscribeListener(mRequestId);
            mBinderSdk = null;
        }
        mMessageIds.clear();
        mMessages.clear();
    }

    @Override
    public void sendMessage(String msg, final ApiCallback<Void> callback) {

        // An invalid component fails with code 6, whose mapped message in SessionErrorImp
        // describes a quit or stopped component; the error is logged whether or not a callback is
        // given.
        if(false == mComponentValid){
            if(null != callback)
                callback.onFailed(SessionErrorImp.getError(6));
            Log.e(TAG,"sendMessage failed because of invalid component");
            return;
        }

        // With a callback the failure carries code 7 (ERR_INTERNAL_SDK_NOT_INIT) and explicit
        // text, because SessionErrorImp has no mapped message for 7; without one it is only
        // logged.
        if (mBinderSdk == null) {
            if(callback != null)
                callback.onFailed(SessionErrorImp.getError(InternalErrors.ERR_INTERNAL_SDK_NOT_INIT, "Internal SDK isn't initialized"));
            else
                Log.e(TAG, "sendChat InternalSDK isn't initialized!");
            return;
        }

        JsonRequest request = new JsonRequest("CREATE_COMMENT");
        // Each send gets a fresh request id, unlike the subscription, which reuses mRequestId; the
        // comment goes to the interactor's binder as the "text" item.
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mLiveSessionInteractor.getBinderId());
        request.addDataItem("text", msg);

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse response, String requestId) {
                // Success completes with null to match ApiCallback<Void>; a failure passes the
                // server's error code and description through unchanged.
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                    } else {
                        Log.e(TAG, "sendChat failed to send response=" + response);
                    }
                }
            }
        });
    }

    /**
     * The callback must be non-null and the message must be an MxChatMessage, since its id is read
     * through a cast and sent as "comment_id".
     */
    public void deleteChat(ChatMessage message, final ApiCallback<Boolean> callback) {
        if (mBinderSdk == null) {
            callback.onFailed(SessionErrorImp.getError(InternalErrors.ERR_INTERNAL_SDK_NOT_INIT, "Internal SDK isn't initialized"));
            return;
        }

        JsonRequest request = new JsonRequest("DELETE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mLiveSessionInteractor.getBinderId());
        request.addDataItem("comment_id", ((MxChatMessage)message).getId());

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    // Completes with true on success; the local cache is not touched here.
                    callback.onCompleted(true);
                } else {
                    callback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                }
            }
        });
    }

    @Override
    public void quitChat(final ApiCallback<Void> callback) {

        // A second quitChat after a successful one also fails here with code 6, because the first
        // one cleared the flag.
        if(false == mComponentValid){
            if(null != callback)
                callback.onFailed(SessionErrorImp.getError(6));
            Log.e(TAG,"quitChat failed because of invalid component");
            return;
        }

        // leaving the chat locally
        mComponentValid = false;
        // No server request is sent; the flag is cleared before notifying, so the left listener
        // and callback already see a component on which sendMessage fails and getMessages returns
        // empty.
        if(null != mChatLeftListener) {
            mChatLeftListener.onChatLeft();
        }

        if(null != callback)
            callback.onCompleted(null);
    }

    @Override
    public List<ChatMessage> getMessages() {
        // Both branches return a new list, so a caller changing the result never changes
        // mMessages.
        if(false == mComponentValid){
            return new ArrayList<ChatMessage>();
        }

        return new ArrayList<ChatMessage>(mMessages);
    }

    private void subscribeChatMessages() {
        JsonRequest longRequest = new JsonRequest("RETRIEVE_LIST");
        longRequest.setRequestId(mRequestId);
        longRequest.setObjectId(mLiveSessionInteractor.getBinderId());
        longRequest.setSubscribe(true);
        longRequest.addDataItem("property", "comments");

        // The listener is registered before the long request is sent, so the first reply under
        // mRequestId already has a handler; both the initial reply and later pushes feed
        // onChatsOperated, and failures are only logged.
        mBinderSdk.registerSubscribeListener(mRequestId, new MxBinderSdk.OnSubscribeListener() {
            public void onExecute(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    onChatsOperated(response.getDatas());
                } else {
                    Log.w(TAG, "onExecute error!");
                }
            }

            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    onChatsOperated(response.getDatas());

                } else {
                    Log.w(TAG,"onResponse invalid response!");
                }
            }
        });
        mBinderSdk.sendLongRequest(longRequest);
    }

    private void onChatsOperated(JsonResponseData respData) {
        // Each item under "comments" carries an "id" and an "operation"; the binder id is read
        // once for all messages built in this batch.
        List<JsonResponseData> lstJsonChats = respData.datasWithKey("comments");
        List<ChatMessage> addedMessages = new ArrayList<ChatMessage>();
        List<ChatMessage> updatedMessages = new ArrayList<ChatMessage>();
        List<ChatMessage> deletedMessages = new ArrayList<ChatMessage>();
        String binderObjectId = mLiveSessionInteractor.getBinderId();

        for (JsonResponseData data : lstJsonChats) {
            String chatItemId = data.stringValueWithKey("id");
            String operation = data.stringValueWithKey("operation");
            // An id not yet in the map is handled as an addition whatever its operation, so a
            // DELETE or UPDATE for an unknown id also creates and appends a message; ADD for a
            // known id builds a new message object and replaces the map entry.
            ChatMessage chat = mMessageIds.get(chatItemId);
            if (chat == null || "ADD".equals(operation)) {
                chat = new MxChatMessage(mBinderSdk, binderObjectId, chatItemId);
                addedMessages.add(chat);
                mMessageIds.put(chatItemId, chat);
                mMessages.add(chat);

            } else if ("DELETE".equals(operation)) {
                // Removes the message from the map and then the same object from the list, so both
                // caches stay in step.
                ChatMessage msg = mMessageIds.remove(chatItemId);
                if (msg != null) {
                    mMessages.remove(msg);
                    deletedMessages.add(msg);
                }

            } else if ("UPDATE".equals(operation)) {
                ChatMessage msg = mMessageIds.get(chatItemId);
                if (msg != null) {
                    updatedMessages.add(chat);
                }
            } else {
                // Reached only for a known id whose operation is not ADD, DELETE or UPDATE; the
                // item is ignored.
                Log.e(TAG,"onChatsOperated Invalid Chat!!!");
            }
        }

        // The caches are updated in the loop before this check, so without a listener messages are
        // still stored but nothing is delivered.
        if(mEventListener == null) {
            Log.e(TAG,"onChatsOperated NO Event Listener!");
            return;
        }

        // Only added messages are delivered, in one batch, and only when there is at least one.
        if(addedMessages.size() > 0)
            mEventListener.onReceiveMessages(this, addedMessages);
    }


    /**
     * Called synchronously by quitChat after the component flag is cleared and before its callback
     * completes.
     */
    public static interface OnChatLeftListener{
        public void onChatLeft();
    }
}
