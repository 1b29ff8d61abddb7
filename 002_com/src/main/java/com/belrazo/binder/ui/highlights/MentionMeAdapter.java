/*
 * Feeds a RecyclerView with mention feeds sorted newest first, plus one trailing footer row shown
 * only when the list is non-empty. setData and sort notify the view, but remove and addAll only
 * change the list, so the view updates after a later notify or sort. Feeds marked through
 * cacheDeletedFeeds stay in the list but are not bound, and remove clears that mark.
 */
package com.belrazo.binder.ui.highlights;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import com.belrazo.binder.ui.trackinglist.TrackingListProvider;

public class MentionMeAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * setData stores the caller's own list object, so sort() and clear() also reorder or empty
     * that caller's list.
     */
    private List<BinderFeed> feeds = new ArrayList<>();
    private final TrackingListProvider dataProvider;

    private MentionMeViewHolder.OnActionListener actionListener;

    /**
     * Feeds marked deleted, keyed by id; a repeated id replaces the earlier entry.
     */
    private Map<String, BinderFeed> deletedFeeds = new HashMap<>();

    private boolean showFooter = true;

    protected static final int ITEM_VIEW_TYPE_FOOTER = 100;
    protected static final int VIEW_TYPE_HEADER_VIEW = 101;

    public MentionMeAdapter(TrackingListProvider provider) {
        this.dataProvider = provider;
    }

    public TrackingListProvider getDataProvider() {
        return dataProvider;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view;
        if (viewType == ITEM_VIEW_TYPE_FOOTER) {
            return onCreateFooterViewHolder(parent);
        }

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_list_item_mention_me, parent, false);
        MentionMeViewHolder viewHolder =  new MentionMeViewHolder(view, this);
        // The listener is copied into each holder at creation, so holders created before
        // setOnActionListener keep the old listener.
        viewHolder.setOnActionListener(actionListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (getItemViewType(position) == ITEM_VIEW_TYPE_FOOTER) {
            ((HighlightsListFooterViewHolder) holder).onBindViewHolder(position);
            return;
        }

        // A feed marked deleted is not bound, so its holder keeps whatever it showed before.
        if(!isItemDeleted(getItem(position))) {
            holder.onBindViewHolder(position);
        }
    }

    @Override
    public int getItemCount() {
        // An empty list gives 0 rows and so no footer; otherwise one extra row, e.g. 3 feeds give
        // 4 rows with the footer at position 3.
        int count = feeds.size();
        if (count == 0) {
            return 0;
        }

        return showFooter ? ++count : count;
    }

    @Override
    public int getItemViewType(int position) {
        if (showFooter) {
            // Only the last row is the footer; every feed row reports VIEW_TYPE_HEADER_VIEW.
            if (position == this.getItemCount() - 1)
                return ITEM_VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_HEADER_VIEW;
    }

    public void setData(List<BinderFeed> data) {
        // data must be non-null, since sort() runs on it straight away.
        this.feeds = data;
        sort();
    }

    public void clear() {
        feeds.clear();
        super.notifyDataSetChanged();
    }

    public BinderFeed getItem(int position) {
        if (showFooter && position == this.getItemCount() - 1) {
            return null;
        }

        return feeds.get(position);
    }

    public void setOnActionListener(MentionMeViewHolder.OnActionListener l) {
        actionListener = l;
    }


    /**
     * remove the given BinderFeed from the list;
     */
    public void remove(BinderFeed feed) {
        // Clears any deleted mark for this id even if the feed is not found in the list.
        if(feed != null && deletedFeeds != null) {
            deletedFeeds.remove(feed.getId());
        }
        if (feeds == null) {
            feeds = new ArrayList<>();
        }

        if (feeds != null && !feeds.isEmpty() && feed != null) {
            for (Iterator<BinderFeed> it = feeds.iterator(); it.hasNext();) {
                BinderFeed qf = it.next();
                // Matches by identity or equal id and stops at the first match, so a second feed
                // with the same id stays.
                if (qf == feed || qf.getId().equals(feed.getId())) {
                    it.remove();
                    return;
                }
            }
        }
    }

    /**
     * insert each given BinderFeed at the start of the list
     * @param newfeeds
     */
    public void addAll(List<BinderFeed> newfeeds) {
        if (feeds == null) {
            feeds = new ArrayList<>();
        }

        if (newfeeds != null) {
            for (BinderFeed qt : newfeeds) {
                // Inserting each at index 0 reverses the incoming order: adding [a, b] to [x]
                // yields [b, a, x] until sort() reorders by time.
                feeds.add(0, qt);
            }
        }
    }

    public void sort() {
        Collections.sort(feeds, feedTimeComparator);
        super.notifyDataSetChanged();
    }


    /**
     * comparator between two BinderFeed, newest first
     */
    private Comparator<BinderFeed> feedTimeComparator = new Comparator<BinderFeed>() {
        @Override
        public int compare(BinderFeed feed1, BinderFeed feed2) {
            long timestamp1 = feed1.getUpdatedTime();
            long timestamp2 = feed2.getUpdatedTime();

            // Comparing instead of subtracting avoids long overflow; feeds updated at 100 and 200
            // compare as 1, putting the 200 one first.
            if(timestamp1 < timestamp2) {
                return 1;
            }
            if(timestamp1 > timestamp2) {
                return -1;
            }
            return 0;
        }
    };

    public void cacheDeletedFeeds(List<BinderFeed> feeds) {
        if(feeds != null) {
            for(BinderFeed feed : feeds) {
                if(feed != null) {
                    // Null entries are skipped; keys are ids, so isItemDeleted matches by id
                    // rather than identity.
                    deletedFeeds.put(feed.getId(), feed);
                }
            }
        }
    }

    public boolean isItemDeleted(BinderFeed item) {
        if(item != null) {
            return deletedFeeds.containsKey(item.getId());
        }
        return false;
    }

    protected BaseViewHolder onCreateFooterViewHolder(ViewGroup parent) {
        final View view;

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_highlights_footer, parent, false);
        // No adapter is passed because the mention-footer branch never reads it.
        return new HighlightsListFooterViewHolder(view, null,
                HighlightsListFooterViewHolder.TAB_MENTION_ME);
    }
}
