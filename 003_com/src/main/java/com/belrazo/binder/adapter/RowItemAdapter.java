/*
 * Draws RowItems with a layout chosen by each item's type. newView2 picks a RowViews or RowFactory
 * factory and bindView2 picks the matching binder. Types outside the listed cases fall back to a
 * plain row.
 */
package com.belrazo.binder.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class RowItemAdapter extends BaseObjectAdapter<RowItem> {
    public static final String TAG = RowItemAdapter.class.getSimpleName();
    /**
     * Passed to RowViews.bindRow, where true drops the row's background and padding.
     */
    private boolean compact;

    public RowItemAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindView2(View view, Context context, int position) {

        // FORM_ROW_TYPE rows are bound through RowFactory. Every other type goes to bindRow, which
        // needs the RowViewHolder tag set by RowViews.initViewHolder.
        switch (this.getItemViewType(position)) {
            case RowViews.FORM_ROW_TYPE:
                RowFactory.bindHolder((RowFactory.Holder) view.getTag(), this.getItem(position));
                break;
            default:
                RowViews.bindRow(view, (RowViews.RowViewHolder) view.getTag(), this.getItem(position), compact);
        }
    }

    @Override
    protected View newView2(Context context, int position, ViewGroup parent, int layout) {
        View view;

        switch (getItemViewType(position)) {
            case RowViews.TOP_ROW_TYPE:
                view = RowViews.createTopRow(context);
                break;
            case RowViews.BOTTOM_ROW_TYPE:
                view = RowViews.createBottomRow(context);
                break;
            case RowViews.FORM_ROW_TYPE:
                view = RowFactory.createRow(context);
                break;
            case RowViews.SPACED_ROW_TYPE:
                view = RowViews.createSpacedRow(context);
                break;
            default:
                view = RowViews.createPlainRow(context);
                break;
        }
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // ListView needs the result in the range 0 to 4, matching getViewTypeCount, so item types
        // 0 through 4 are the only valid ones; type 2 falls to the default cases.
        return getItem(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        // Covers types 0 through 4, including the unassigned 2.
        return 5;
    }
}
