/*
 * Backs a list of a user's binders: it orders them with the current binder first and then by
 * newest activity, filters them on a worker thread by a case-insensitive title match, and binds
 * each to a row showing its cover and title. Callers set the inherited constraint before running
 * the filter, because matchesFilter reads that field rather than the filter's argument. Filtering
 * keeps a one-time snapshot of the full list in originalItems and replaces the visible items list
 * with each result. The current binder id only takes effect when sort() is called.
 */
package com.belrazo.binder.ui.profile;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.widget.BinderCoverContainer;
import com.belrazo.binder.widget.RoundedImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SharedBindersAdapter extends FilterableArrayAdapter<UserBinder> {
    /**
     * Set by the list's scroll listener: true while the list moves, false once it settles.
     */
    private boolean scrolling = false;
    /**
     * Id of the binder that sort() places first; null or empty means no binder is treated as
     * current.
     */
    private String currentBinderId;

    private Comparator<UserBinder> comparator = new Comparator<UserBinder>() {

        // Sorts newest first. Each side's time is its last feed timestamp when positive, else its
        // updated time; e.g. a binder with feed 0 and updated 500 sorts after one with feed 700.
        // Ties fall back to a case-insensitive title compare, and a null title on either side
        // makes them equal.
        public int compareBinders(UserBinder binder1, UserBinder binder2) {
            // The current binder ranks ahead of any other binder, whichever side it is on.
            if (isCurrentBinder(binder1)) {
                return -1;
            }

            if (isCurrentBinder(binder2)) {
                return 1;
            }

            long timestamp1 = (binder1.getLastFeedTimestamp() > 0) ? binder1.getLastFeedTimestamp() : binder1.getUpdatedTime();
            long timestamp2 = (binder2.getLastFeedTimestamp() > 0) ? binder2.getLastFeedTimestamp() : binder2.getUpdatedTime();
            if (timestamp1 > timestamp2) {
                return -1;
            } else if (timestamp1 < timestamp2) {
                return 1;
            } else {
                String name0, name1;
                name0 = BinderUtil.getDisplayTitle(binder1);
                name1 = BinderUtil.getDisplayTitle(binder2);
                if (name0 == null || name1 == null) return 0;
                return name0.compareToIgnoreCase(name1);
            }
        }

        @Override
        public int compare(UserBinder binder1, UserBinder binder2) {
            return compareBinders(binder1, binder2);
        }
    };

    /**
     * Row views are looked up once in newView and stored as the row's tag so that bindView can
     * reuse them.
     */
    public class ViewHolder {
        public BinderCoverContainer cover;
        public TextView text;
        public TextView text2;
        public RoundedImageView icon;
        public ImageView accessory;
    }

    public SharedBindersAdapter(Context context) {
        super(context);
    }

    public void setCurrentBinderId(String binderId) {
        this.currentBinderId = binderId;
    }

    /**
     * Reorders the items in place with the comparator; setCurrentBinderId must be called first for
     * the current binder to lead.
     */
    public void sort() {
        super.sort(comparator);
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public void setScrolling(boolean isScrolling) {
        scrolling = isScrolling;
    }

    @Override
    public Filter getFilter() {
        // Created lazily and kept in the inherited field, so every call returns the same filter.
        if (filter == null) {
            filter = new BinderFilter();
        }
        return filter;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        // Fills a new or recycled row, whose tag must hold the ViewHolder set in newView. A null
        // item leaves the row unchanged, and an empty title is shown as an empty string.
        UserBinder binder = super.getItem(position);
        if (binder == null) return;
        ViewHolder holder = (ViewHolder) view.getTag();
        String title = BinderUtil.getDisplayTitle(binder);
        if (TextUtils.isEmpty(title))
            title = "";
        holder.text.setText(title);
        holder.cover.showCover(binder);
        holder.accessory.setVisibility(View.VISIBLE);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        // Both view types are built from this one layout.
        View view = LayoutInflater.from(context).inflate(R.layout.item_select_binder, null);
        ViewHolder holder = new ViewHolder();
        holder.cover = (BinderCoverContainer) view.findViewById(R.id.layout_cover);
        holder.text = (TextView) view.findViewById(R.id.title);
        holder.accessory = (ImageView) view.findViewById(R.id.accessory);
        view.setTag(holder);
        ImageRecycler.addAdapterView(this, view);
        return view;
    }

    @Override
    protected boolean matchesFilter(UserBinder board) {
        String value = BinderUtil.getDisplayTitle(board);
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        if (TextUtils.isEmpty(constraint)) {
            return true;
        }

        return value.toLowerCase(Locale.ENGLISH)
                .indexOf(constraint.toString().toLowerCase(Locale.ENGLISH)) != -1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Conversation binders report type 1; others, and a null item, report type 0, within the
        // two types declared above.
        UserBinder board = super.getItem(position);
        if (board == null) return 0;
        if (board.isConversation()) {
            return 1;
        }
        return 0;
    }

    /**
     * Filtering runs on a worker thread. The first run snapshots items into originalItems, so
     * every later filter starts from the full list.
     */
    private class BinderFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<UserBinder>(items);
                }
            }

            // With no prefix, the full snapshot is returned as a fresh copy.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<UserBinder> list;
                synchronized (lock) {
                    list = new ArrayList<UserBinder>(originalItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                prefix.toString().toLowerCase();

                // The copy is taken under lock, and the loop then runs outside it.
                ArrayList<UserBinder> values;
                synchronized (lock) {
                    values = new ArrayList<UserBinder>(originalItems);
                }

                final int count = values.size();
                final ArrayList<UserBinder> newValues = new ArrayList<UserBinder>();

                for (int i = 0; i < count; i++) {
                    final UserBinder value = values.get(i);
                    // Matching reads constraint rather than the prefix, so the filter string
                    // must be set before filtering starts.
                    if (matchesFilter(value)) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        /**
         * Runs on the UI thread; the result list replaces the visible items, and an empty result
         * invalidates the data set instead of reporting a change.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            items = (List<UserBinder>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * A null or empty currentBinderId never matches, so no binder gets priority; otherwise the
     * binder ids are compared for equality.
     */
    private boolean isCurrentBinder(UserBinder binder) {
        if (TextUtils.isEmpty(currentBinderId)) {
            return false;
        }

        return TextUtils.equals(currentBinderId, binder.getBinderId());
    }
}
