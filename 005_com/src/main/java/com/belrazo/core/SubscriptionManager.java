/*
 * Tracks the user's subscription boards and serves the quick-link feeds posted on them. The base
 * subscription class supplies board lists through parseRetrieveResponse and
 * parseSubscribeResponse, which both skip generic subscription boards. fetchFeeds reuses a cached
 * feeds interactor for each binder id. On first use it loads the binder instead, and its
 * BinderLoadCallback creates and caches that interactor and forwards feed events to registered
 * OnSubscriptionListeners. Both fetch paths return only feeds whose comment rich text is a JSON
 * card of type "quicklink", and they return an empty list when the group has subscriptions turned
 * off.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.util.CoreSdkUtils;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public final class SubscriptionManager extends ObjectSubscriptionBase<UserBinder> {
    public interface OnSubscriptionListener {
        void onSubscriptionFeedsCreated(List<BinderFeed> feeds);

        void onSubscriptionFeedsUpdated(List<BinderFeed> feeds);

        void onSubscriptionFeedsDeleted(List<BinderFeed> feeds);
    }

    private static final String LOG_TAG = "SubscriptionManager";

    /**
     * Package-private so FeedEventForwarder can iterate it. Being a set, a listener added twice is
     * held and notified once.
     */
    final Set<OnSubscriptionListener> subscriptionListeners = new ArraySet<>();
    /**
     * Keyed by binder object id and kept only so cleanup can release each interactor. A second
     * load for the same id replaces the earlier entry.
     */
    private Map<String, BinderInteractor> binderInteractors = new HashMap();
    /**
     * Filled by BinderLoadCallback once a load succeeds. fetchFeeds uses the presence of an entry
     * to choose between retrieving again and loading the binder.
     */
    Map<String, BinderFeedsInteractor> feedsInteractors = new HashMap();

    public SubscriptionManager(@NonNull MxBinderSdk sdk) {
        super(sdk, sdk.getUserId(), "subscription_boards");
    }

    /**
     * The interactor is given its callback before load is called, so the load result reaches
     * BinderLoadCallback. The result arrives later, and only then does a feeds interactor exist
     * for this binder.
     */
    private void loadSubscriptionBinder(BinderObject binderObject,
                                        final Interactor.Callback<List<BinderFeed>> callback) {
        BinderInteractorImpl mBinderInteractor = new BinderInteractorImpl();
        mBinderInteractor.init(new BinderLoadCallback(this, binderObject, callback));
        mBinderInteractor.load(binderObject.getObjectId(), null);

        binderInteractors.put(binderObject.getObjectId(), mBinderInteractor);
    }

    /**
     * Never returns null: null or empty input gives an empty list. Matching feeds keep their input
     * order.
     */
    List<BinderFeed> filterQuickLinkFeeds(Collection<BinderFeed> feeds) {
        List<BinderFeed> quickLinkFeeds = new ArrayList<>(3);
        if (feeds != null) {
            for (BinderFeed feed : feeds) {
                if (isQuickLink(feed)) {
                    quickLinkFeeds.add(feed);
                }
            }
        }
        return quickLinkFeeds;
    }

    private boolean isQuickLink(BinderFeed feed) {
        if (feed == null || feed.getBinderComment() == null) {
            return false;
        }
        BinderComment comment = feed.getBinderComment();
        if (comment == null) {
            return false;
        }

        String richText = comment.getRichText();
        Log.d(LOG_TAG, "isQuickLink: richText={}", richText);
        if (TextUtils.isEmpty(richText)) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(richText);
            JSONObject cardJson = json.optJSONObject("card");
            Log.d(LOG_TAG, "parseQuickLink: card={}", cardJson);
            if (cardJson == null) {
                return false;
            }
            // optString yields an empty string when "type" is absent, so a card without a type
            // falls through to false.
            String cardType = cardJson.optString("type");
            if ("quicklink".equals(cardType)) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds one UserBinder per data item from its "id", drops generic subscription boards and
     * keeps the response order. mObjects is not touched here.
     */
    @Override
    protected Collection<UserBinder> parseRetrieveResponse(
            @NonNull Collection<JsonResponseData> dataItems) {
        final Collection<UserBinder> result = new ArrayList<>();
        for (JsonResponseData data : dataItems) {
            final String objectId = data.stringValueWithKey("id");
            UserBinder binder = new UserBinder(mObjectId, objectId);
            if (!CoreSdkUtils.isGenericSubscriptionBoard(binder)) {
                result.add(binder);
            }
        }
        return result;
    }

    @Override
    protected void parseSubscribeResponse(@NonNull Collection<JsonResponseData> dataItems,
                                          @NonNull Collection<UserBinder> stored,
                                          @NonNull Collection<UserBinder> updated,
                                          @NonNull Collection<UserBinder> removed) {
        // Each item is checked for a generic subscription board before its operation is read, so
        // such boards never enter mObjects or any of the three output collections.
        for (JsonResponseData data : dataItems) {
            final String objectId = data.stringValueWithKey("id");
            final UserBinder binder = new UserBinder(mObjectId, objectId);
            if (CoreSdkUtils.isGenericSubscriptionBoard(binder)) {
                continue;
            }
            final String operation = data.stringValueWithKey("operation");
            // ADD and UPDATE are handled alike: membership in mObjects, by UserBinder equality,
            // decides the outcome. An UPDATE for an unknown binder is therefore added and reported
            // as stored. Any other or missing operation value is ignored.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (mObjects.contains(binder)) {
                    updated.add(binder);
                } else {
                    mObjects.add(binder);
                    stored.add(binder);
                }
            } else if ("DELETE".equals(operation)) {
                // Every equal entry is removed through the iterator, so the loop keeps going
                // without a ConcurrentModificationException. The instance already held in mObjects
                // is what gets reported as removed.
                Iterator<UserBinder> iterator = mObjects.iterator();
                while (iterator.hasNext()) {
                    UserBinder binder2 = iterator.next();
                    if (binder.equals(binder2)) {
                        iterator.remove();
                        removed.add(binder2);
                    }
                }
            }
        }
    }

    /**
     * Runs the base cleanup first, then calls cleanup on every cached interactor before emptying
     * each map. Listeners are dropped as well, so callers must register again after cleanup.
     */
    @Override
    protected void cleanup() {
        super.cleanup();

        for (Map.Entry<String, BinderInteractor> entry : binderInteractors.entrySet()) {
            entry.getValue().cleanup();
        }
        binderInteractors.clear();

        for (Map.Entry<String, BinderFeedsInteractor> entry : feedsInteractors.entrySet()) {
            entry.getValue().cleanup();
        }
        feedsInteractors.clear();

        subscriptionListeners.clear();
    }

    public void addSubscriptionListener(OnSubscriptionListener l) {
        subscriptionListeners.add(l);
    }

    public void removeSubscriptionListener(OnSubscriptionListener l) {
        subscriptionListeners.remove(l);
    }

    /**
     * With subscriptions disabled or no group object, the callback gets an empty list at once on
     * the calling thread. Otherwise the result is asynchronous: a cached interactor retrieves
     * again, and an uncached binder is loaded first. Either way only quick-link feeds reach the
     * callback.
     */
    public void fetchFeeds(UserBinder userBinder, final Interactor.Callback<List<BinderFeed>> callback) {
        Log.d(LOG_TAG, "fetchFeeds(), userBinder={}", userBinder);
        GroupObject groupObject = MEPCoreManager.getInstance().getGroupManager().getGroupObject();
        if (groupObject != null && groupObject.isSubscriptionEnabled()) {
            BinderFeedsInteractor feedsInteractor;
            // The lookup key is the binder id. That same id is set on the BinderObject below and
            // used as the key by BinderLoadCallback, so once a load succeeds, later calls take
            // this branch.
            if ((feedsInteractor = feedsInteractors.get(userBinder.getBinderId())) != null) {
                feedsInteractor.retrieveFeeds(0L, Integer.MAX_VALUE, null, new Interactor.Callback<Collection<BinderFeed>>() {
                    @Override
                    public void onCompleted(Collection<BinderFeed> feeds) {
                        if (callback != null) {
                            callback.onCompleted(filterQuickLinkFeeds(feeds));
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (callback != null) {
                            callback.onError(errorCode, message);
                        }
                    }
                });
            } else {
                // Only the object id is set, because loading needs nothing else from this object.
                BinderObject binderObject = new BinderObject();
                binderObject.setObjectId(userBinder.getBinderId());
                loadSubscriptionBinder(binderObject, callback);
            }
        } else {
            if (callback != null) {
                callback.onCompleted(Collections.emptyList());
            }
        }
    }

    /**
     * Collects quick-link feeds across all subscriptions. The latch is never awaited and serves
     * only as a counter of outstanding responses, one per subscription. An error still counts down
     * and adds nothing. Example: with three subscriptions where one fails and two return 1 and 2
     * quick links, the callback receives 3 feeds after the third response.
     */
    public void fetchFeeds(final Interactor.Callback<List<BinderFeed>> callback) {
        GroupObject groupObject = MEPCoreManager.getInstance().getGroupManager().getGroupObject();
        if (groupObject == null || !groupObject.isSubscriptionEnabled()) {
            if (callback != null) {
                callback.onCompleted(Collections.emptyList());
            }
            return;
        }

        // retrieve() comes from the base class. A null or empty result ends the call with an empty
        // list, so the latch is never built with a count of zero.
        final List<UserBinder> subscriptions = retrieve();
        if (subscriptions == null || subscriptions.isEmpty()) {
            if (callback != null) {
                callback.onCompleted(Collections.emptyList());
            }
            return;
        }

        final CountDownLatch latch = new CountDownLatch(subscriptions.size());
        // This list is shared by all per-subscription callbacks and is handed to the caller as is.
        final ArrayList<BinderFeed> feeds = new ArrayList<>(3);
        Log.d(LOG_TAG, "fetchFeeds(), subscriptions size={}", subscriptions.size());
        for (UserBinder sub : subscriptions) {
            fetchFeeds(sub, new Interactor.Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> feedList) {
                    Log.d(LOG_TAG, "fetchFeeds() onCompleted, feed size={}", feedList.size());
                    feeds.addAll(feedList);
                    latch.countDown();
                    // The count reaches zero only after the last outstanding response, whether
                    // that response succeeded or failed. The caller's callback is invoked then.
                    if (latch.getCount() == 0 && callback != null) {
                        callback.onCompleted(feeds);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(LOG_TAG, "fetchFeeds: count={}, errorCode={}, message={}", latch.getCount(), errorCode, message);
                    latch.countDown();
                    if (latch.getCount() == 0 && callback != null) {
                        callback.onCompleted(feeds);
                    }
                }
            });
        }
    }
}
