package com.belrazo.core.webapp;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;

/**
 * <h1>SubscriptionArticle</h1>
 * Article object of the subscription app
 */
public class SubscriptionArticle {

    private BinderFeed feed;

    /**
     * Get publish time of the article
     *
     * @return publish time
     */
    public long getTimestamp() {
        return feed.getTimestamp();
    }

    /**
     * Get title of the article
     *
     * @return title of the article
     */
    public final String getTitle() {
        // Only these three feed type codes carry a title, taken from the first page. Any other
        // type gives null.
        int type = feed.getType();
        if (type == Constants.BinderFeedType.FEED_PAGES_CREATE ||
                type == Constants.BinderFeedType.FEED_PAGES_RENAME ||
                type == Constants.BinderFeedType.FEED_PAGES_UPDATE) {
            BinderPage page = feed.getFirstPage();
            // A matching feed without a first page also gives null.
            if (page != null) {
                return page.getName();
            }
        }
        return null;
    }

    /**
     * Getter
     *
     * @return id of the article
     */
    public final String getId() {
        // Binder id and feed sequence joined by a dash. For example, binder "B1" with sequence 7
        // gives "B1-7".
        return feed.getBinderId() + "-" + feed.getSequence();
    }

    @Override
    public int hashCode() {
        // Hash and equality both use getId, so articles built from different feed objects with the
        // same binder and sequence are equal.
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        if (obj instanceof SubscriptionArticle) {
            SubscriptionArticle that = (SubscriptionArticle) obj;
            return getId().equals(that.getId());
        }
        return false;
    }

    @Override
    public String toString() {
        return SubscriptionArticle.class.getSimpleName() + "{id=" + getId() + "}";
    }

    /**
     * Only allow to be instanced by {@link SubscriptionApp}
     *
     * @param feed the binder feed
     */
    SubscriptionArticle(BinderFeed feed) {
        this.feed = feed;
    }
}
