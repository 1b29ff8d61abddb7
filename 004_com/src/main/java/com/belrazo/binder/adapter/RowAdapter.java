/*
 * Turns a list of RowItem into list rows. getItemViewType takes each item's row type. createView
 * picks the matching RowViewFactory builder: header 3, top 0, bottom 1, single 4, and a menu row
 * for anything else. bindView fills the view, using bindHeader for headers and bindRow with the
 * RowViewHolder the factory put in the view's tag for all other rows. compact is handed to bindRow
 * and stays false in this class.
 */
package com.belrazo.binder.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class RowAdapter extends FilterableListAdapter<RowItem> {
    public static final String TAG = RowListAdapter.class.getSimpleName();
    private boolean compact = false;

    public RowAdapter(Context context) {
        super(context);
    }

    /**
     * Binds the row item at the given position to its view.
     */
    @Override
    protected void bindView(View view, Context context, int position) {
        switch (getItemViewType(position)) {
            case 3: // header
                RowViewFactory.bindHeader(view, getItem(position));
                break;
            default:
                // The tag is the RowViewHolder set by bindViewHolder. Every factory row except the
                // header sets it, which is why type 3 has to go to bindHeader.
                RowViewFactory.bindRow(view, (RowViewFactory.RowViewHolder) view.getTag(), getItem(position), compact);
                break;
        }
    }

    /**
     * Protected, unlike the other builders, so a subclass can supply its own single row view.
     */
    protected View createSingleRowView(Context context, RowItem itemData) {
        return RowViewFactory.createSingleRow(context);
    }

    private View createTopRowView(Context context, RowItem itemData) {
        return RowViewFactory.createTopRow(context);
    }

    private View createBottomRowView(Context context, RowItem itemData) {
        return RowViewFactory.createBottomRow(context);
    }

    /**
     * A clickable item gets a padded plain menu row. A non-clickable item gets a blank row with no
     * padding and no background.
     */
    private View createMenuRowView(Context context, RowItem itemData) {
        View row;
        if (itemData.isClickable()) {
            row = RowViewFactory.createPlainMenuRow(context);
        } else {
            row = RowViewFactory.createBlankRow(context);
        }
        return row;
    }

    @Override
    protected View createView(Context context, int position, ViewGroup parent, int viewType) {
        View rv = null;
        switch (getItemViewType(position)) {
            case 3: // header
                rv = RowViewFactory.createHeaderRow(context);
                break;
            case 0: // top
                rv = createTopRowView(context, getItem(position));
                break;
            case 1: // bottom
                rv = createBottomRowView(context, getItem(position));
                break;
            case 4: // single
                rv = createSingleRowView(context, getItem(position));
                break;
            default:
                rv = createMenuRowView(context, getItem(position));
        }
        return rv;
    }

    @Override
    public int getItemViewType(int nPosition) {
        RowItem row = getItem(nPosition);
        return row.getRowType();
    }

    @Override
    public int getViewTypeCount() {
        // Android adapters need every view type to lie in 0 to getViewTypeCount() - 1, so row
        // types must stay within 0 to 4 for view recycling to work.
        return 5;
    }

}
