/*
 * Base for favorites interactors. It holds the entity whose favorites are read, sends
 * RETRIEVE_LIST for its favorites property and leaves parsing to subclasses through the two
 * abstract handlers. subscribe keeps one live subscription: its first answer goes to
 * handleFavoritesResponse with the caller's callback, and later pushes go to
 * handleFavoritesUpdate. retrieveFavoriteFeeds asks once and uses the same response handler. init
 * must supply the entity first.
 */
package com.belrazo.binder.model.interactor;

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

public abstract class AbsFavoritesInteractor implements FavoritesInteractor {
    private static final String TAG = "AbsFavoritesInteractor";
    protected MxBinderSdk mBinderSdk;
    /**
     * Caches for subclasses to fill; this class itself only clears them in cleanup.
     */
    protected Map<String, BinderFeed> mFeeds = new HashMap<>();
    protected Map<String, String> mInnerBinderMap = new HashMap<>();
    protected EntityBase mEntity;
    protected OnFavoriteFeedCallback mOnFavoriteFeedCallback;
    /**
     * Request id of the live subscription, or null when none is registered.
     */
    private String subscribeId;

    public AbsFavoritesInteractor() {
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
                                            OnFavoriteFeedCallback callback) {
        this.mEntity = entity;
        this.mOnFavoriteFeedCallback = callback;
    }

    @Override
    public void subscribe(final Interactor.Callback<List<BinderFeed>> callback) {
        // Without an entity the method returns without calling the callback, so a caller waiting
        // on it gets no answer.
        if (mEntity == null) {
            Log.w(TAG, "subscribe(), no entity!");
            return;
        }

        // Any earlier subscription is unregistered first, so pushes for an older request stop
        // reaching this instance.
        unsubscribe();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        subscribeId = UUID.randomUUID().toString();
        mBinderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String subId) {
                handleFavoritesResponse(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String subId) {
                handleFavoritesUpdate(resp);
            }
        });
        // The subscription id doubles as the request id of the subscribe request.
        req.setRequestId(subscribeId);
        req.setObjectId(mEntity.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property",
                "favorites");
        Log.i(TAG, "retrieveMentionFeeds(), req={}", req);
        mBinderSdk.sendLongRequest(req);
    }

    @Override
    public void retrieveFavoriteFeeds(final Interactor.Callback<List<BinderFeed>> callback) {
        if (mEntity == null) {
            Log.w(TAG, "retrieveFavoriteFeeds(), no entity!");
            return;
        }
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mEntity.getObjectId());
        req.addDataItem("property",
                "favorites");
        Log.i(TAG, "retrieveFavoriteFeeds(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                handleFavoritesResponse(resp, callback);
            }
        });
    }

    @Override
    public void removeAllFavorites(Interactor.Callback<Void> callback) {
    }

    @Override
    public void unfavoriteFeed(BinderFeed feed, Interactor.Callback<Void> callback) {
        Log.i(TAG, "unfavoriteFeed()");
        final BinderFeedsInteractorImpl binderFeedsInteractor = new BinderFeedsInteractorImpl();
        binderFeedsInteractor.setFavorite(feed, false, callback);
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
     * Implemented by subclasses to read a full favorites answer and report to the callback. It
     * serves both subscribe and one-off retrieval.
     */
    abstract protected void handleFavoritesResponse(final JsonResponse resp, final Interactor.Callback<List<BinderFeed>> callback);

    /**
     * Implemented by subclasses to apply pushes that arrive after a subscription's first answer.
     */
    abstract protected void handleFavoritesUpdate(final JsonResponse resp);
}
