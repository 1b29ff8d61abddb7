/*
 * Binds Page items into fixed-size thumbnail rows for a horizontal HListView. A row shows the
 * page's thumbnail when it has a path, a plain white image for a whiteboard page without one, or a
 * spinner otherwise. Pages with a group key also get a coloured strip. Colours are given to keys
 * in the order they are first seen, through a static list shared by every adapter instance, so a
 * key keeps its colour across adapters within the process.
 */
package com.belrazo.binder.pageview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.board.PageTypes;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.ViewRecycler;

import it.sephiroth.android.library.widget.AbsHListView;

import java.util.ArrayList;
import java.util.List;

public class PageThumbnailAdapter extends BaseListAdapter<Page> {

    /**
     * Stored as the row's tag in newView and read back in bindView, so child views are looked up
     * once per row.
     */
    public class ViewHolder {
        public ImageView thumbnail;
        public ProgressBar progressBar;
        public View colorIndicator;
    }

    private static final Drawable whiteboardDrawable = new ColorDrawable(Color.WHITE);
    /**
     * Five colours, reused in cycles by group-key order.
     */
    private static final int[] indicatorColors = {0xFFE64D3D, 0xFF2ECC70, 0xFF3399DB, 0xFF1CBD9C, 0xFF9C59B5};
    /**
     * A key's position in this list fixes its colour index.
     */
    private static final List<String> colorGroupKeys = new ArrayList<String>();

    public PageThumbnailAdapter(Context context) {
        super(context);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belrazo.binder.adapter.BaseListAdapter#bindView(android.view.View,
     * android.content.Context, int)
     */
    @Override
    protected void bindView(View view, Context context, int position) {
        Page page = this.getItem(position);
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        String thumb = page.getThumbnailPath();
        if (thumb != null) {
            ImageLoader.displayImage(viewHolder.thumbnail, thumb);
            // A spinner left visible on a recycled row is hidden once a thumbnail path exists.
            viewHolder.progressBar.setVisibility(View.GONE);
        } else {
            if (page.getType() == PageTypes.PageType.PAGE_TYPE_WHITEBOARD) {
                viewHolder.thumbnail.setImageDrawable(whiteboardDrawable);
            } else {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
            }
        }

        String colorGroupKey = page.getGroupKey();
        if (TextUtils.isEmpty(colorGroupKey)) {
            viewHolder.colorIndicator.setVisibility(View.GONE);
        } else {
            // Each key is added once, so it keeps the index it got when first seen.
            if (!colorGroupKeys.contains(colorGroupKey)) {
                colorGroupKeys.add(colorGroupKey);
            }
            // The index wraps modulo five. The first and sixth distinct keys share a colour, as do
            // the second and seventh.
            int indicatorIndex = colorGroupKeys.indexOf(colorGroupKey);
            viewHolder.colorIndicator.setVisibility(View.VISIBLE);
            viewHolder.colorIndicator.setBackgroundColor(indicatorColors[indicatorIndex % indicatorColors.length]);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belrazo.binder.adapter.BaseListAdapter#newView(android.content.Context,
     * int, android.view.ViewGroup, int)
     */
    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        // Inflated without a parent, so the layout params are set explicitly below as
        // AbsHListView.LayoutParams sized from dimension resources.
        View view = LayoutInflater.from(context).inflate(R.layout.row_page_thumbnail, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
        viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.loading);
        viewHolder.colorIndicator = view.findViewById(R.id.color_indicator);

        ViewRecycler.register(this, view);

        view.setTag(viewHolder);
        int width = AppContext.getDimensionPixelSize(R.dimen.page_view_thumb_width);
        int height = AppContext.getDimensionPixelSize(R.dimen.page_view_thumb_height_2);
        view.setLayoutParams(new AbsHListView.LayoutParams(width, height));
        return view;
    }
}
