/*
 * Narrows the menu rows by a case-insensitive keyword. On its first run the filter copies the full
 * item list under the inherited lock. Every later run scans that copy, so widening a keyword
 * brings rows back. Rows whose label, detail or subtitle contains the keyword are kept and then
 * swapped into the live items before the list is notified. A null keyword keeps every row, while
 * an empty one keeps all rows or none depending on setMatchedIfKeywordEmpty.
 */
package com.belrazo.binder.ui.adapter;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class CellMenuPreferenceFilterAdapter extends CellMenuPreferenceAdapter implements
        Filterable {

    /**
     * Controls the empty-keyword result. The default of true means clearing the search box shows
     * every row again.
     */
    private boolean mIsMatchedIfKeywordEmpty = true;

    public CellMenuPreferenceFilterAdapter(Context context) {
        super(context);
    }

    public void setMatchedIfKeywordEmpty(boolean isMatchedIfKeywordEmpty) {
        this.mIsMatchedIfKeywordEmpty = isMatchedIfKeywordEmpty;
    }

    /*
     * The filter used to narrow the elements in the array by keyword.
     */
    public Filter getFilter() {
        // A new filter is built on each call, which loses nothing because the snapshot and current
        // items live in adapter fields, not in the filter.
        return new DisplayFilter();
    }

    private class DisplayFilter extends Filter {

        /**
         * The key must already be lowercase, because only the row text is lowercased here;
         * performFiltering does this. For example, key "wi" matches the label "Wi-Fi" because
         * "wi-fi" contains "wi".
         */
        protected boolean isTargetItem(CellMenuRowItem boardListItem, String key) {
            if (key == null) {
                return true;
            }

            if (key.length() == 0) {
                return mIsMatchedIfKeywordEmpty;
            }

            if (boardListItem.mProvidedLabel != null
                    && boardListItem.mProvidedLabel.toString().toLowerCase().indexOf(key) != -1) {
                return true;
            }

            if (boardListItem.mProvidedDetail != null
                    && boardListItem.mProvidedDetail.toString().toLowerCase().indexOf(key) != -1) {
                return true;
            }

            if (boardListItem.mSubTitleText != null
                    && boardListItem.mSubTitleText.toString().toLowerCase().indexOf(key) != -1) {
                return true;
            }

            return false;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The snapshot is taken only once, so items that were already filtered never become
            // the base for a later search.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<CellMenuRowItem>(items);
                }
            }

            // The keyword is lowercased once here rather than for every row that isTargetItem
            // checks.
            String prefixString = prefix == null ? null : prefix.toString().toLowerCase();
            ArrayList<CellMenuRowItem> values;
            synchronized (lock) {
                values = new ArrayList<CellMenuRowItem>(originalItems);
            }

            final int count = values.size();
            final ArrayList<CellMenuRowItem> newValues = new ArrayList<CellMenuRowItem>();

            for (int i = 0; i < count; i++) {
                final CellMenuRowItem item = values.get(i);
                if (isTargetItem(item, prefixString)) {
                    newValues.add(item);
                }
            }

            results.values = newValues;
            results.count = newValues.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            //noinspection unchecked
            items = (List<CellMenuRowItem>) results.values;
            // An empty result invalidates the list instead of reporting a change, so the attached
            // view treats the data as gone.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
