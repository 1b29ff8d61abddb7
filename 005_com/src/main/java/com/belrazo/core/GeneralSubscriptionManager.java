/*
 * Keeps the signed-in user's subscription boards and collects their feeds whose rich text holds a
 * card of type "general". The base class parses board lists and change pushes, which fill mObjects
 * with only the boards CoreSdkUtils accepts. For each board, fetchFeeds loads a binder interactor
 * on first use and then a feeds interactor; callers that arrive during that load wait in a
 * per-binder queue served by the first retrieval. Feed changes from every loaded board are passed
 * to registered listeners. The no-board fetchFeeds fans out to every board and replies when all
 * have answered, and cleanup drops every interactor, queue and listener.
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
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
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

/**
 * Items are UserBinder objects built from the signed-in user id, and the base is given the string
 * "subscription_boards" as it stands.
 */
public final class GeneralSubscriptionManager extends ObjectSubscriptionBase<UserBinder> {
    private static final String TAG4 = "GeneralSubscriptionManager";

    /**
     * The same listener hears changes from every loaded board, and the lists carry no board id, so
     * callers must tell boards apart from the feeds themselves.
     */
    public interface OnSubscriptionListener {
        void onSubscriptionFeedsCreated(List<BinderFeed> feeds);

        void onSubscriptionFeedsUpdated(List<BinderFeed> feeds);

        void onSubscriptionFeedsDeleted(List<BinderFeed> feeds);
    }

    /**
     * An entry here means a load for that binder id was started, while the matching
     * feedsInteractors entry appears only after that load succeeded.
     */
    Map<String, BinderInteractor> binderInteractors = new HashMap<>();
    Map<String, BinderFeedsInteractor> feedsInteractors = new HashMap<>();
    /**
     * Callbacks waiting on a binder's first feed retrieval, keyed by binder id; takePending
     * removes the whole list, so each queued callback is answered once.
     */
    private final Map<String, List<Interactor.Callback<List<BinderFeed>>>> pendingCallbacks = new HashMap<>();
    /**
     * An ArraySet, so adding the same listener twice registers it once.
     */
    final Set<OnSubscriptionListener> subscriptionListeners = new ArraySet<>();

    public GeneralSubscriptionManager(@NonNull MxBinderSdk sdk) {
        super(sdk, sdk.getUserId(), "subscription_boards");
    }

