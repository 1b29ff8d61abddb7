/*
 * Keeps the full list of feed items while the parent chat adapter shows only a window of them,
 * starting with the most recent 30 and growing backwards by up to 30 on each loadMore. Every
 * change to the shown rows ends with updateTimeSeparators on the parent.
 */
package com.belrazo.binder.chat;

import android.content.Context;

import com.belrazo.binder.board.BoardFeed;

import java.util.ArrayList;
import java.util.List;

public class ChatFeedAdapter extends ChatAdapter {
    /**
     * Full backing list; the parent holds only the rows currently shown.
     */
    private List<FeedItem> items = new ArrayList<FeedItem>();

    public ChatFeedAdapter(final Context context) {
        super(context);
    }

    public void setItems(List<FeedItem> datas) {
        if (datas == null) {
            return;
        }
        clearItems();
        items.addAll(datas);
        showRecentItems();
    }

    public void clearItems() {
        items.clear();
        super.removeAll();
        super.updateTimeSeparators();
    }

    /**
     * True when an item wraps this exact feed object, compared by reference rather than equals.
     */
    public boolean getWebLinkUrl(final BoardFeed feed) {
        if (items != null) {
            for (FeedItem item : items) {
                if (item.getFeed() == feed) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void buildBeginningText(FeedItem item) {
        items.add(item);

        super.buildBeginningText(item);
        super.updateTimeSeparators();
    }

    /**
     * Removes a matching entry from the backing list and, separately, a matching row at the same
     * index from the parent.
     */
    public void getActorName(final BoardFeed feed) {
        for (int i = 0; i < items.size(); i++) {
            if (feed == items.get(i).getFeed()) {
                items.remove(i);
            }
            if (i < super.getCount() && feed == super.getItem(i).getFeed()) {
                super.removeItem(super.getItem(i));
                super.updateTimeSeparators();
            }
        }
    }

    public void loadMore() {
        int count = super.getCount();

        // With 100 items and 30 shown, the else branch inserts items 40 to 69 at the top; with 50
        // items and 30 shown, items 0 to 19 go in.
        if (items.size() < count + 30) {
            for (int i = 0; i < items.size() - count; i++) {
                super.insertItem(items.get(i), i);
            }
        } else {
            for (int i = 0; i < 30; i++) {
                super.insertItem(items.get(items.size() - count - 30 + i), i);
            }
        }
        super.updateTimeSeparators();
    }

    // Shows at most the last 30 items
    private void showRecentItems() {
        if (items.size() > 0 && items.size() < 31) {
            super.addItems(items);
        } else if (items.size() > 30) {
            // For 45 items this builds items 15 to 44; it calls the parent's buildBeginningText so
            // they are not appended to items a second time.
            for (int i = items.size() - 30; i < items.size(); i++) {
                super.buildBeginningText(items.get(i));
            }
        }

        super.updateTimeSeparators();
    }
}
