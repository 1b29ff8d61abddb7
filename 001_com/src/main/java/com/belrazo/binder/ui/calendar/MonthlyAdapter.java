/*
 * Adapts RepeatFragment.Item entries into square text cells whose side is fixed in the
 * constructor. newView inflates the cell and stores a ViewHolder in its tag, and bindView reads
 * that holder back to set the item's title. A selected item gets the branding color with white
 * text; any other item gets a white background with black text.
 */
package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.FilterableArrayAdapter;
import com.belrazo.binder.ui.branding.OrgBranding;

public class MonthlyAdapter extends FilterableArrayAdapter<RepeatFragment.Item> {

    public static class ViewHolder {
        public TextView title;
    }

    /**
     * Both are applied as the title's layout size in newView; the constructor sets them equal, so
     * each cell is a square.
     */
    private int itemWidth = 0;
    private int itemHeight = 0;

    /**
     * Creates an adapter whose item titles are square cells of the given width.
     *
     * @param ctx The Context that the adapter is associated with.
     * @param width The width and height of each item title.
     */
    public MonthlyAdapter(Context ctx, int width) {
        super(ctx);
        itemWidth = width;
        itemHeight = itemWidth;
    }

    @Override
    protected void bindView(View view, Context ctx, int position) {
        RepeatFragment.Item item = getItem(position);
        ViewHolder holder = (ViewHolder)view.getTag();
        holder.title.setText(item.title);
        // Background and text color are set in both branches so that a reused view never keeps the
        // previous item's selection look.
        if (item.isSelect) {
            holder.title.setBackgroundColor(
                    OrgBranding.getInstance().getBrandingColor());
            holder.title.setTextColor(ctx.getResources().getColor(R.color.white));
        } else {
            holder.title.setBackgroundResource(R.color.white);
            holder.title.setTextColor(ctx.getResources().getColor(R.color.color_black));
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        ViewHolder holder = new ViewHolder();
        // The layout is inflated with no parent, so the title's size is set explicitly below from
        // itemWidth and itemHeight.
        View view = View.inflate(parent.getContext(), R.layout.layout_monthly, null);
        holder.title = (TextView)view.findViewById(R.id.title);
        view.setTag(holder);
        holder.title.setLayoutParams(new LinearLayout.LayoutParams(itemWidth,
                itemHeight));
        return view;
    }

}
