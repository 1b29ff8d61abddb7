/*
 * Handles the three kinds of mention replies that AbsMentionsInteractor hands over: the initial
 * list, a count, and pushed changes. For each "mentionmes" entry the feed id is not the entry id
 * but the "last_feed" property of that entry's binder, read from the SDK, and feeds are cached in
 * the inherited mFeeds map under that feed id. Changes are sorted into added, updated and deleted
 * lists for mOnMentionMeFeedCallback, much like the meets handling. A null response is logged and
 * dropped.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class UserMentionsInteractorImpl extends AbsMentionsInteractor {

    private static final Logger logger = LoggerFactory.getLogger(UserMentionsInteractorImpl.class);

    @Override
    protected void handleMentionsResponse(JsonResponse response, Callback<List<BinderFeed>> callback) {
        // Returning here means the callback is never called, so a caller waiting on it gets no
        // answer.
        if (response == null) {
            logger.warn("no response");
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> dataMentions = data.datasWithKey("mentionmes");
                if (dataMentions != null && !dataMentions.isEmpty()) {
                    for (JsonResponseData item : dataMentions) {
                        String innerBinderId = item.stringValueWithKey("id");
                        // Two mentions whose binders share the same last_feed value map to one
                        // cache key and so to one BinderFeed.
                        String id = mBinderSdk.getPropertyStringValue(innerBinderId,
                                "", "last_feed");
                        // A cached feed is reused so callers see the same object across calls; a
                        // new one is stored with the binder id as its object id.
                        BinderFeed feed = mFeeds.get(id);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setObjectId(innerBinderId);
                            feed.setId(id);
                            mFeeds.put(id, feed);
                        }
                        // The list can hold the same feed twice when two entries resolve to the
                        // same id.
                        feeds.add(feed);
                    }
                }
            }
            // A success with no data or no "mentionmes" entries completes with an empty list
            // rather than an error.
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
    protected void handleMentionsCountResponse(JsonResponse response, Callback<Integer> callback) {
        if (response == null) {
            logger.warn("no response");
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            int count = 0;
            JsonResponseData data = response.getDatas();
            if (data != null) {
                // The count is the number of "mentionmes" entries, and stays 0 when the response
                // has no data.
                count = data.dataSizeWithKey("mentionmes");
            }
            if (callback != null) {
                callback.onCompleted(count);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    protected void handleMentionsUpdate(JsonResponse response) {
        if (response == null) {
            logger.warn("no response");
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            List<BinderFeed> addedArray = null;
            List<BinderFeed> updatedArray = null;
            List<BinderFeed> deletedArray = null;
            if (data != null) {
                List<JsonResponseData> feeds = data.datasWithKey("mentionmes");
                if (feeds != null && !feeds.isEmpty()) {
                    for (JsonResponseData item : feeds) {
                        String innerBinderId = item.stringValueWithKey("id");
                        String id = mBinderSdk.getPropertyStringValue(innerBinderId,
                                "", "last_feed");
                        String operation = item.stringValueWithKey("operation");
                        // ADD reuses or creates the cached feed, UPDATE reports only feeds already
                        // cached, and DELETE removes the feed and reports it only if it was
                        // present; other operations are skipped.
                        if ("ADD".equals(operation)) {
                            BinderFeed feed = mFeeds.get(id);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setObjectId(innerBinderId);
                                feed.setId(id);
                                mFeeds.put(id, feed);
                            }
                            if (addedArray == null) {
                                addedArray = new ArrayList<>();
                            }
                            addedArray.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            BinderFeed feed = mFeeds.get(id);
                            if (feed != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<>();
                                }
                                updatedArray.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderFeed feed = mFeeds.remove(id);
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
            // Runs even when the response had no data, but then every list is null and nothing
            // fires; otherwise it reports in the order created, updated, deleted, only for
            // non-empty lists.
            if (mOnMentionMeFeedCallback != null) {
                if (addedArray != null && !addedArray.isEmpty()) {
                    mOnMentionMeFeedCallback.onMentionFeedsCreated(addedArray);
                }
                if (updatedArray != null && !updatedArray.isEmpty()) {
                    mOnMentionMeFeedCallback.onMentionFeedsUpdated(updatedArray);
                }
                if (deletedArray != null && !deletedArray.isEmpty()) {
                    mOnMentionMeFeedCallback.onMentionFeedsDeleted(deletedArray);
                }
            }
        }
    }
}
