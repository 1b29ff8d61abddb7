/*
 * Adds case-insensitive text filtering to the settings list. On first use the filter snapshots the
 * current items into originalItems. Each filter pass then matches the lowercased constraint as a
 * substring of an item's title, subtitle or subtitleText, and publishResults swaps the matches
 * into items. A null constraint keeps every item, and an empty one keeps all or none according to
 * showAllOnEmpty.
 */
package com.belrazo.binder.adapter;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class BaseCellAdapter extends SettingsAdapter implements Filterable {
    private boolean showAllOnEmpty = true;
    private ItemFilter itemFilter;

    private class ItemFilter extends Filter {
        /**
         * Example: filter "wi" matches title "Wi-Fi", since the title is lowercased to "wi-fi";
         * the constraint is already lowercased by performFiltering.
         */
        protected boolean matches(SettingItem item, String filter) {
            if (filter == null) {
                return true;
            }
            if (filter.length() == 0) {
                return BaseCellAdapter.this.showAllOnEmpty;
            }
            if (item.title != null && item.title.toString().toLowerCase().indexOf(filter) != -1) {
                return true;
            }
            if (item.subtitle != null && item.subtitle.toString().toLowerCase().indexOf(filter) != -1) {
                return true;
            }
            if (item.subtitleText == null || item.subtitleText.toString().toLowerCase().indexOf(filter) == -1) {
                return false;
            }
            return true;
        }

        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Later passes always start from this snapshot, so clearing or widening the constraint
            // brings back rows an earlier pass removed.
            if (BaseCellAdapter.this.originalItems == null) {
                synchronized (BaseCellAdapter.this.lock) {
                    BaseCellAdapter.this.originalItems = new ArrayList(BaseCellAdapter.this.items);
                }
            }
            String filter = constraint != null ? constraint.toString().toLowerCase() : null;
            ArrayList<SettingItem> original;
            // Copied under the lock so the loop runs without holding it.
            synchronized (BaseCellAdapter.this.lock) {
                original = new ArrayList(BaseCellAdapter.this.originalItems);
            }
            int count = original.size();
            ArrayList<SettingItem> filtered = new ArrayList();
            for (int i = 0; i < count; i++) {
                SettingItem filterableString = original.get(i);
                if (matches(filterableString, filter)) {
                    filtered.add(filterableString);
                }
            }
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            BaseCellAdapter.this.items = (List) results.values;
            // An empty result, such as no match or an empty constraint with showAllOnEmpty false,
            // invalidates the list instead.
            if (results.count > 0) {
                BaseCellAdapter.this.notifyDataSetChanged();
            } else {
                BaseCellAdapter.this.notifyDataSetInvalidated();
            }
        }
    }

    public BaseCellAdapter(Context context) {
        super(context);
    }

    public Filter getFilter() {
        // One filter is created on the first call and kept for later calls.
        if (itemFilter == null) {
            itemFilter = new ItemFilter();
        }
        return itemFilter;
    }
}
