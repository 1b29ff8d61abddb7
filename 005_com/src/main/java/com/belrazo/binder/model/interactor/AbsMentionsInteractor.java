/*
 * Base for mention interactors. It sends RETRIEVE_LIST for the mentionmes property of the entity
 * given to init and leaves parsing to subclasses through three abstract handlers. subscribe keeps
 * one live subscription: its first answer goes to handleMentionsResponse and later pushes go to
 * handleMentionsUpdate. retrieveMentionFeeds and retrieveMentionFeedsEfficiently each send one
 * request and differ only in which handler reads the answer. removeMention sends
 * USER_REMOVE_MENTIONME for one mention board.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class AbsMentionsInteractor implements MentionsInteractor {
    private static final String TAG = "AbsMentionsInteractor";
    protected MxBinderSdk mBinderSdk;
    /**
     * Caches for subclasses to fill; this class only clears them in cleanup.
     */
    protected Map<String, BinderFeed> mFeeds = new HashMap<>();
    protected Map<String, String> mInnerBinderMap = new HashMap<String, String>();
    protected EntityBase mEntity;
    protected OnMentionFeedCallback mOnMentionMeFeedCallback;
    /**
     * Request id of the live subscription, or null when none is registered.
     */
    private String subscribeId;

    public AbsMentionsInteractor() {
        mBinderSdk = SdkFactory.getBinderSdk();
    }

    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscribeId)) {
            mBinderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    @Override
    public <T extends EntityBase> void init(T entity,
                                            OnMentionFeedCallback callback) {
        this.mEntity = entity;
        this.mOnMentionMeFeedCallback = callback;
    }

    @Override
    public void subscribe(Interactor.Callback<List<BinderFeed>> callback) {
        // The one-argument form always asks for all mentions from the start.
        subscribe(callback, true);
    }

    @Override
    public void subscribe(final Interactor.Callback<List<BinderFeed>> callback, boolean initAll) {
        // Without an entity the method returns without calling the callback.
        if (mEntity == null) {
            Log.w(TAG, "subscribe(), no entity!");
            return;
        }

        // Any earlier subscription is unregistered first, so pushes for an older request stop
        // reaching this instance.
        unsubscribe();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        subscribeId = UUID.randomUUID().toString();
        // The listener is registered under the same id that becomes the request id, before the
        // request is sent.
        mBinderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String subId) {
                handleMentionsResponse(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String subId) {
                handleMentionsUpdate(resp);
            }
        });
        req.setRequestId(subscribeId);
        req.setObjectId(mEntity.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property",
                "mentionmes");
        req.addOptionItem("is_initall_mentiones", initAll);

        Log.i(TAG, "retrieveMentionFeeds(), req={}", req);
        mBinderSdk.sendLongRequest(req);

    }

    @Override
    public void retrieveMentionFeeds(final Interactor.Callback<List<BinderFeed>> callback) {
        if (mEntity == null) {
            Log.w(TAG, "retrieveMentionFeeds(), no entity!");
            return;
        }
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mEntity.getObjectId());
        req.addDataItem("property",
                "mentionmes");
        req.addOptionItem("is_initall_mentiones", true);
        Log.i(TAG, "retrieveMentionFeeds(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                handleMentionsResponse(resp, callback);
            }
        });

    }

    @Override
    public void retrieveMentionFeedsEfficiently(final Interactor.Callback<List<BinderFeed>> callback) {
        if (mEntity == null) {
            Log.w(TAG, "retrieveMentionFeedsEfficiently(), no entity!");
            return;
        }

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mEntity.getObjectId());
        req.addDataItem("property",
                "mentionmes");
        req.addOptionItem("is_initall_mentiones", true);
        Log.i(TAG, "retrieveMentionFeedsEfficiently(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                handleMentionsResponseEfficiently(resp, callback);
            }
        });
    }

    @Override
    public void retrievePagedMentionFeeds(final Interactor.Callback<HashMap<Long, List<BinderFeed>>> callback, long offset, long count) {
    }

    @Override
    public void removeMention(String mentionBoardId, final Interactor.Callback<Void> callback) {
        if (TextUtils.isEmpty(mentionBoardId)) {
            throw new IllegalArgumentException("<mentionBoardId> must not be null!");
        }
        JsonRequest req = new JsonRequest("USER_REMOVE_MENTIONME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mEntity.getObjectId());
        req.addDataItem("mention_board_id", mentionBoardId);
        Log.i(TAG, "removeMention(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                // Success completes the callback with null. Any other code passes the server's
                // error code and description on.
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
    public void removeAllMentions(long fromTime, Interactor.Callback<Void> callback) {
    }

    @Override
    public void cleanup() {
        if (mFeeds != null) {
            mFeeds.clear();
        }
        if (mInnerBinderMap != null) {
            mInnerBinderMap.clear();
        }
        unsubscribe();
    }

    /**
     * Implemented by subclasses to read a full mentions answer for both subscribe and
     * retrieveMentionFeeds.
     */
    abstract protected void handleMentionsResponse(final JsonResponse resp, final Interactor.Callback<List<BinderFeed>> callback);

    /**
     * Implemented by subclasses to read the answer of retrieveMentionFeedsEfficiently.
     */
    abstract protected void handleMentionsResponseEfficiently(final JsonResponse resp, final Interactor.Callback<List<BinderFeed>> callback);

    /**
     * Implemented by subclasses to apply pushes that arrive after a subscription's first answer.
     */
    abstract protected void handleMentionsUpdate(final JsonResponse resp);

}
