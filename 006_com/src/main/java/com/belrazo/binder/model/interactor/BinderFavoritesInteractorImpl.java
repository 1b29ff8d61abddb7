/*
 * Turns favorites replies into BinderFeed objects, reading only each entry's "id" and stamping it
 * with the entity's object id. It goes through the inherited mFeeds cache, so a given id yields
 * the same object from a full list, an ADD push or a DELETE push. Pushed changes are sorted into
 * added, updated and deleted lists and then reported through mOnFavoriteFeedCallback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class BinderFavoritesInteractorImpl extends AbsFavoritesInteractor {
    private static final Logger logger = LoggerFactory.getLogger(BinderFavoritesInteractorImpl.class);

    @Override
    protected void handleFavoritesResponse(JsonResponse response, Interactor.Callback<List<BinderFeed>> callback) {
        // A null response is logged and dropped, and the callback is not called in that case.
        if (response == null) {
            logger.warn("no response");
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        // Any code other than SUCCESS goes to onError with the server's error code and
        // description.
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> dataFavorites = data.datasWithKey("favorites");
                if (dataFavorites != null && !dataFavorites.isEmpty()) {
                    for (JsonResponseData item : dataFavorites) {
                        BinderFeed feed;
                        String id = item.stringValueWithKey("id");
                        // Reuses the cached feed, or else creates and caches it; if an id appears
                        // twice in one list, the same object is added twice.
                        feed = mFeeds.get(id);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setObjectId(mEntity.getObjectId());
                            feed.setId(id);
                            mFeeds.put(id, feed);
                        }
                        feeds.add(feed);
                    }
                }
            }
            // A missing or empty "favorites" array still completes, with an empty list.
            if (callback != null) callback.onCompleted(feeds);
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
            int count = 0;
            JsonResponseData data = response.getDatas();
            if (data != null) {
                // The count is the number of entries under "favorites", or 0 without data; the
                // cache is not updated.
                count = data.dataSizeWithKey("favorites");
            }
            if (callback != null) callback.onCompleted(count);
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
            // Each list is created lazily and stays null when its operation never occurs.
            List<BinderFeed> updatedArray = null;
            List<BinderFeed> addedArray = null;
            List<BinderFeed> deletedArray = null;

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> feeds = data.datasWithKey("favorites");
                if (feeds != null && !feeds.isEmpty()) {
                    for (JsonResponseData item : feeds) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        BinderFeed feed;
                        if ("ADD".equals(operation)) {
                            feed = mFeeds.get(id);
                            // An ADD for an id that no earlier list reply produced creates and
                            // caches a new feed, just as a full-list reply would.
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setObjectId(mEntity.getObjectId());
                                feed.setId(id);
                                mFeeds.put(id, feed);
                            }
                            if (addedArray == null) {
                                addedArray = new ArrayList<>();
                            }
                            addedArray.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            feed = mFeeds.get(id);
                            // An UPDATE for an id not in the cache is ignored and never reported.
                            if (feed != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<>();
                                }
                                updatedArray.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // A DELETE evicts the entry from the cache; unknown ids, and
                            // operations other than ADD, UPDATE and DELETE, are skipped.
                            feed = mFeeds.remove(id);
                            if (feed != null) {
                                if (deletedArray == null) {
                                    deletedArray = new ArrayList<>();
                                }
                                deletedArray.add(feed);
                            }
                        }
                    }
                }
            }
            // Callbacks fire in the order created, updated, deleted, and only for non-empty lists.
            // For example, with x uncached and y cached, the pushes ADD x, DELETE y and UPDATE z
            // (uncached) give onFavoriteFeedsCreated([x]) and onFavoriteFeedsDeleted([y]), with no
            // update call. The cache changes even when no callback is set.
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
