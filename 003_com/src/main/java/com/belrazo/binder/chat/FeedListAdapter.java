/*
 * Keeps the full FeedItem list as the backing list and shows only a window of its newest entries
 * as wrappers in the parent ChatFeedAdapter. setItems shows the last 30. loadRecentItems and
 * loadOlderItems insert further items at the top, and they assume the rows shown are the newest
 * ones. add and removeItem update both the backing list and the rows shown. Each change to the
 * rows ends with updateTimeStamps.
 */
package com.belrazo.binder.chat;

import android.content.Context;

import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.conversation.ChatItemConverter;

import java.util.ArrayList;
import java.util.List;

public class FeedListAdapter extends ChatFeedAdapter {
    /**
     * The most rows that populateItems and loadRecentItems add per call.
     */
    private static final int INITIAL_DISPAY_PAGE_SIZE = 30;
    private List<FeedItem> feedItems = new ArrayList<>();

    public FeedListAdapter(Context context) {
        super(context);
    }

    public void setItems(List<FeedItem> feedItems) {
        if (feedItems == null) {
            return;
        }
        // Empties the previous list object itself unless the same list is passed again; the new
        // list is kept, not copied.
        if (this.feedItems != feedItems) {
            clearItems();
        } else {
            super.clear();
        }
        this.feedItems = feedItems;
        populateItems();
    }

    /**
     * This also empties the caller's list that was handed to setItems, since it is held, not
     * copied.
     */
    public void clearItems() {
        if (feedItems != null) {
            feedItems.clear();
        }
        super.clear();
        super.updateTimeStamps();
    }

    public boolean isPageFeed(FeedItem feedItem) {
        return feedItems != null && feedItems.contains(feedItem);
    }

    /**
     * Get the first position where the <code>feedItem</code> occur.
     *
     * @param feedItem the FeedItem
     * @return The position according to the raw feed item list
     */
    public int actorName(FeedItem feedItem) {
        // Matches with equals on the backing list; targetName instead matches by identity on the
        // rows shown.
        return feedItems != null ? feedItems.indexOf(feedItem) : -1;
    }

    /**
     * Get the first position where the <code>item.feedItem</code> occur.
     *
     * @param feedItem the FeedItem
     * @return The position according to the showing list in the view
     */
    public int targetName(FeedItem feedItem) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getFeedItem() == feedItem) {
                return i;
            }
        }
        return -1;
    }

    public void removeItem(FeedItem feedItem) {
        if (feedItems != null) {
            // Removes the first equal item from the backing list, then the first row that wraps
            // this same instance.
            feedItems.remove(feedItem);
        }

        int count = super.getCount();

        for (int i = 0; i < count; i++) {
            FeedItemWrapper item = super.getItem(i);
            if (item != null && feedItem == item.getFeedItem()) {
                super.remove(item);
                super.updateTimeStamps();
                break;
            }
        }
    }

    /**
     * Display recent feed items.
     */
    public void loadRecentItems() {
        int existingCount = super.getCount();
        int fullCount = feedItems.size();
        // E.g. 100 items with 30 shown inserts items 30 to 59 at rows 0 to 29; 40 items with 30
        // shown inserts items 0 to 9.
        if (fullCount < existingCount + INITIAL_DISPAY_PAGE_SIZE) {
            // Load all remaining items
            for (int i = 0; i < fullCount - existingCount; i++) {
                super.insert(ChatItemConverter.convert(feedItems.get(i)), i);
            }
        } else {
            // Load INITIAL_DISPAY_PAGE_SIZE items
            for (int i = 0; i < INITIAL_DISPAY_PAGE_SIZE; i++) {
                super.insert(ChatItemConverter.convert(feedItems.get(fullCount - existingCount
                        - INITIAL_DISPAY_PAGE_SIZE + i)), i);
            }
        }
        super.updateTimeStamps();
    }

    public boolean hasMoreItems(int position) {
        if (position == -1 || feedItems == null) {
            return false;
        }

        int count = feedItems.size();
        // E.g. 100 items, position 60 and 50 rows shown gives 50 > 40, so true.
        return getCount() > count - position;
    }

    public void loadOlderItems(int position) {
        if (position == -1) {
            return;
        }

        int existingCount = super.getCount();
        int fullCount = feedItems.size();

        int total = fullCount - existingCount;
        // The position is clamped to the last index; e.g. 100 items, 30 shown and position 50 give
        // total 70, toShow 20, and items 50 to 69 go in at the top.
        int head = position < fullCount ? position : fullCount - 1; // item before this position will not show
        // When head is at least total, toShow is zero or less and nothing is inserted.
        int toShow = total - head;

        for (int i = 0; i < toShow; i++) {
            super.insert(ChatItemConverter.convert(feedItems.get(fullCount - existingCount - toShow
                    + i)), i);
        }
        super.updateTimeStamps();
    }

    private void populateItems() {
        int count = feedItems.size();
        // From 1 to 30 items all are shown; more than 30 shows the last 30; an empty list adds
        // nothing.
        if (count > 0 && count < INITIAL_DISPAY_PAGE_SIZE + 1) {
            super.addAll(ChatItemConverter.convertAll(feedItems));
        } else if (count > INITIAL_DISPAY_PAGE_SIZE) {
            for (int i = count - INITIAL_DISPAY_PAGE_SIZE; i < count; i++) {
                super.add(ChatItemConverter.convert(feedItems.get(i)));
            }
        }
        super.updateTimeStamps();
    }

    @Override
    public void add(FeedItemWrapper newItem) {
        if (newItem != null) {
            // The feed item is also appended to the backing list; a null wrapper is still passed
            // on to the parent.
            feedItems.add(newItem.getFeedItem());
        }
        super.add(newItem);
        super.updateTimeStamps();
    }


}
