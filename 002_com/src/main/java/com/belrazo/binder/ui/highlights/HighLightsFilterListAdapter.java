/*
 * List adapter for the highlights filter menu. Each row shows one filter label, and the row whose
 * index equals the checked position is drawn in the organisation branding colour while the others
 * are dark gray. newView inflates each row and stores a holder as its tag, and bindView reads that
 * holder back. Callers set the checked position and then notify the adapter so it redraws.
 */
package com.belrazo.binder.ui.highlights;

import android.content.Context;
import android.graphics.ColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;

public class HighLightsFilterListAdapter extends EnhancedArrayAdapter<String> {

    /**
     * Branding filter and colour are read once in the constructor, so this adapter keeps the
     * values from that moment.
     */
    private final ColorFilter colorFilter;
    private final int brandingColor;
    /**
     * Defaults to the first row.
     */
    private int checkedPosition = 0;

    public HighLightsFilterListAdapter(Context context) {
        super(context);
        colorFilter = OrgBranding.getInstance().getBrandingColorFilter();
        brandingColor = OrgBranding.getInstance().getBrandingColor();
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        FilterItemHolder holder = (FilterItemHolder) view.getTag();
        view.setVisibility(View.VISIBLE);

        holder.name.setTextColor(isChecked(position) ? brandingColor : ContextCompat.getColor(context, R.color.mxDarkgray));
        holder.name.setText(getItem(position));
        // The icon is always hidden, but it still gets the branding colour filter when its row is
        // checked.
        holder.icon.setVisibility(View.GONE);
        holder.icon.setColorFilter(isChecked(position) ? colorFilter : null);
    }

    private boolean isChecked(int position) {
        return position == checkedPosition;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        FilterItemHolder holder = new FilterItemHolder();

        View itemView = LayoutInflater.from(context).inflate(R.layout.timeline_filter_item, null);
        holder.icon = (ImageView) itemView.findViewById(R.id.filter_icon);
        holder.name = (TextView) itemView.findViewById(R.id.filter_name);

        if (itemView != null) {
            itemView.setTag(holder);
        }

        return itemView;
    }

    /**
     * Only stores the index. The list redraws after notifyDataSetChanged, which the fragment calls
     * after this setter.
     */
    public void setCheckedPosition(int position){
        checkedPosition = position;
    }

    private static class FilterItemHolder {

        public ImageView icon;

        public TextView name;

    }
}
