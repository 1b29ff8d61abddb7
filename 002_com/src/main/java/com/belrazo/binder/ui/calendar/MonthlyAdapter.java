/*
 * Renders RepeatFragment.Item entries as square text cells sized from the width given at
 * construction, and fills cells marked isSelect with the branding colour. newView inflates and
 * sizes each cell, and bindView sets its text and colours.
 */
package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.common.framework.R;

public class MonthlyAdapter extends FilterableArrayAdapter<RepeatFragment.Item> {

    /**
     * The height copies the width so cells are square; for example, a width of 48 gives 48 by 48
     * layout params, in pixels.
     */
    private int itemWidth = 0;
    private int itemHeight = 0;

    public static class ViewHolder {
        public TextView title;
    }

    public MonthlyAdapter(Context context, int width) {
        super(context);
        itemWidth = width;
        itemHeight = itemWidth;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        RepeatFragment.Item item = getItem(position);
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        viewHolder.title.setText(item.title);

        // Both branches set the background and the text colour, so a reused cell never keeps the
        // look of its previous selection state.
        if (item.isSelect) {
            viewHolder.title.setBackgroundColor(OrgBranding.getInstance().getBrandingColor());
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            viewHolder.title.setBackgroundResource(R.color.white);
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.color_black));
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        ViewHolder holder = new ViewHolder();

        View view = View.inflate(parent.getContext(), R.layout.layout_monthly, null);
        holder.title = (TextView) view.findViewById(R.id.title);
        view.setTag(holder);

        // Size is applied once at inflation; later binds do not change it.
        holder.title.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));

        return view;
    }
}
