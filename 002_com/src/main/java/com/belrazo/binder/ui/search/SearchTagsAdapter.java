/*
 * Shows SearchTag items as rows with an icon and a title. newView inflates layout_search_tag and
 * caches its views in a holder kept as the row's tag, and bindView fills that holder from the item
 * at the position. Row IDs come from each tag's own getId.
 */
package com.belrazo.binder.ui.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.vo.SearchTag;
import com.belrazo.common.framework.R;

public class SearchTagsAdapter extends EnhancedArrayAdapter<SearchTag> {

    public SearchTagsAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindView(View v, Context context, int position) {
        SearchTag tag = super.getItem(position);
        // The holder comes from the row tag set in newView, so every row must be created there
        // first.
        SearchTagHolder holder = (SearchTagHolder) v.getTag();
        holder.icon.setImageResource(tag.getIconResId());
        holder.title.setText(tag.getTitle());
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the parent's layout params are not applied to the root.
        View rowView = LayoutInflater.from(context).inflate(R.layout.layout_search_tag, null);
        SearchTagHolder holder = new SearchTagHolder();
        holder.icon = (ImageView) rowView.findViewById(R.id.avatar);
        holder.title = (TextView) rowView.findViewById(R.id.tv_title);
        // The subtitle view is looked up but not stored in the holder, so bindView never fills it.
        TextView subtitle = (TextView) rowView.findViewById(R.id.tv_subtitle);
        rowView.setTag(holder);
        return rowView;
    }

    @Override
    public long getItemId(int position) {
        // Uses the tag's own ID rather than the position, so a row keeps its ID when the list is
        // reordered.
        return super.getItem(position).getId();
    }

    private class SearchTagHolder {
        ImageView icon;
        TextView title;
    }

}
