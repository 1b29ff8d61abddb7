/*
 * Reads the "favorites" list property of the entity given to init, either once or as a live
 * subscription, and leaves parsing to subclasses through three abstract handlers. init must run
 * first: every request method only logs a warning and returns, without calling its callback, while
 * no entity is set. subscribe keeps one subscription at a time under a random request id, and
 * cleanup unregisters it. Full-list replies go to handleFavoritesResponse with the caller's
 * callback, while pushed changes go to handleFavoritesUpdate, which reports through the callback
 * stored by init.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsFavoritesInteractor implements FavoritesInteractor {

    private static final Logger logger = LoggerFactory.getLogger(AbsFavoritesInteractor.class);
    /**
     * Looked up from the factory once per instance, when the field is initialised.
     */
    protected MxBinderSdk mBinderSdk = SdkFactory.getBinderSdk();

    /**
     * Cache from feed id to BinderFeed that subclasses fill, so one id keeps mapping to the same
     * object across list replies and pushed changes.
     */
    protected Map<String, BinderFeed> mFeeds = new HashMap<>();
    /**
     * Id of the live subscription; null or empty means no listener is registered.
     */
    private String mSubscribeRequestId;

    /**
     * Receives pushed favorite changes; it is set only by init and may be null.
     */
    protected FavoritesInteractor.OnFavoriteFeedCallback mOnFavoriteFeedCallback;
    protected EntityBase mEntity;

    /* (non-Javadoc)
     * @see com.belrazo.binder.model.interactor.FavoritesInteractor#init(com.belrazo.binder.model.entity.EntityBase, com.belrazo.binder.model.interactor.FavoritesInteractor.OnFavoriteFeedCallback)
     */
    @Override
    public <T extends EntityBase> void init(T entity, OnFavoriteFeedCallback callback) {
        // Both values are simply stored; calling init again swaps the target entity but leaves
        // mFeeds and any live subscription as they are.
        mEntity = entity;
        mOnFavoriteFeedCallback = callback;
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.model.interactor.FavoritesInteractor#subscribe(com.belrazo.binder.model.interactor.Interactor.Callback)
     */
    @Override
    public void subscribe(final Interactor.Callback<List<BinderFeed>> callback) {
        if (mEntity == null) {
            logger.warn("subscribe(), no entity!");
            return;

        }
        // Drops any earlier subscription first, so calling subscribe twice leaves a single
        // registered listener rather than two.
        unsubscribeFavoriteListener();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // The same random string keys the listener and tags the request below, which ties the
        // replies to this listener.
        mSubscribeRequestId = UUID.randomUUID().toString();
        // The listener is registered before the request is sent, so it is already in place when a
        // reply comes back.
        mBinderSdk.registerSubscribeListener(mSubscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestID) {
                handleFavoritesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestID) {
                // Pushed changes are not passed to this method's callback; subclasses report them
                // through mOnFavoriteFeedCallback.
                handleFavoritesUpdate(response);
            }
        });
        req.setRequestId(mSubscribeRequestId);
        req.setObjectId(mEntity.getObjectId());
        // The subscribe flag together with sendLongRequest is what separates this from the
        // one-shot retrieve calls below.
        req.setSubscribe(true);
        req.addDataItem("property", "favorites");
        logger.info("retrieveMentionFeeds(), req={}", req);
        mBinderSdk.sendLongRequest(req);
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.model.interactor.FavoritesInteractor#retrieveFavoriteFeeds(com.belrazo.binder.model.interactor.Interactor.Callback)
     */
    @Override
    public void retrieveFavoriteFeeds(final Interactor.Callback<List<BinderFeed>> callback) {
        if (mEntity == null) {
            logger.warn("retrieveFavoriteFeeds(), no entity!");
            return;

        }
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // The one-shot id is not stored, so cleanup has no effect on a request that is still
        // pending.
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mEntity.getObjectId());
        req.addDataItem("property", "favorites");
        logger.info("retrieveFavoriteFeeds(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestID) {
                handleFavoritesResponse(response, callback);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.model.interactor.FavoritesInteractor#retrieveFavoritesCount(com.belrazo.binder.model.interactor.Interactor.Callback)
     */
    @Override
    public void retrieveFavoritesCount(final Interactor.Callback<Integer> callback) {
        if (mEntity == null) {
            logger.warn("retrieveFavoritesCount(), no entity!");
            return;

        }
        // Sends the same request as retrieveFavoriteFeeds; only the handler differs, turning the
        // reply into a count.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mEntity.getObjectId());
        req.addDataItem("property", "favorites");
        logger.info("retrieveFavoritesCount(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestID) {
                handleFavoritesCountResponse(response, callback);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.model.interactor.FavoritesInteractor#unfavoriteFeed(com.belrazo.binder.model.entity.BinderFeed, com.belrazo.binder.model.interactor.Interactor.Callback)
     */
    @Override
    public void unfavoriteFeed(BinderFeed feed, final Interactor.Callback<Void> callback) {
        logger.info("unfavoriteFeed()");
        // Delegates to a new BinderFeedsInteractorImpl with favorite set to false; mFeeds is not
        // touched here.
        BinderFeedsInteractor interactor = new BinderFeedsInteractorImpl();
        interactor.setFavorite(feed, false, callback);
    }


    /* (non-Javadoc)
     * @see com.belrazo.binder.model.interactor.FavoritesInteractor#cleanup()
     */
    @Override
    public void cleanup() {
        unsubscribeFavoriteListener();
    }

    /**
     * The hook that turns a full-list reply into feeds for the callback.
     */
    protected abstract void handleFavoritesResponse(JsonResponse response, Interactor.Callback<List<BinderFeed>> callback);
    protected abstract void handleFavoritesCountResponse(JsonResponse response, Interactor.Callback<Integer> callback);
    protected abstract void handleFavoritesUpdate(JsonResponse response);


    /**
     * Does nothing when there is no subscription; clearing the id makes a second call a no-op.
     */
    private void unsubscribeFavoriteListener() {
        if (!StringUtils.isEmpty(mSubscribeRequestId)) {
            mBinderSdk.unregisterSubscribeListener(mSubscribeRequestId);
            mSubscribeRequestId = null;
        }
    }

}
