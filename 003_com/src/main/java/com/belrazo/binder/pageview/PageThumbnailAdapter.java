/*
 * Supplies the thumbnail rows for a horizontal list of PageItem objects. reload2 replaces the
 * whole list and sends a single change notification. newView2 builds a fixed-size row and keeps
 * its child views in a ThumbnailViewHolder stored as the row's tag. bindView2 fills a row with the
 * page's thumbnail, a white placeholder or a progress spinner. It also colors an indicator when
 * the page's local path equals the next page's path. repeatedTitles is shared by all binds and is
 * emptied by reload2, and each path's position in that list picks its palette color.
 */
package com.belrazo.binder.pageview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ColorPalette;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.ViewRecycler;

import it.sephiroth.android.library.widget.AbsHListView;

import java.util.ArrayList;
import java.util.List;

public class PageThumbnailAdapter extends BaseObjectAdapter<PageItem> {
    /**
     * Paths first seen matching their right-hand neighbour, in bind order. A path's index here is
     * its color slot, so colors depend on which run of pages was bound first.
     */
    private List<String> repeatedTitles = new ArrayList<String>();

    public PageThumbnailAdapter(Context context) {
        super(context);
    }

    public void reload2(List<PageItem> pages) {
        if (pages == null) {
            Logger.error("PageDetailThumbs", "reload(), no pages");
            return;
        }
        // Notification is switched off for the bulk update, and the single notifyDataSetChanged at
        // the end publishes it.
        super.setNotifyOnChange(false);
        if (!super.isEmpty()) {
            super.clear();
            // Emptying the list along with the items makes color slots restart from index 0 for
            // the new page set.
            repeatedTitles.clear();
        }
        super.addAll(pages);
        super.notifyDataSetChanged();
    }

    @Override
    protected void bindView2(View view, Context context, int position) {
        PageItem pageItem = getItem(position);
        ThumbnailViewHolder holder = (ThumbnailViewHolder) view.getTag();

        // A null or empty URL falls back by page type. Groups and whiteboard pages get the white
        // placeholder, and any other page shows the spinner.
        String url = pageItem.loadThumbnail();
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.loadImage(holder.thumbnail, url);
            holder.loading.setVisibility(View.GONE);
        } else {
            if(pageItem instanceof PageGroupItem) {
                holder.thumbnail.setImageDrawable(placeholderDrawable);
                holder.loading.setVisibility(View.GONE);
            } else if(pageItem.getPageType() == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD) {
               holder.thumbnail.setImageDrawable(placeholderDrawable);
               holder.loading.setVisibility(View.GONE);
            } else {
                holder.loading.setVisibility(View.VISIBLE);
            }
        }

        // Titles shared by neighbouring pages get a color indicator
        String currentTitle = pageItem.getLocalPath();
        if(!TextUtils.isEmpty(currentTitle)) {
            // The last position has no neighbour, so nextTitle becomes null, and TextUtils.equals
            // treats null as unequal to a non-empty title.
            PageItem nextItem = position + 1 < this.getCount() ? this.getItem(position + 1) : null;
            String nextTitle = nextItem != null ? nextItem.getLocalPath() : null;
            // Say pages 3 and 4 share path "a". Binding page 3 adds "a" at index 0, and binding
            // page 4 then finds "a" at index 0 too, so both get the same color.
            if (TextUtils.equals(nextTitle, currentTitle) && !repeatedTitles.contains(currentTitle)) {
                repeatedTitles.add(currentTitle);
            }
        }
        boolean isVisible = false;
        if(!repeatedTitles.isEmpty()) {
            if(!TextUtils.isEmpty(currentTitle)) {
                int index = repeatedTitles.indexOf(currentTitle);
                if (index != -1) {
                    isVisible = true;
                    holder.colorIndicator.setVisibility(View.VISIBLE);
                    // The modulo wraps slots past the palette's end. With four colors, the fifth
                    // repeated path (index 4) reuses palette[0].
                    holder.colorIndicator.setBackgroundColor(ColorPalette.palette[index % ColorPalette.palette.length]);
                }
            }
            // Rows are reused, so the indicator must be hidden explicitly whenever this page's
            // path is not in the list.
            if(!isVisible) {
                holder.colorIndicator.setVisibility(View.GONE);
            }
        } else {
            holder.colorIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    protected View newView2(Context context, int position, ViewGroup parent, int type) {
        // Inflating with a null parent gives the view no list layout params, so they are set
        // explicitly below.
        View view = LayoutInflater.from(context).inflate(R.layout.row_page_thumbnail, null);
        ThumbnailViewHolder holder = new ThumbnailViewHolder();
        holder.thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
        holder.loading = (ProgressBar) view.findViewById(R.id.loading);
        holder.colorIndicator = view.findViewById(R.id.color_indicator);
        ViewRecycler.registerView(this, view);
        view.setTag(holder);

        int thumbnailWidth = ApplicationDelegate.getDimensionPixelSize2(R.dimen.page_view_thumb_width);
        int thumbnailHeight = ApplicationDelegate.getDimensionPixelSize2(R.dimen.page_view_thumb_height_2);
        // Every row gets the same width and height from dimension resources, as AbsHListView
        // layout params.
        view.setLayoutParams(new AbsHListView.LayoutParams(thumbnailWidth, thumbnailHeight));
        return view;
    }

    /**
     * Caches the row's child views so bindView2 avoids repeated lookups.
     */
    public class ThumbnailViewHolder {
        public ImageView thumbnail;
        public ProgressBar loading;
        public View colorIndicator;
    }

    /**
     * A single opaque white drawable shared by every row that has no thumbnail.
     */
    private static final Drawable placeholderDrawable = new ColorDrawable(0xffffffff);
}
