/*
 * Backs a list of feeds that mention the current user, sorted newest first by updated time, with a
 * footer row after the last feed. setData replaces the list and sorts it, and sorting also
 * notifies the view. remove and addAll change the list without notifying, so the view learns of
 * those changes only at the next sort or notify call. Feeds reported as deleted are held in a map
 * by id: their rows are skipped on bind, and isItemDeleted lets callers check a feed before acting
 * on it. Each row holder receives the action listener when it is created.
 */
package com.belrazo.binder.ui.highlights.mention;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.highlights.HighlightsListFooterViewHolder;
import com.belrazo.binder.ui.trackinglist.TrackingListProvider;
import com.belrazo.binder.ui.highlights.TrackingListProviderImpl;
import com.belrazo.binder.ui.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MentionMeAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private final TrackingListProvider dataProvider;
    private List<BinderFeed> feeds = new ArrayList();
    private MentionMeViewHolder.OnActionListener onActionListener;
    /**
     * Deleted feeds, keyed by feed id. An entry is dropped when remove is called for that feed.
     */
    private Map<String, BinderFeed> deletedFeeds = new HashMap();
    private boolean showFooter = true;
    protected static final int ITEM_VIEW_TYPE_FOOTER = 100;
    protected static final int VIEW_TYPE_HEADER_VIEW = 101;
    /**
     * Sorts by updated time, newest first: feeds updated at 200 and 100 end up in the order 200,
     * 100. Equal times compare as 0, and Collections.sort keeps such feeds in their existing
     * order.
     */
    private Comparator<BinderFeed> timestampComparator = new Comparator<BinderFeed>() {
        private int compareTimestamps(BinderFeed feed1, BinderFeed feed2) {

        long timestamp1 = feed1.getUpdatedTime();
        long timestamp2 = feed2.getUpdatedTime();
        return timestamp1 < timestamp2?1:(timestamp1 > timestamp2?-1:0);
        }

        @Override
        public int compare(BinderFeed x0, BinderFeed x1) {
            return this.compareTimestamps(x0, x1);
        }
    };

    public MentionMeAdapter() {
        this.dataProvider = new TrackingListProviderImpl();
    }

    public TrackingListProvider getDataProvider() {
        return this.dataProvider;
    }


    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type other than the footer gets a mention row.
        if(viewType == ITEM_VIEW_TYPE_FOOTER) {
            return this.onCreateFooterViewHolder(parent);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_list_item_mention_me, parent, false);
            MentionMeViewHolder viewHolder = new MentionMeViewHolder(view, this);
            // The listener is passed in at creation, so changing it later does not reach holders
            // that already exist.
            viewHolder.setOnActionListener(this.onActionListener);
            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if(this.getItemViewType(position) == ITEM_VIEW_TYPE_FOOTER) {
            ((HighlightsListFooterViewHolder) holder).onBindViewHolder(position);
        } else if(!this.isItemDeleted(this.getItem(position))) {
            holder.onBindViewHolder(position);
        }

    }

    @Override
    public int getItemCount() {
        // An empty list reports no rows at all, so the footer appears only when at least one feed
        // exists. With 3 feeds and the footer on, the count is 4.
        int count = this.feeds.size();
        if(count == 0) {
            return 0;
        } else {
            return this.showFooter?count + 1:count;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // When the footer is on, the last position is the footer. Every other position uses
        // VIEW_TYPE_HEADER_VIEW, the type given to ordinary mention rows.
        if(this.showFooter && position == this.getItemCount() - 1) {
            return ITEM_VIEW_TYPE_FOOTER;
        } else {
            return VIEW_TYPE_HEADER_VIEW;
        }
    }

    public void setData(List<BinderFeed> data) {
        // The given list is kept as it is, not copied, and is sorted in place, so the caller's
        // list is reordered too.
        this.feeds = (List)data;
        this.sort();
    }

    public void clear() {
        this.feeds.clear();
        super.notifyDataSetChanged();
    }

    public BinderFeed getItem(int position) {
        // Returns null for the footer position. For example, with 3 feeds and the footer on,
        // position 3 gives null and positions 0 to 2 index the list.
        return this.showFooter && position == this.getItemCount() - 1?null:this.feeds.get(position);
    }

    public void setOnActionListener(MentionMeViewHolder.OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Also drops the feed from the deleted cache, then removes the first list entry that is the
     * same object or has the same id.
     */
    public void remove(BinderFeed feed) {
        if(feed != null && this.deletedFeeds != null) {
            this.deletedFeeds.remove(feed.getId());
        }

        if(this.feeds == null) {
            this.feeds = new ArrayList();
        }

        if(this.feeds != null && !this.feeds.isEmpty() && feed != null) {
            Iterator it = this.feeds.iterator();

            while(it.hasNext()) {
                BinderFeed item = (BinderFeed)it.next();
                if(item == feed || item.getId().equals(feed.getId())) {
                    it.remove();
                    break;
                }
            }
        }

    }

    public void addAll(List<BinderFeed> feeds) {
        if(this.feeds == null) {
            this.feeds = new ArrayList();
        }

        BinderFeed feed;
        if(feeds != null) {
            // Each feed is inserted at index 0 in turn, so the incoming order is reversed ahead of
            // the existing entries. Adding [A, B] to [C] gives [B, A, C].
            for (Iterator iterator = feeds.iterator(); iterator.hasNext(); this.feeds.add(0, feed)) {
                feed = (BinderFeed) iterator.next();
            }
        }

    }

    public void sort() {
        Collections.sort(this.feeds, this.timestampComparator);
        super.notifyDataSetChanged();
    }

    public void cacheDeletedFeeds(List<BinderFeed> feeds) {
        if(feeds != null) {
            Iterator iterator = feeds.iterator();

            while(iterator.hasNext()) {
                BinderFeed feed = (BinderFeed)iterator.next();
                if(feed != null) {
                    // A later feed with the same id replaces an earlier entry, and null feeds are
                    // skipped.
                    this.deletedFeeds.put(feed.getId(), feed);
                }
            }
        }

    }

    public boolean isItemDeleted(BinderFeed item) {
        return item != null?this.deletedFeeds.containsKey(item.getId()):false;
    }

    protected BaseViewHolder onCreateFooterViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_highlights_footer, parent, false);
        return new HighlightsListFooterViewHolder(view, null, 1);
    }
}
