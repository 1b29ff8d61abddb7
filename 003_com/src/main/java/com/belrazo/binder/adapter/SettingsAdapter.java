/*
 * Turns each SettingItem into a list row whose layout follows the item's type number: 0 top, 1
 * bottom, 3 header, 4 single, and any other a default row chosen by bottom padding. newView builds
 * the view from RowViews and bindView fills it. Header rows are filled through bindHeader and the
 * rest through bindRow with the compact setting.
 */
package com.belrazo.binder.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class SettingsAdapter extends FilterableArrayAdapter<SettingItem> {
    public static final String TAG = RowItemAdapter.class.getSimpleName();
    private boolean compact = false;

    protected void bindView(View view, Context context, int position) {
        switch (getItemViewType(position)) {
            case 3:
                RowViews.bindHeader(view, getItem(position));
                return;
            default:
                // Relies on the RowViewHolder that the row view carries as its tag.
                RowViews.bindRow(view, (RowViews.RowViewHolder) view.getTag(), getItem(position), this.compact);
                return;
        }
    }

    public SettingsAdapter(Context context) {
        super(context);
    }

    protected View createSingleRow(Context context, SettingItem item) {
        return RowViews.createSingleRow(context);
    }

    private View createTopRow(Context context, SettingItem item) {
        return RowViews.createTopRow(context);
    }

    private View createBottomRow(Context context, SettingItem item) {
        return RowViews.createBottomRow(context);
    }

    private View createDefaultRow(Context context, SettingItem item) {
        if (item.hasBottomPadding()) {
            return RowViews.createPlainRow(context);
        }
        return RowViews.createNoBackgroundRow(context);
    }

    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        // The type is read again from the item at position rather than taken from viewType.
        switch (getItemViewType(position)) {
            case 0:
                return createTopRow(context, getItem(position));
            case 1:
                return createBottomRow(context, getItem(position));
            case 3:
                return RowViews.createHeaderRow(context);
            case 4:
                return createSingleRow(context, getItem(position));
            default:
                return createDefaultRow(context, getItem(position));
        }
    }

    public int getItemViewType(int position) {
        // Item types must lie from 0 to 4, below getViewTypeCount's 5, for view recycling to work;
        // type 2 has no case of its own and gets a default row.
        return getItem(position).getType();
    }

    public int getViewTypeCount() {
        return 5;
    }

    /**
     * A row marked not clickable (SettingItem.setClickable(false)) takes no clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItem(position).clickable;
    }
}
