/*
 * View holder for one page tile. bind stores the page, draws a selected or plain border from the
 * shared MultiSelector, loads the thumbnail and shows a page number that starts at 1. onClick
 * sends a tap either into selection through the selector or to the plain click callback, using the
 * page from the last bind. Every constructor ends in the five-argument one, which sets up the
 * click listener and finds the child views.
 */
package com.belrazo.binder.ui.rearrange;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.common.framework.R;
import com.wonshinhyo.dragrecyclerview.b_2;

public class PageViewHolder extends b_2
        implements View.OnClickListener {

    static {
        new LightingColorFilter(Color.BLACK, Color.parseColor("#A01F2126"));
    }

    /* page thumbnail go here */
    public final ImageView thumbnail;
    /* page number goes here */
    private final TextView pageNumber;
    /**
     * Outer tile whose background drawable marks the selected state.
     */
    private final RelativeLayout fileLayout;

    private DragPagesAdapter.OnItemClickListener itemClickListener;
    private BinderPage page;
    private View thumbnailLayout;

    /**
     * Passes on to the four-argument form with isMoving set to false.
     */
    public PageViewHolder(View itemView, MultiSelector ms,
            DragPagesAdapter.OnItemClickListener itemClickListener,
            View.OnCreateContextMenuListener mContextMenuListener) {
        this(itemView, ms, false, itemClickListener);
    }

    /**
     * Registers this holder as the click listener for the whole item view, so onClick receives
     * every tap on the tile.
     */
    public PageViewHolder(View itemView, MultiSelector ms, boolean isMoving,
            boolean multi_selectable, DragPagesAdapter.OnItemClickListener itemClickListener) {
        super(itemView, ms);

        this.itemClickListener = itemClickListener;
        itemView.setOnClickListener(this);
        pageNumber = itemView.findViewById(R.id.file_page_nums);
        thumbnail = itemView.findViewById(R.id.iv_thumbnail);
        thumbnailLayout = itemView.findViewById(R.id.layout_thumbnail);
        fileLayout = itemView.findViewById(R.id.file_layout);

    }

    public PageViewHolder(View itemView, MultiSelector ms, boolean isMoving,
            DragPagesAdapter.OnItemClickListener itemClickListener) {
        this(itemView, ms, isMoving, true, itemClickListener);
    }
    

    /**
     * Both branches use FIT_CENTER and the same preview background color. They differ only for
     * type 60 pages that have no thumbnail, which show a fixed placeholder image instead of a
     * loaded one.
     */
    private void loadThumbnail(final ImageView thumbnail, boolean drawBackground) {
        if (page.getType() == 0) {
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            MXImageLoader.loadPageThumbnail(page, thumbnail);
            if (thumbnailLayout != null) {
                thumbnailLayout.setBackgroundColor(ApplicationDelegate.getColor(R.color.file_preview_bg_color));
            }

        } else {// page thumbnail
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // type 60 pages without a thumbnail show the URL placeholder
            if (page.getType() == 60 && !page.hasThumbnail()) {
                thumbnail.setTag(R.id.glide_image_view_tag, null);
                thumbnail.setImageResource(R.drawable.file_type_url_large);
            } else {
                MXImageLoader.loadPageThumbnail(page, thumbnail);
            }
            if (thumbnailLayout != null) {
                thumbnailLayout.setBackgroundColor(ApplicationDelegate.getColor(R.color.file_preview_bg_color));
            }
        }
    }

    /**
     * Selection is looked up by position with an id of 0. Example: position 0 shows "1" and
     * position 9 shows "10".
     */
    public void bind(BinderPage aPage, int position) {
        
        page = aPage;
        boolean isChecked = mMultiSelector.isSelected(position, 0);
        if (fileLayout != null) {
            fileLayout.setBackgroundResource(isChecked ? R.drawable.file_item_border_selected
                    : R.drawable.item_border);
        }

        if (thumbnail != null) {
            loadThumbnail(thumbnail, false);
        }

        if (pageNumber != null) {
            pageNumber.setText(String.valueOf(position + 1));
        }

    }

    @Override
    public void onClick(final View v) {
        
        // A holder that has never been bound has no page, so taps on it are ignored.
        if (page == null) {
            return;
        }

        // When tapSelection reports true, the tap counts as a selection toggle and the border
        // follows the holder's activated state. Otherwise it is an ordinary page click. Both
        // callbacks report the layout position, which matches the order currently on screen.
        if (mMultiSelector.tapSelection(this)) {
            if (fileLayout != null) {
                fileLayout.setBackgroundResource(super.isActivated() ? R.drawable.file_item_border_selected
                        : R.drawable.item_border);
            }
            if (itemClickListener != null) {
                itemClickListener.onPageSelected(itemView, super.getLayoutPosition(),
                        getItemId(), super.isActivated());
            }
        } else {
            if (itemClickListener != null) {
                itemClickListener.onPageClick(itemView, super.getLayoutPosition(), getItemId());
            }
        }

    }

}
