/*
 * Adapts setting rows for the settings list. View type 5 is a usage cell: a progress bar and a
 * description filled from a UsageInfo item. Every other type uses the base row with added padding.
 * The most recently created usage cell is kept in a field so setUsage can update it later.
 */
package com.belrazo.binder.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.BaseCellAdapter;

public class UsageCellAdapter extends BaseCellAdapter {

    /**
     * Holds the last usage cell created; setUsage does nothing while this is null.
     */
    private View usageView;

    public UsageCellAdapter(Context context) {
        super(context);
    }

    @Override
    protected View newView(Context context, int pos, ViewGroup parent, int type) {
        int viewType = getItemViewType(pos);
        switch (viewType) {
            case 5:
                return createUsageView(context, pos);
        }
        View itemView = super.newView(context, pos, parent, type);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.row_cell_padding);
        int paddingTop = 0;
        int paddingBottom = 0;
        if (viewType == 4 || viewType == 1) {
            paddingTop = 0;
            paddingBottom = context.getResources().getDimensionPixelSize(R.dimen.row_cell_top_padding);
        }
        itemView.setPadding(padding, paddingTop, padding, paddingBottom);

        return itemView;
    }

    private View createUsageView(Context context, int pos) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.row_setting_usage_cell, null);
        usageView = rootView;
        return usageView;
    }

    @Override
    protected void bindView(View view, Context context, int pos) {
        int viewType = getItemViewType(pos);
        switch (viewType) {
            case 5:
                bindUsageView(view, context, pos);
                break;
            default:
                super.bindView(view, context, pos);
                break;
        }
    }

    private void bindUsageView(View view, Context context, int pos) {
        // Updates the cell held in usageView rather than the view passed in.
        UsageInfo info = (UsageInfo) getItem(pos);
        setUsage(info);
    }

    /**
     * A limit of 0 shows the used amount and the days left in the cycle. Otherwise it shows limit
     * minus used, floored at 0: a limit of 100 with 40 used shows 60, and with 130 used it shows
     * 0.
     */
    public void setUsage(UsageInfo info) {
        if (usageView == null) return;
        ProgressBar percentPB = (ProgressBar) usageView.findViewById(R.id.pb_usage);
        percentPB.setProgress(info.getProgress());
        TextView usageTV = (TextView) usageView.findViewById(R.id.tv_description);
        // a limit of 0 means unlimited
        if (info.getLimit() == 0L) {
            String usedText = ApplicationDelegate.getFormattedString(
                    R.string.Unlimited_used_day_left_in_cycle,
                    new Object[]{Long.valueOf(info.getUsed()), Integer.valueOf(info.getDaysLeft())});
            usageTV.setText(usedText);
        } else {
            long left = info.getLimit() - info.getUsed();
            if (left < 0) {
                left = 0;
            }
            usageTV.setText(ApplicationDelegate.getFormattedString(R.string.left, new Object[]{Long.valueOf(left)}));
        }
    }
}
