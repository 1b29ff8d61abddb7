/*
 * Parses the current user's "mentionmes" data into BinderFeed objects and overrides the response
 * handlers and request methods of AbsMentionsInteractor. Each mention item becomes a feed whose
 * object id is the item id and whose id is that item's "last_feed" property. The feed is cached in
 * the inherited mFeeds under the key itemId + lastFeed, and mInnerBinderMap records lastFeed for
 * each item id. Full-list and paged responses go to a caller's callback, while incremental updates
 * go to the inherited mOnMentionMeFeedCallback. The "efficient" handler builds uncached feeds, and
 * both request methods target mEntity's object id.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class UserMentionsInteractorImpl extends AbsMentionsInteractor {

    private static final String TAG2 = "UserMentionsInteractorImpl";

    @Override
    protected void handleMentionsResponse(JsonResponse response, Interactor.Callback<List<BinderFeed>> callback) {
        if (response == null) {
            Log.w(TAG2, "no response");
            return;
        }
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        Log.d(TAG2, "handleMentionsResponse()");
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            // Success
            List<BinderFeed> feeds = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> mentionItems = datas.datasWithKey("mentionmes");
                if (mentionItems != null && !mentionItems.isEmpty()) {
                    for (JsonResponseData item : mentionItems) {
                        String itemId = item.stringValueWithKey("id");
                        // The last feed id comes from the SDK's property store for that item id,
                        // not from the response item itself.
                        String lastFeed = mBinderSdk.getPropertyStringValue(itemId,
                                "", "last_feed");

                        BinderFeed feed = mFeeds.get(itemId + lastFeed);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setObjectId(itemId);
                            feed.setId(lastFeed);
                            mFeeds.put(itemId + lastFeed, feed);
                            // mInnerBinderMap is written only when a new feed is cached, so for
                            // each item id it holds the last_feed value of the most recently
                            // created entry.
                            mInnerBinderMap.put(itemId, lastFeed);
                        }
                        feeds.add(feed);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(feeds);
            }
        } else {
            // Failed or error
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    protected void handleMentionsResponseEfficiently(JsonResponse response,
                                                     Interactor.Callback<List<BinderFeed>> callback) {
        if (response == null) {
            Log.w(TAG2, "no response");
            return;
        }
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        Log.d(TAG2, "handleMentionsResponseEfficiently()");
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            // Success
            List<BinderFeed> feeds = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> mentionItems = datas.datasWithKey("mentionmes");
                if (mentionItems != null && !mentionItems.isEmpty()) {
                    for (JsonResponseData item : mentionItems) {
                        String itemId = item.stringValueWithKey("id");
                        BinderFeed feed = new BinderFeed();
                        feed.setObjectId(itemId);
                        feeds.add(feed);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(feeds);
            }
        } else {
            // Failed or error
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    protected void handleMentionsUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG2, "no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> createdFeeds = null;
            List<BinderFeed> updatedFeeds = null;
            List<BinderFeed> deletedFeeds = null;

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> mentionItems = datas.datasWithKey("mentionmes");
                if (mentionItems != null && !mentionItems.isEmpty()) {
                    for (JsonResponseData item : mentionItems) {
                        String itemId = item.stringValueWithKey("id");
                        String lastFeed = mBinderSdk.getPropertyStringValue(itemId,
                                "", "last_feed");

                        String operation = item.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            BinderFeed feed = mFeeds.get(itemId + lastFeed);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setObjectId(itemId);
                                feed.setId(lastFeed);
                                mFeeds.put(itemId + lastFeed, feed);
                                mInnerBinderMap.put(itemId, lastFeed);
                            }
                            if (createdFeeds == null) {
                                createdFeeds = new ArrayList<>();
                            }
                            createdFeeds.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            BinderFeed feed = mFeeds.get(itemId + lastFeed);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setObjectId(itemId);
                                feed.setId(lastFeed);
                                mFeeds.put(itemId + lastFeed, feed);
                                mInnerBinderMap.put(itemId, lastFeed);
                            }
                            if (updatedFeeds == null) {
                                updatedFeeds = new ArrayList<>();
                            }
                            updatedFeeds.add(feed);
                        } else if ("DELETE".equals(operation)) {
                            // DELETE finds the cache key through mInnerBinderMap rather than the
                            // current last_feed value, so it matches the key the feed was stored
                            // under even if last_feed has changed since; for example, a stored
                            // "B1" to "F9" entry removes "B1F9". Items with no recorded entry are
                            // not reported.
                            String binderId = mInnerBinderMap.remove(itemId);
                            if (!StringUtils.isEmpty(binderId)) {
                                BinderFeed feed = mFeeds.remove(itemId + binderId);
                                if (feed == null) {
                                    feed = new BinderFeed();
                                    feed.setObjectId(itemId);
                                    feed.setId(lastFeed);
                                    mFeeds.put(itemId + lastFeed, feed);
                                    mInnerBinderMap.put(itemId, lastFeed);
                                }
                                if (deletedFeeds == null) {
                                    deletedFeeds = new ArrayList<>();
                                }
                                deletedFeeds.add(feed);
                            }
                        }
                    }
                }
            }

            // Notifications fire in the order created, updated, deleted, each only for a non-empty
            // list and only when the inherited mOnMentionMeFeedCallback is set.
            if (mOnMentionMeFeedCallback != null) {
                if (createdFeeds != null && !createdFeeds.isEmpty()) {
                    mOnMentionMeFeedCallback.onMentionFeedsCreated(createdFeeds);
                }
                if (updatedFeeds != null && !updatedFeeds.isEmpty()) {
                    mOnMentionMeFeedCallback.onMentionFeedsUpdated(updatedFeeds);
                }
                if (deletedFeeds != null && !deletedFeeds.isEmpty()) {
                    mOnMentionMeFeedCallback.onMentionFeedsDeleted(deletedFeeds);
                }
            }
        }
    }

    @Override
    public void removeAllMentions(long beforeTime, Interactor.Callback<Void> callback) {
        final Interactor.Callback<Void> ret_callback = callback;
        JsonRequest req = new JsonRequest("USER_REMOVE_MENTIONMES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mEntity.getObjectId());
        req.addDataItem("before_time", beforeTime);
        Log.i(TAG2, "removeAllMentions(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (ret_callback != null) {
                        ret_callback.onCompleted(null);
                    }
                } else {
                    if (ret_callback != null) {
                        ret_callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void retrievePagedMentionFeeds(final Interactor.Callback<HashMap<Long, List<BinderFeed>>> callback, long start, long count) {
        if (mEntity == null) {
            Log.w(TAG2, "retrievePagedMentionFeeds(), no entity!");
            return;
        }

        JsonRequest req = new JsonRequest("GET_MENTIONMES_BY_PAGINATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mEntity.getObjectId());
        if(start != -1) {
            req.addDataItem("start", start);
        }

        req.addDataItem("count", count);

        Log.i(TAG2, "retrievePagedMentionFeeds(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String responseId) {
                Log.i(TAG2, "retrievePagedMentionFeeds(), response={}", response);
                handlePagedMentionsResponse(response, callback);
            }
        });
    }

    /**
     * Parses a page with the same get-or-create caching as handleMentionsResponse and wraps it in
     * a single-entry map keyed by the next page start. For example, next_page_start 40 with 20
     * items gives {40: [20 feeds]}, and passing 40 back as start asks for the following page. If
     * the response has no data, the key stays -1, which as a start leaves the start item out of
     * the next request.
     */
    private void handlePagedMentionsResponse(JsonResponse response, Interactor.Callback<HashMap<Long, List<BinderFeed>>> callback) {
        if (response == null) {
            Log.w(TAG2, "no response");
            return;
        }
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        Log.d(TAG2, "handleMentionsResponse()");
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            // Success
            List<BinderFeed> feeds = new ArrayList<>();
            long nextStart = -1;

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> mentionItems = datas.datasWithKey("mentionmes");
                if (mentionItems != null && !mentionItems.isEmpty()) {
                    for (JsonResponseData item : mentionItems) {
                        String itemId = item.stringValueWithKey("id");
                        String lastFeed = mBinderSdk.getPropertyStringValue(itemId,
                                "", "last_feed");

                        BinderFeed feed = mFeeds.get(itemId + lastFeed);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setObjectId(itemId);
                            feed.setId(lastFeed);
                            mFeeds.put(itemId + lastFeed, feed);
                            mInnerBinderMap.put(itemId, lastFeed);
                        }
                        feeds.add(feed);
                    }
                }
                // Read even when the item list is empty, so an empty page can still carry a next
                // start.
                nextStart = datas.longValueWithKey("next_page_start");
            }
            HashMap<Long, List<BinderFeed>> result = new HashMap<>();
            result.put(nextStart, feeds);
            if (callback != null) {
                callback.onCompleted(result);
            }
        } else {
            // Failed or error
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
}
