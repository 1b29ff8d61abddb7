/*
 * Builds the expanded thumbnail strip: a full-size MXVideoThumbsListView with a collapse icon
 * pinned top-left and a minimize icon pinned top-right, all created in the constructor. Icon
 * clicks go to the item listener set through setOnItemListener, while item click, long-click and
 * change listeners are handed straight to the list view. The view registers itself as the list's
 * scroll listener, so both icons disappear while the list scrolls and return when scrolling ends.
 * onLayout places every child by hand and uses the minimize bitmap's pixel width as the square
 * size of both icons.
 */
package com.belrazo.binder.ui.meet.video.thumbs;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.video.main.MXVideoThumbItem;
import com.belrazo.common.framework.R;

public class MXVideoExpandModeView extends FrameLayout implements MXVideoThumbsListView.OnVideoThumbsListListener {
    /**
     * Pixel width of the minimize bitmap, shared by all instances; 0 means it has not been read
     * yet.
     */
    private static int minimizeIconSize;
    private MXVideoThumbsListView thumbsListView;
    private ImageView collapseIcon;
    private ImageView minimizeIcon;
    /**
     * Target of the collapse and minimize clicks; while it is null those clicks do nothing.
     */
    private MXVideoThumbItem.OnVideoThumbItemListener listener;

    public MXVideoExpandModeView(Context context) {
        super(context);

        this.initViews();
    }

    /**
     * Children are added as list, collapse icon, then minimize icon, so both icons draw above the
     * list.
     */
    private void initViews() {
        this.thumbsListView = new MXVideoThumbsListView(this.getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        params.bottomMargin = 2;
        params.topMargin = 2;
        this.addView(this.thumbsListView);
        this.thumbsListView.setLayoutParams(params);
        // This registration is what drives onScrollStarted and onScrollEnded below.
        this.thumbsListView.setOnVideoListViewListener(this);

        this.initCollapseIcon();
        this.initMinimizeIcon();
    }

    private void initCollapseIcon() {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;

        this.collapseIcon = new ImageView(this.getContext());
        this.collapseIcon.setId(R.id.iv_video_collapse);
        this.collapseIcon.setImageResource(R.drawable.video_thumbs_collapse);
        this.addView(this.collapseIcon);
        this.collapseIcon.setLayoutParams(params);

        this.collapseIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the click happens, so setOnItemListener may be called
                // after construction and still take effect.
                if (listener != null) {
                    listener.onCollapseClicked();
                }
            }
        });
    }

    private void initMinimizeIcon() {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.minimizeIcon = new ImageView(this.getContext());
        this.minimizeIcon.setId(R.id.iv_video_minimize);
        this.minimizeIcon.setImageResource(R.drawable.video_thumbs_minimize);
        this.addView(this.minimizeIcon);
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        this.minimizeIcon.setLayoutParams(params);

        this.minimizeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMinmizeClicked();
                }
            }
        });
    }

    /**
     * Decodes the width once from the bitmap and reuses it afterwards; the drawable is cast to
     * BitmapDrawable. A width of 0 would be reread on every call.
     */
    private static int getMinimizeIconSize() {
        if (minimizeIconSize == 0) {
            minimizeIconSize = ((BitmapDrawable) ApplicationDelegate.getDrawable(R.drawable.video_thumbs_minimize)).getBitmap().getWidth();
        }

        return minimizeIconSize;
    }

    public MXVideoThumbsListView getThumbsListView() {
        return this.thumbsListView;
    }

    public void setOnItemListener(MXVideoThumbItem.OnVideoThumbItemListener listener) {
        this.listener = listener;
    }

    public void setOnItemChangedListener(MXVideoThumbsListView.OnItemChangedListener listener) {
        // Guards against a null list view before forwarding.
        if (this.thumbsListView == null) {
            return;
        }

        this.thumbsListView.setOnItemChangedListener(listener);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.thumbsListView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        this.thumbsListView.setOnItemLongClickListener(listener);
    }

    public void showLeftRightIcons() {
        this.collapseIcon.setVisibility(VISIBLE);
        this.minimizeIcon.setVisibility(VISIBLE);
    }

    public void hideLeftRightIcons() {
        this.collapseIcon.setVisibility(GONE);
        this.minimizeIcon.setVisibility(GONE);
    }

    /**
     * Icons are hidden for the whole scroll so they do not cover thumbnails passing beneath them.
     */
    @Override
    public void onScrollStarted() {
        this.hideLeftRightIcons();
    }

    @Override
    public void onScrollEnded() {
        this.showLeftRightIcons();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // Example: for a 400-pixel-wide view and an icon width of 48, the list covers 0..400 by
        // the full height, the collapse icon covers 0..48 and the minimize icon 352..400, both
        // starting at the top edge.
        this.thumbsListView.layout (0, 0, width, height);

        // The width is also used as the height, so both icons are laid out as squares.
        int iconHeight = MXVideoExpandModeView.getMinimizeIconSize();
        collapseIcon.layout(0, 0, iconHeight, iconHeight);
        minimizeIcon.layout(width - iconHeight, 0, width, iconHeight);
    }
}
