/*
 * Turns favorites replies into BinderFeed objects, using the mFeeds cache and the mBinderSdk and
 * mOnFavoriteFeedCallback fields inherited from AbsFavoritesInteractor. Each favorite item carries
 * a binder id, and the binder's "last_feed" property, read through the SDK, becomes the feed id
 * and the cache key, while the binder id becomes the feed's object id. Hooks handle the full list,
 * a count and pushed changes, and each one returns silently when the reply is null.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * User favorites interactor
 */
public class UserFavoritesInteractorImpl extends AbsFavoritesInteractor {

    /**
     * Keyed to AbsFavoritesInteractor, so this class's log lines appear under the base class name.
     */
    private static final Logger logger = LoggerFactory.getLogger(AbsFavoritesInteractor.class);

    @Override
    protected void handleFavoritesResponse(JsonResponse response, Interactor.Callback<List<BinderFeed>> callback) {
        if (response == null) {
            logger.warn("no response");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            // Built fresh for each reply, so the callback gets only this reply's favorites in
            // reply order, while mFeeds keeps growing across calls.
            List<BinderFeed> feeds = new ArrayList<BinderFeed>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> dataFavorites = data.datasWithKey("favorites");
                // A success with no favorites still completes, with an empty list.
                if (dataFavorites != null && !dataFavorites.isEmpty()) {
                    for (JsonResponseData item : dataFavorites) {
                        String innerBinderId = item.stringValueWithKey("id");
                        // The last_feed value read here, not the binder id, is the key into
                        // mFeeds.
                        String id = mBinderSdk.getPropertyStringValue(innerBinderId, "", "last_feed");
                        BinderFeed feed = mFeeds.get(id);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setObjectId(innerBinderId);
                            feed.setId(id);
                            mFeeds.put(id, feed);
                        }
                        feeds.add(feed);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(feeds);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    @Override
    protected void handleFavoritesCountResponse(JsonResponse response, Interactor.Callback<Integer> callback) {
        if (response == null) {
            logger.warn("no response");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            // Stays 0 when the reply has no data, so such a success reports 0 rather than an
            // error.
            int count = 0;
            JsonResponseData data = response.getDatas();
            if (data != null) {
                // Counts entries directly, without building feeds or touching mFeeds.
                count = data.dataSizeWithKey("favorites");
            }

            if (callback != null) {
                callback.onCompleted(count);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    @Override
    protected void handleFavoritesUpdate(JsonResponse response) {
        if (response == null) {
            logger.warn("no response");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            List<BinderFeed> updatedArray = null;
            List<BinderFeed> addedArray = null;
            List<BinderFeed> deletedArray = null;
            if (data != null) {
                List<JsonResponseData> feeds = data.datasWithKey("favorites");
                // A missing or empty list leaves all three result lists null, so no callback fires
                // below.
                if (feeds != null && !feeds.isEmpty()) {
                    for (JsonResponseData item : feeds) {
                        String innerBinderId = item.stringValueWithKey("id");
                        // Resolved for every item before its operation is checked, the same way as
                        // in the list handler.
                        String id = mBinderSdk.getPropertyStringValue(innerBinderId, "", "last_feed");
                        String operation = item.stringValueWithKey("operation");
                        // ADD reuses a cached feed when there is one and reports it as created
                        // either way.
                        if ("ADD".equals(operation)) {
                            BinderFeed feed = mFeeds.get(id);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setObjectId(innerBinderId);
                                feed.setId(id);
                                mFeeds.put(id, feed);
                            }

                            if (addedArray == null) {
                                addedArray = new ArrayList<BinderFeed>();
                            }

                            addedArray.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            BinderFeed feed = mFeeds.get(id);
                            if (feed != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<BinderFeed>();
                                }

                                updatedArray.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes the cached feed and reports it; an unknown key is
                            // ignored.
                            BinderFeed feed = mFeeds.remove(id);
                            if (feed != null) {
                                if (deletedArray == null) {
                                    deletedArray = new ArrayList<BinderFeed>();
                                }

                                deletedArray.add(feed);
                            }
                        }
                    }
                }
            }

            // Fires after the whole batch, in the order created, updated, deleted, and only for
            // non-empty lists.
            if (mOnFavoriteFeedCallback != null) {
                if (addedArray != null && !addedArray.isEmpty()) {
                    mOnFavoriteFeedCallback.onFavoriteFeedsCreated(addedArray);
                }

                if (updatedArray != null && !updatedArray.isEmpty()) {
                    mOnFavoriteFeedCallback.onFavoriteFeedsUpdated(updatedArray);
                }

                if (deletedArray != null && !deletedArray.isEmpty()) {
                    mOnFavoriteFeedCallback.onFavoriteFeedsDeleted(deletedArray);
                }
            }
        }
    }
}
