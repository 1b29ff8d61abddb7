/*
 * Backs a list of board items that can be filtered by name and sorted by recent activity. Items
 * are either section headers (view type 1) or ordinary entries (view type 0). The lazily created
 * MemberFilter snapshots the full list into originalItems on first use, builds a filtered copy on
 * the filter's worker thread, and publishes it by replacing items; whether each item matches is
 * decided by matchesFilter, which compares the item's display name with the adapter's constraint
 * field. sortByDate orders items by last activity time, or creation time when there has been no
 * activity, newest first, with ties broken by name.
 */
package com.belrazo.binder.member;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.widget.RoundedImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MemberListAdapter extends FilterableArrayAdapter<BoardItem3> {

    public class MemberViewHolder {
        public TextView name;
        public TextView status;
        public ImageView indicator;
        public RoundedImageView avatar;
    }

    /**
     * Only stored and returned through the accessors below; defaults to false.
     */
    private boolean showSections = false;

    public MemberListAdapter(Context context) {
        super(context);
    }

    /**
     * Sorts the current items in place with dateComparator.
     */
    public void sortByDate() {
        super.sort(dateComparator);
    }

    public boolean isShowSections() {
        return showSections;
    }

    public void setShowSections(boolean showSections) {
        this.showSections = showSections;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so the originalItems snapshot taken by the first filtering run
        // carries over to later runs.
        if (filter == null) {
            filter = new MemberFilter();
        }
        return filter;
    }

    @Override
    protected View newView(Context context, int type, ViewGroup parent, int position) {
        return null;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values returned by getItemViewType: 1 for sections, 0 for everything
        // else.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        final BoardItem3 entry = super.getItem(position);

        // A null item at the position is treated as an ordinary entry, not a section.
        if (entry == null)
            return 0;

        if (entry.isSection())
            return 1;

        return 0;
    }

    @Override
    protected boolean matchesFilter(BoardItem3 entry) {
        // Example: name "Team Alpha" with constraint "ALP" lowercases to "team alpha" and "alp";
        // indexOf returns 5, so the item matches.
        final String name = BinderDisplayUtils.getBoardItemName(entry);

        // An item with no display name is rejected even when no constraint is set.
        if (TextUtils.isEmpty(name))
            return false;

        if (TextUtils.isEmpty(constraint))
            return true; // always match if no filter constraint

        // case-insensitive substring match
        return name.toLowerCase(Locale.ENGLISH).
                indexOf(constraint.
                        toString().
                        toLowerCase(Locale.ENGLISH)) != -1;
    }

    // sorts by latest date, newest first, then by name
    private Comparator<BoardItem3> dateComparator = new Comparator() {
        // Example: item1 has last activity 0 and creation 1000, item2 has last activity 2000; the
        // dates become 1000 and 2000, Time.compare(time2, time1) is positive, so item2 sorts ahead
        // of item1.
        private int compareItems(BoardItem3 item1, BoardItem3 item2) {
            int result;

            long date1 = 0;
            long date2 = 0;

            if (item1.getLastActivityTime() > 0)
                date1 = item1.getLastActivityTime();
            else
                date1 = item1.getCreatedTime();

            if (item2.getLastActivityTime() > 0)
                date2 = item2.getLastActivityTime();
            else
                date2 = item2.getCreatedTime();

            // The two Time objects are adapter fields reused on every comparison instead of being
            // allocated for each call.
            time1.set(date1);
            time2.set(date2);

            // descending order
            result = Time.compare(time2, time1);

            if (result == 0) {
                // secondary sort by name
                String name1 = BinderDisplayUtils.getBoardItemName(item1);
                String name2 = BinderDisplayUtils.getBoardItemName(item2);

                // If either name is null the comparison stays 0 and the sort keeps the pair in its
                // existing order.
                if (name1 != null && name2 != null)
                    result = name1.compareToIgnoreCase(name2);
            }
            return result;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareItems((BoardItem3) lhs, (BoardItem3) rhs);
        }
    };
    /**
     * Scratch values written by dateComparator on each comparison.
     */
    private Time time1 = new Time();
    private Time time2 = new Time();

    private class MemberFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new Filter.FilterResults();

            // The first run copies the current items as the master list; later runs filter from
            // this copy, so a narrower published result never shrinks what a wider query can find
            // again.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<BoardItem3>(items);
                }
            }

            // An empty or null prefix publishes a copy of the full master list.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<BoardItem3> list;
                synchronized (lock) {
                    list = new ArrayList<BoardItem3>(originalItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<BoardItem3> values;
                // The master list is copied under lock so the loop below iterates a private list.
                synchronized (lock) {
                    values = new ArrayList<BoardItem3>(originalItems);
                }

                final int count = values.size();
                final ArrayList<BoardItem3> newValues = new ArrayList<BoardItem3>();

                for (int i = 0; i < count; i++) {
                    final BoardItem3 entry = values.get(i);

                    // matchesFilter decides membership; the entry keeps its relative order in the
                    // result.
                    if (matchesFilter(entry)) {
                        newValues.add(entry);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
            //noinspection unchecked
            items = (List<BoardItem3>) results.values;
            // A non-empty result notifies that the data changed; an empty result invalidates the
            // data set.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
