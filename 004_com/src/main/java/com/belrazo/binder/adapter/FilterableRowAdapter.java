/*
 * Adds text search to RowAdapter. getFilter hands out one lazily created RowFilter. Its
 * performFiltering saves the full list into the inherited originalItems the first time it runs,
 * copies that list under the inherited lock, and keeps the rows whose title, label or subtitle
 * contains the lowercased query. publishResults then replaces the adapter's items with the
 * matches. Because every search starts from the saved full list, making a query shorter brings
 * rows back.
 */
package com.belrazo.binder.adapter;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class FilterableRowAdapter extends RowAdapter implements Filterable {
    /**
     * Decides what an empty query shows: every row when true, none when false. Nothing in this
     * class changes it.
     */
    private boolean showAllWhenEmpty = true;
    private RowFilter rowFilter;

    public FilterableRowAdapter(Context context) {
        super(context);
    }

    @Override
    public Filter getFilter() {
        // One filter instance is reused for the adapter's whole lifetime.
        if (rowFilter == null) {
            rowFilter = new RowFilter();
        }
        return rowFilter;
    }

    /**
     * Matches the key against the titles and the subtitle of each row.
     */
    private class RowFilter extends Filter {
        /**
         * The key must already be lowercase, because only the row fields are lowercased here;
         * performFiltering does that for the key. A null key matches every row, whatever
         * showAllWhenEmpty says. Title, label and subtitle are tried in that order, so key "ann"
         * matches a row titled "Joanna".
         */
        protected boolean matches(RowItem item, String key) {
            boolean matches = false;
            if (key == null) {
                matches = true;
            } else if (key.length() == 0) {
                matches = showAllWhenEmpty;
            } else if (item.title != null &&
                    item.title.toString().toLowerCase().indexOf(key) != -1) {
                matches = true;
            } else if (item.label != null &&
                    item.label.toString().toLowerCase().indexOf(key) != -1) {
                matches = true;
            } else if (item.subtitle != null &&
                    item.subtitle.toString().toLowerCase().indexOf(key) != -1) {
                matches = true;
            }
            return matches;
        }

        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The full list is saved only once. Later filters read this copy and never the
            // narrowed items, so going from "jo" back to "j" widens the result again.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<RowItem>(items);
                }
            }

            String prefixString = prefix == null ? null : prefix.toString().toLowerCase();

            final ArrayList<RowItem> values;
            synchronized (lock) {
                // A copy is taken while holding the lock, so the loop below, which runs off the UI
                // thread, walks a list no other thread changes.
                values = new ArrayList<RowItem>(originalItems);
            }

            final int count = values.size();

            final ArrayList<RowItem> newValues = new ArrayList<RowItem>();

            for (int i = 0; i < count; i++) {
                final RowItem item = values.get(i);
                if (matches(item, prefixString))
                    newValues.add(item);
            }

            results.values = newValues;
            results.count = newValues.size();

            return results;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            // update the adapter
            items = (List<RowItem>) results.values;
            // No matches invalidates the data set, and any match only reports a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
