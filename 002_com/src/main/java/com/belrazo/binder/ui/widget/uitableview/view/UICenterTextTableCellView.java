/*
 * Table row with an image, a title and an optional subtitle, inflated from table_cell_center_text
 * on top of the accessory and cell-click handling of AbsUITableCellView. The subtitle and image
 * are hidden by empty text or resource id 0 rather than shown blank.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.common.framework.R;

public class UICenterTextTableCellView extends AbsUITableCellView {
    private ImageView imageView;
    private TextView titleView;
    private TextView subtitleView;

    public UICenterTextTableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    /**
     * Resource id 0 hides the image view; any other id shows it with that drawable.
     */
    private void setImageViewRes(int resId) {
        if (resId == 0) {
            this.imageView.setVisibility(GONE);
        } else {
            this.imageView.setVisibility(VISIBLE);
            this.imageView.setImageResource(resId);
        }

    }

    /**
     * Only the title follows the enabled state; the image and subtitle keep theirs.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.titleView.setEnabled(enabled);
    }

    public TextView getTitleView() {
        return this.titleView;
    }

    protected void initChildViews() {
        // Called first so the accessory and background are set up before this layout's views are
        // found.
        super.initChildViews();

        this.imageView = (ImageView) this.findViewById(R.id.image_view);
        this.titleView = (TextView) this.findViewById(R.id.title);
        this.subtitleView = (TextView) this.findViewById(R.id.subtitle);
    }

    protected int getLayoutId() {
        return R.layout.table_cell_center_text;
    }

    public String getTitle() {
        return this.titleView.getText().toString();
    }

    public void setTitleTextColor(int color) {
        this.titleView.setTextColor(color);
    }

    public void setTitle(String text) {
        this.titleView.setText(text);
    }

    public void setTitle(int resId) {
        this.titleView.setText(resId);
    }

    public String getSubtitle() {
        return this.subtitleView.getText().toString();
    }

    public void setSubtitleTextColor(int color) {
        this.subtitleView.setTextColor(color);
    }

    /**
     * Null or empty text hides the subtitle; anything else shows it.
     */
    public void setSubtitle(String text) {
        if (TextUtils.isEmpty(text)) {
            this.subtitleView.setVisibility(GONE);
        } else {
            this.subtitleView.setVisibility(VISIBLE);
            this.subtitleView.setText(text);
        }
    }

    /**
     * Resource id 0 hides the subtitle.
     */
    public void setSubtitle(int resId) {
        if (resId == 0) {
            this.subtitleView.setVisibility(GONE);
        } else {
            this.subtitleView.setVisibility(VISIBLE);
            this.subtitleView.setText(resId);
        }
    }
}
