/*
 * Shows each weekday Item as a row with its name and a check icon that appears only when the item
 * is selected. newView inflates layout_weekly and caches its two child views in a ViewHolder set
 * as the view's tag. bindView reads that holder back, so it only works on views that newView
 * created.
 */
package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.common.framework.R;

public class WeeklyAdapter extends FilterableArrayAdapter<RepeatFragment.Item> {

    public WeeklyAdapter(Context context) {
        super(context);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int convertViewId) {
        ViewHolder holder = new ViewHolder();
        View view = View.inflate(parent.getContext(), R.layout.layout_weekly, null);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.selectIv = (ImageView) view.findViewById(R.id.select_iv);
        view.setTag(holder);
        return view;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        RepeatFragment.Item data = getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(data.title);
        // GONE removes the icon from the layout when unselected, rather than keeping its space.
        holder.selectIv.setVisibility(data.isSelect?View.VISIBLE:View.GONE);
    }

    public static class ViewHolder {
        public TextView title;
        public ImageView selectIv;
    }
}
