/*
 * Turns favorite-binder replies into BinderFeed objects held in the inherited mFeeds cache. Each
 * feed is keyed by the binder's "last_feed" property read from the SDK, and mInnerBinderMap maps
 * the binder id to that key. handleFavoritesResponse handles a full list and reports every listed
 * feed to the caller. handleFavoritesUpdate applies ADD, UPDATE and DELETE pushes and reports
 * batches to mOnFavoriteFeedCallback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserFavoritesInteractorImpl extends AbsFavoritesInteractor {
    private static final String logTag = AbsFavoritesInteractor.class.getSimpleName();

    @Override
    protected void handleFavoritesResponse(final JsonResponse response,
                                           final Interactor.Callback<List<BinderFeed>> callback) {
        // A null response only logs; the callback is never called, so the caller gets no reply.
        if (response == null) {
            Log.w(logTag, "no response");
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList<BinderFeed>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> dataFavorites = data.datasWithKey("favorites");
                if (dataFavorites != null && !dataFavorites.isEmpty()) {
                    for (JsonResponseData item : dataFavorites) {
                        // The feed key is the binder's "last_feed" value, not the binder id. The
                        // map entry added below lets DELETE later find the feed from the binder id
                        // alone.
                        String innerBinderId = item.stringValueWithKey("id");
                        // find id for last feed
                        String id = mBinderSdk.getPropertyStringValue(innerBinderId, "", "last_feed");
                        // find existing binder feed
                        BinderFeed feed = mFeeds.get(id);
                        // A cached feed is reused as is; mInnerBinderMap is written only when a
                        // new feed is created.
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setObjectId(innerBinderId);
                            feed.setId(id);
                            // add the new feed
                            mFeeds.put(id, feed);
                            // update the map
                            mInnerBinderMap.put(innerBinderId, id);
                        }
                        // Every listed favorite is reported in reply order, whether new or cached.
                        // A success with no favorites yields an empty list.
                        feeds.add(feed);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(feeds);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    protected void handleFavoritesUpdate(final JsonResponse response) {
        if (response == null) {
            Log.w(logTag, "no response");
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        // Non-success pushes are dropped silently, with no log and no callback.
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            List<BinderFeed> updatedFeeds = null;
            List<BinderFeed> addedFeeds = null;
            List<BinderFeed> deletedFeeds = null;
            if (data != null) {
                List<JsonResponseData> feeds = data.datasWithKey("favorites");
                if (feeds != null && !feeds.isEmpty()) {
                    for (JsonResponseData item : feeds) {
                        String innerBinderId = item.stringValueWithKey("id");
                        // find id for last feed
                        String id = mBinderSdk.getPropertyStringValue(innerBinderId, "", "last_feed");
                        String operation = item.stringValueWithKey("operation");

                        // ADD reports the feed as created even when it was already cached.
                        if ("ADD".equals(operation)) {
                            // find existing binder feed
                            BinderFeed feed = mFeeds.get(id);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setObjectId(innerBinderId);
                                feed.setId(id);
                                // add the new feed
                                mFeeds.put(id, feed);
                                // update the map
                                mInnerBinderMap.put(innerBinderId, id);
                            }
                            if (addedFeeds == null) {
                                addedFeeds = new ArrayList<BinderFeed>();
                            }
                            addedFeeds.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            // find existing binder feed
                            BinderFeed feed = mFeeds.get(id);
                            // UPDATE is looked up by the current "last_feed" value, and only
                            // cached feeds are reported.
                            if (feed != null) {
                                if (updatedFeeds == null) {
                                    updatedFeeds = new ArrayList<BinderFeed>();
                                }
                                updatedFeeds.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE resolves the feed through mInnerBinderMap, not the property
                            // value read above; a binder with no mapping is skipped.
                            String feedId = mInnerBinderMap.remove(innerBinderId);
                            if (!StringUtils.isEmpty(feedId)) {
                                BinderFeed feed = mFeeds.remove(feedId);
                                if (feed != null) {
                                    if (deletedFeeds == null) {
                                        deletedFeeds = new ArrayList<BinderFeed>();
                                    }
                                    deletedFeeds.add(feed);
                                }
                            }
                        }
                    }
                }
            }
            // Batches fire as created, updated, then deleted, each only when non-empty. If the
            // reply had no data, all lists stay null and nothing fires.
            if (mOnFavoriteFeedCallback != null) {
                if (addedFeeds != null && !addedFeeds.isEmpty()) {
                    mOnFavoriteFeedCallback.onFavoriteFeedsCreated(addedFeeds);
                }
                if (updatedFeeds != null && !updatedFeeds.isEmpty()) {
                    mOnFavoriteFeedCallback.onFavoriteFeedsUpdated(updatedFeeds);
                }
                if (deletedFeeds != null && !deletedFeeds.isEmpty()) {
                    mOnFavoriteFeedCallback.onFavoriteFeedsDeleted(deletedFeeds);
                }
            }
        }
    }
}
