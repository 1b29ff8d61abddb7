package com.belrazo.core.webapp;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.GroupBinder;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.util.Log;

/**
 * Wraps a GroupBinder. Two apps are equal when they share the binder or the binder id. The
 * last-read state is kept in a user tag, so it follows the user's profile.
 */
public class SubscriptionApp {

    private final static String TAG = "SubscriptionApp";

    private final GroupBinder binder;
    private final LastReadTagStore lastReadStore;

    private String cachedId = null;

    /**
     * Callback for progress.
     */
    public interface DownloadCallback {
        /**
         * On progress update.
         *
         * @param progress the progress completed.
         * @param max      the total max progress.
         */
        void onProgress(long progress, long max);

        /**
         * On success.
         */
        void onSuccess();

        /**
         * On failure.
         *
         * @param errorCode the error code.
         */
        void onFailure(int errorCode);
    }

    SubscriptionApp(GroupBinder binder, MyProfileInteractor profile) {
        this.binder = binder;
        this.lastReadStore = new LastReadTagStore(profile, binder.getBinderId());
    }

    /**
     * Gets the id of binder.
     */
    public String getId() {
        // The id is read once and cached. Later changes to the binder's id are not seen.
        if (cachedId == null) {
            cachedId = binder.getBinderId();
        }
        return cachedId;
    }

    /**
     * Gets the name of app.
     *
     * @return the name.
     */
    public String getName() {
        return binder.getName();
    }

    /**
     * @return the time at which this app was created.
     */
    public long getCreatedTime() {
        return binder.getCreatedTime();
    }

    /**
     * @return the time at which this binder was updated.
     */
    public long getUpdatedTime() {
        return binder.getUpdatedTime();
    }

    /**
     * Gets the last updated time.
     *
     * @return the time.
     */
    public long getLastUpdateTime() {
        return binder.getLastUpdatedTime();
    }

    /**
     * Checks whether app has a cover.
     *
     * @return true if the binder has a cover, false otherwise.
     */
    public boolean hasCover() {
        return binder.hasCover();
    }

    /**
     * gets the cover path.
     *
     * @return the cover path.
     */
    public String getCoverPath() {
        return binder.getCoverPath();
    }

    /**
     * Downloads app's cover.
     *
     * @param callback The callback object
     */
    public void downloadCover(final DownloadCallback callback) {
        Log.d(TAG, "downloadCover({})...", getId());

        // With no callback, null is passed to the binder's download.
        EntityBase.OnDownloadListener binderCallback = null;
        if (callback != null) {
            binderCallback = new EntityBase.OnDownloadListener() {
                @Override
                public void onComplete(String s, String localPath) {
                    Log.d(TAG, "downloadCover({}) complete, path={}, getCover()={}", getId(), localPath, getCoverPath());
                    callback.onSuccess();
                }

                @Override
                public void onError(String s, int errorCode, String message) {
                    Log.d(TAG, "downloadCover({}) failed", getId());
                    callback.onFailure(errorCode);
                }

                @Override
                public void onProgressUpdate(String s, final long offset, final long total) {
                    callback.onProgress(offset, total);
                }
            };
        }
        binder.downloadCover(binderCallback);
    }

    /**
     * @return whether this app is a free subscription.
     */
    public boolean isFreeSubscription() {
        return binder.isFreeSubscription();
    }

    /**
     * @return true if current use is subscribed this app or false otherwise
     */
    public boolean isSubscribed() {
        return binder.isSubscribed();
    }

    /**
     * Gets the article of the last feed if any.
     *
     * @return the article, or null if there is no feed.
     */
    public SubscriptionArticle getLastArticle() {
        BinderFeed feed = binder.getLastFeed();
        // Builds a new SubscriptionArticle on every call.
        return feed == null ? null : new SubscriptionArticle(feed);
    }

    /**
     * Checks whether there is any article that the current user has not read.
     *
     * @return true if there is unread article, false otherwise.
     */
    public boolean hasUnreadArticles() {
        BinderFeed lastFeed = binder.getLastFeed();
        if (lastFeed == null) {
            return false;
        }

        // Strictly later counts as unread. Read time 1000 with feed time 1500 gives true; equal
        // times give false. A missing or unparsable tag reads as 0, so any feed with a positive
        // time counts as unread.
        return lastFeed.getUpdatedTime() > lastReadStore.getLastReadTime();
    }

    /**
     * Marks all articles as read. {@link #hasUnreadArticles()} will return false afterwards until more articles are added.
     */
    public void markAsRead() {
        BinderFeed lastFeed = binder.getLastFeed();
        if (lastFeed == null) {
            Log.d(TAG, "Unable to mark as read: no feed found");
            return;
        }
        // Stores the feed's own updated time rather than the clock, so hasUnreadArticles returns
        // false for this same feed.
        lastReadStore.setLastReadTime(lastFeed.getUpdatedTime());
    }

    @Override
    public int hashCode() {
        return binder.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (this == other) {
            return true;
        }

        if (other instanceof SubscriptionApp) {
            SubscriptionApp a2 = (SubscriptionApp) other;
            // Reference equality on the binder is checked first; otherwise the ids are compared.
            return binder == a2.binder || getId().equals(a2.getId());
        }
        return false;
    }

    @Override
    public String toString() {
        return SubscriptionApp.class.getSimpleName() + "{" +
                "id=" + getId() + "}";
    }

    GroupBinder getBinder() {
        return binder;
    }

    // Stores the last read time of a subscription as a user tag.
    private static class LastReadTagStore {
        private final String tagKey;
        private final MyProfileInteractor interactor;

        private static String buildTagKey(String binderId) {
            // A binder id of "b1" gives the key "subscription_b1".
            return "subscription_" + binderId;
        }

        LastReadTagStore(MyProfileInteractor p, String binderId) {
            interactor = p;
            tagKey = buildTagKey(binderId);
        }

        private MxTag findReadTag() {
            // Scans every user tag on each call; the first matching key wins.
            for (MxTag tag : interactor.getTags()) {
                if (tagKey.equals(tag.getKey())) {
                    return tag;
                }
            }
            return null;
        }

        long getLastReadTime() {
            MxTag readTag = findReadTag();
            if (readTag != null) {
                try {
                    // The value is stored as a decimal string. A parse failure falls through to 0.
                    return Long.parseLong(readTag.getValue());
                } catch (Exception e) {
                    Log.w(TAG, "Illegal last read time: " + readTag.getKey());
                    e.printStackTrace();
                }
            }
            return 0;
        }

        void setLastReadTime(long timestamp) {
            MxTag readTag = findReadTag();
            if (readTag == null) {
                // Creates the tag the first time, then updates the same tag afterwards, so at most
                // one tag is written per key.
                interactor.createUserTag(tagKey, String.valueOf(timestamp), null);
            } else {
                interactor.updateUserTag(readTag, String.valueOf(timestamp), null);
            }
        }
    }
}