    /**
     * Queues the callback, then starts a load only if no binder interactor exists yet; a second
     * caller during the load just joins the queue and is answered by the first load's result.
     */
    private void ensureBinderInteractor(final BinderObject binder, final Interactor.Callback<List<BinderFeed>> callback) {
        final String binderId = binder.getObjectId();
        BinderInteractor binderInteractor = binderInteractors.get(binderId);
        List<Interactor.Callback<List<BinderFeed>>> waiting = pendingCallbacks.get(binderId);
        // The queue is created even for a null callback, and takePending later removes it either
        // way.
        if (waiting == null) {
            waiting = new ArrayList<>();
            pendingCallbacks.put(binderId, waiting);
        }
        if (callback != null) {
            waiting.add(callback);
        }
        if (binderInteractor == null) {
            binderInteractor = new BinderInteractorImpl();
            binderInteractor.init(new BinderInteractor.BinderCallbackAdapter() {
                @Override
                public void onBinderLoadSuccess(boolean result) {
                    // Built only once the binder has loaded, and bound to the same BinderObject
                    // the caller passed in.
                    BinderFeedsInteractor feedsInteractor = new BinderFeedsInteractorImpl();
                    feedsInteractor.init(binder, new BinderFeedsInteractor.BinderFeedCallbackAdapter() {
                        @Override
                        public void onBinderFeedsCreated(List<BinderFeed> feeds) {
                            for (OnSubscriptionListener l : subscriptionListeners) {
                                l.onSubscriptionFeedsCreated(feeds);
                            }
                        }

                        @Override
                        public void onBinderFeedsUpdated(List<BinderFeed> feeds) {
                            for (OnSubscriptionListener l : subscriptionListeners) {
                                l.onSubscriptionFeedsUpdated(feeds);
                            }
                        }

                        @Override
                        public void onBinderFeedsDeleted(List<BinderFeed> feeds) {
                            for (OnSubscriptionListener l : subscriptionListeners) {
                                l.onSubscriptionFeedsDeleted(feeds);
                            }
                        }
                    });
                    // The feed subscription drives the three listener callbacks above, and the
                    // retrieval that follows asks for the whole range from 0 to Integer.MAX_VALUE.
                    feedsInteractor.subscribeAllFeeds(null);
                    feedsInteractor.retrieveFeeds(0L, Integer.MAX_VALUE, null, new Interactor.Callback<Collection<BinderFeed>>() {
                        @Override
                        public void onCompleted(Collection<BinderFeed> feeds) {
                            for (Interactor.Callback<List<BinderFeed>> c : takePending(binderId)) {
                                // Filtering runs once per waiting callback, so each one gets its
                                // own list.
                                c.onCompleted(filterGeneralFeeds(feeds));
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            for (Interactor.Callback<List<BinderFeed>> c : takePending(binderId)) {
                                c.onError(errCode, errMsg);
                            }
                        }
                    });
                    // Until this put, fetchFeeds for this board still goes through
                    // ensureBinderInteractor and queues the caller.
                    feedsInteractors.put(binderId, feedsInteractor);
                }

                @Override
                public void onBinderLoadFailed(int errCode, String errMsg) {
                    // Removing the interactor lets a later fetchFeeds start a fresh load for this
                    // binder.
                    binderInteractors.remove(binderId);
                    for (Interactor.Callback<List<BinderFeed>> c : takePending(binderId)) {
                        c.onError(errCode, errMsg);
                    }
                }
            });
            binderInteractor.load(binderId, null);
            binderInteractors.put(binderId, binderInteractor);
        }
    }

    /**
     * Returns an empty list when nothing is queued, so the callers' loops do nothing.
     */
    private List<Interactor.Callback<List<BinderFeed>>> takePending(String binderId) {
        List<Interactor.Callback<List<BinderFeed>>> waiting = pendingCallbacks.remove(binderId);
        return waiting != null ? waiting : Collections.<Interactor.Callback<List<BinderFeed>>>emptyList();
    }

    private List<BinderFeed> filterGeneralFeeds(Collection<BinderFeed> collection) {
        // The capacity of 3 is only a starting size; the list grows as needed.
        List<BinderFeed> generalFeeds = new ArrayList<>(3);
        if (collection != null) {
            for (BinderFeed feed : collection) {
                if (isGeneralFeed(feed)) {
                    generalFeeds.add(feed);
                }
            }
        }
        return generalFeeds;
    }

    /**
     * The rich text must be JSON holding a "card" object whose "type" is "general":
     * {"card":{"type":"general"}} gives true, {"card":{"type":"note"}} or no "card" gives false,
     * and text that is not JSON throws JSONException and gives false.
     */
    private boolean isGeneralFeed(BinderFeed feed) {
        if (feed == null || feed.getBinderComment() == null) {
            return false;
        }

        BinderComment comment = feed.getBinderComment();
        if (null == comment) {
            return false;
        }

        String richText = comment.getRichText();
        Log.d(TAG4, "isGeneralFeed: richText={}", richText);
        if (TextUtils.isEmpty(richText)) {
            return false;
        }

        try {
            JSONObject jCard = new JSONObject(richText).optJSONObject("card");
            Log.d(TAG4, "parseGeneralFeed: card={}", jCard);
            return jCard != null && "general".equals(jCard.optString("type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected Collection<UserBinder> parseRetrieveResponse(@NonNull Collection<JsonResponseData> datas) {
        Collection<UserBinder> boards = new ArrayList<>();
        for (JsonResponseData data : datas) {
            String id = data.stringValueWithKey("id");
            UserBinder ub = new UserBinder(mObjectId, id);
            if (CoreSdkUtils.isGenericSubscriptionBoard(ub)) {
                boards.add(ub);
            }
        }
        return boards;
    }

    @Override
    protected void parseSubscribeResponse(@NonNull Collection<JsonResponseData> datas,
                                          @NonNull Collection<UserBinder> added,
                                          @NonNull Collection<UserBinder> updated,
                                          @NonNull Collection<UserBinder> removed) {
        // ADD and UPDATE are handled alike: a board already in mObjects, by UserBinder.equals,
        // goes to updated, otherwise it is added to mObjects and reported as added. DELETE removes
        // every equal entry, and any other operation is ignored.
        for (JsonResponseData data : datas) {
            String id = data.stringValueWithKey("id");
            UserBinder ub = new UserBinder(mObjectId, id);
            if (!CoreSdkUtils.isGenericSubscriptionBoard(ub)) {
                continue;
            }

            String operation = data.stringValueWithKey("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (mObjects.contains(ub)) {
                    updated.add(ub);
                } else {
                    mObjects.add(ub);
                    added.add(ub);
                }
            } else if ("DELETE".equals(operation)) {
                // Removing through the iterator keeps the loop valid while entries are taken out
                // of mObjects.
                for (Iterator<UserBinder> it = mObjects.iterator(); it.hasNext(); ) {
                    UserBinder u = it.next();
                    if (ub.equals(u)) {
                        it.remove();
                        removed.add(u);
                    }
                }
            }
        }
    }

    @Override
    protected void cleanup() {
        // Base teardown runs first. Queued callbacks are then discarded without being called, so a
        // fetch still waiting on a load never gets an answer.
        super.cleanup();
        for (Map.Entry<String, BinderInteractor> entry : binderInteractors.entrySet()) {
            BinderInteractor binderInteractor = entry.getValue();
            binderInteractor.cleanup();
        }
        binderInteractors.clear();
        for (Map.Entry<String, BinderFeedsInteractor> entry : feedsInteractors.entrySet()) {
            BinderFeedsInteractor feedsInteractor = entry.getValue();
            feedsInteractor.cleanup();
        }
        feedsInteractors.clear();
        pendingCallbacks.clear();
        subscriptionListeners.clear();
    }

    public void addSubscriptionListener(OnSubscriptionListener listener) {
        subscriptionListeners.add(listener);
    }

    public void removeSubscriptionListener(OnSubscriptionListener listener) {
        subscriptionListeners.remove(listener);
    }

    /**
     * With no group object or subscriptions turned off, completes at once with an empty list.
     * Otherwise a loaded board is asked again for its feeds and filtered, while an unloaded one
     * goes through ensureBinderInteractor with a BinderObject that carries only the id.
     */
    public void fetchFeeds(final UserBinder binder, final Interactor.Callback<List<BinderFeed>> callback) {
        GroupObject groupObject = MEPCoreManager.getInstance().getGroupManager().getGroupObject();
        if (groupObject == null || !groupObject.isSubscriptionEnabled()) {
            if (callback != null) {
                callback.onCompleted(Collections.<BinderFeed>emptyList());
            }
            return;
        }

        BinderFeedsInteractor feedsInteractor = feedsInteractors.get(binder.getBinderId());
        if (feedsInteractor != null) {
            // Each call retrieves again rather than reusing an earlier result, so fresh feeds come
            // back through the same filter.
            feedsInteractor.retrieveFeeds(0L, Integer.MAX_VALUE, null, new Interactor.Callback<Collection<BinderFeed>>() {
                @Override
                public void onCompleted(Collection<BinderFeed> collection) {
                    if (callback != null) {
                        callback.onCompleted(filterGeneralFeeds(collection));
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (callback != null) {
                        callback.onError(errCode, errMsg);
                    }
                }
            });
        } else {
            BinderObject bo = new BinderObject();
            bo.setObjectId(binder.getBinderId());
            ensureBinderInteractor(bo, callback);
        }
    }

    public void fetchFeeds(final Interactor.Callback<List<BinderFeed>> callback) {
        GroupObject groupObject = MEPCoreManager.getInstance().getGroupManager().getGroupObject();
        if (groupObject == null || !groupObject.isSubscriptionEnabled()) {
            if (callback != null) {
                callback.onCompleted(Collections.<BinderFeed>emptyList());
            }
            return;
        }

        // The current board list from the base class; null or empty gives an empty result without
        // touching any interactor.
        final List<UserBinder> binders = retrieve();
        if (binders == null || binders.isEmpty()) {
            if (callback != null) {
                callback.onCompleted(Collections.<BinderFeed>emptyList());
            }
            return;
        }

        // The latch is only a countdown of answers and is never awaited, so this method returns at
        // once. Example: with 3 boards where two complete and one fails, the count goes 3, 2, 1, 0
        // and the caller gets the feeds of the two that completed.
        final CountDownLatch latch = new CountDownLatch(binders.size());
        // Each call gathers into its own list and latch, so an overlapping call does not
        // disturb it.
        final List<BinderFeed> results = new ArrayList<>(3);
        for (final UserBinder b : binders) {
            fetchFeeds(b, new Interactor.Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> binderFeeds) {
                    results.addAll(binderFeeds);
                    latch.countDown();
                    // The check follows countDown, so only the answer that brings the count to 0
                    // calls back.
                    if (latch.getCount() == 0 && callback != null) {
                        callback.onCompleted(results);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    // A failing board is logged and counted like a success, so the caller always
                    // sees onCompleted, perhaps with partial results, and never onError.
                    Log.e(TAG4, "fetchFeeds: count={}, errorCode={}, message={}", latch.getCount(), errCode, errMsg);
                    latch.countDown();
                    if (latch.getCount() == 0 && callback != null) {
                        // Reports the feeds gathered so far even when the last board to answer is
                        // the one that failed.
                        callback.onCompleted(results);
                    }
                }
            });
        }
    }

}
