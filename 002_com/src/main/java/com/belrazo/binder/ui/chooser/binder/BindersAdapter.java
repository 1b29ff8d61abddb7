/*
 * Backs a chooser list of user binders that can be sorted and narrowed by title. The comparator
 * puts the binder whose id matches setCurrentBinderId first, then the most recently active ones,
 * then sorts by title ignoring case. getFilter lazily creates one DisplayFilter. That filter
 * copies the full list on first use, picks matching binders off the main thread and publishes them
 * into items, and tells the Listener only when something matched. Two view types separate
 * conversations from other binders.
 */
package com.belrazo.binder.ui.chooser.binder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.widget.BinderCoverContainer;
import com.belrazo.binder.ui.widget.indexFastScrollView.utilities_fs.StringMatcher;
import com.belrazo.binder.widget.RoundedImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BindersAdapter extends FilterableArrayAdapter<UserBinder> {

    /**
     * Both view type values must stay below the 2 returned by getViewTypeCount, or the list's view
     * recycling breaks.
     */
    private static final int VIEW_TYPE_BINDER = 0;
    private static final int VIEW_TYPE_CHAT = 1;
    private boolean isScrolling = false;
    /**
     * When false, a null or empty filter text yields an empty list instead of every binder.
     */
    private boolean mEmptyKeyEnabled = true;
    /**
     * A null or empty id turns off current-first ordering, so sorting falls straight through to
     * activity time.
     */
    private String mCurrentBinderId;

    private Comparator<UserBinder> comparator = new Comparator<UserBinder>() {
        public int compare(UserBinder object0, UserBinder object1) {
            // current binder first, then latest update to top
            if (isCurrentBinder(object0)) {
                return -1;
            } else if (isCurrentBinder(object1)) {
                return 1;
            }
            // Activity time falls back to the updated time when the feed timestamp is not
            // positive. For example, feed 0 and updated 500 sorts as 500, which places it above a
            // binder whose feed timestamp is 300.
            long timestamp0 = object0.getLastFeedTimestamp() > 0 ? object0.getLastFeedTimestamp() : object0.getUpdatedTime();
            long timestamp1 = object1.getLastFeedTimestamp() > 0 ? object1.getLastFeedTimestamp() : object1.getUpdatedTime();
            if (timestamp0 > timestamp1) {
                return -1;
            } else if (timestamp0 < timestamp1) {
                return 1;
            }

            // sort by name
            String name0 = BinderUtil.getDisplayTitle(object0);
            String name1 = BinderUtil.getDisplayTitle(object1);

            // If either title is null, the two binders compare as equal and keep their relative
            // order from the sort.
            if (name0 != null && name1 != null) {
                return name0.compareToIgnoreCase(name1);
            }

            return 0;
        }
    };
    private Listener mListener;

    private boolean isCurrentBinder(UserBinder binder) {
        if (TextUtils.isEmpty(mCurrentBinderId)) {
            return false;
        }
        return TextUtils.equals(mCurrentBinderId, binder.getBinderId());
    }

    public BindersAdapter(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setCurrentBinderId(String currentBinderId) {
        mCurrentBinderId = currentBinderId;
    }

    /**
     * Call setCurrentBinderId before this, since the comparator reads the id while sorting.
     */
    public void sort() {
        super.sort(comparator);
    }

    public boolean isScrolling() {
        return isScrolling;
    }

    public void setScrolling(boolean scrolling) {
        isScrolling = scrolling;
    }

    @Override
    public int getPosition(UserBinder item) {
        // The search covers only the current, possibly filtered, items, so a binder hidden by the
        // filter gives -1.
        return items.indexOf(item);
    }

    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        return null;
    }

    protected void bindView(View view, Context context, int position) {

    }

    public static class ViewHolder {
        public RoundedImageView icon;
        public ImageView accessory;
        public ImageView extIndicator;
        public BinderCoverContainer cover;
        public TextView text;
        public TextView text2;
    }

    @Override
    public Filter getFilter() {
        // The single filter instance is kept so that repeated filter requests share one worker
        // queue, where a newer request replaces one still pending.
        if (filter == null) {
            filter = new DisplayFilter();
        }
        return filter;
    }

    /**
     * A binder without a display title never matches, and an empty constraint matches every
     * titled binder. Matching reads the constraint field rather than the text handed to the filter.
     */
    protected boolean matchesFilter(UserBinder board) {
        String displayName = BinderUtil.getDisplayTitle(board);
        if (TextUtils.isEmpty(displayName)) {
            return false;
        }
        return TextUtils.isEmpty(constraint) ||
                StringMatcher.match(displayName, constraint.toString());
    }

    private class DisplayFilter extends Filter {
        @SuppressWarnings("unchecked")
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            // The first filtering snapshots the full list, so later constraints always start from
            // every binder. Copies are taken under lock because filtering runs off the main
            // thread.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<UserBinder>(items);
                }
            }

            // A null or empty prefix skips matching entirely. It returns either a copy of every
            // binder or an empty list, as chosen by setEmptyKeyEnabled.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<UserBinder> list;
                synchronized (lock) {
                    if (isEmptyKeyEnabled()) {
                        list = new ArrayList<UserBinder>(originalItems);
                    } else {
                        list = new ArrayList<UserBinder>();
                    }
                }
                results.values = list;
                results.count = list.size();
            } else {
                // The working copy is taken under the lock, so the loop below can run without
                // holding it while another thread updates the snapshot.
                ArrayList<UserBinder> values;
                synchronized (lock) {
                    values = new ArrayList<UserBinder>(originalItems);
                }

                final int count = values.size();
                final ArrayList<UserBinder> newValues = new ArrayList<UserBinder>();

                for (int i = 0; i < count; i++) {
                    final UserBinder board = values.get(i);

                    if (matchesFilter(board)) {
                        newValues.add(board);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            items = (List<UserBinder>) results.values;
            // The listener is told only about non-empty results, so it never hears of a search
            // that matched nothing.
            if (results.count > 0) {
                notifyDataSetChanged();
                if (mListener != null) {
                    mListener.onResultsPublished();
                }
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        UserBinder userBinder = super.getItem(position);
        // A null item falls back to the plain binder layout rather than the conversation one.
        if (userBinder == null) return VIEW_TYPE_BINDER;
        else if (userBinder.isConversation()) return VIEW_TYPE_CHAT;
        else
            return VIEW_TYPE_BINDER;
    }

    public void setEmptyKeyEnabled(boolean emptyKeyEnabled) {
        this.mEmptyKeyEnabled = emptyKeyEnabled;
    }

    protected boolean isEmptyKeyEnabled() {
        return mEmptyKeyEnabled;
    }

    /**
     * onResultsPublished fires on the main thread after a non-empty filter result has replaced
     * items and the list has been notified.
     */
    public interface Listener {
        void onResultsPublished();
    }
}
