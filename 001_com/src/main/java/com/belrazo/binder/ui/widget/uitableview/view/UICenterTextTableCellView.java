/*
 * A table cell whose title, subtitle and image views come from the table_cell_center_text layout
 * and are looked up in initChildViews. The getters and setters need initChildViews to have run
 * first. Setting an empty subtitle or a zero resource id hides the subtitle view with GONE rather
 * than showing blank text. Likewise, a zero id hides the image in setImageViewRes.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;

public class UICenterTextTableCellView extends AbsUITableCellView {
    private ImageView imageView;
    private TextView titleView;
    private TextView subtitleView;

    public UICenterTextTableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the title follows the enabled state. The subtitle and image keep theirs.
        titleView.setEnabled(enabled);
    }

    public TextView getTitleView() {
        return titleView;
    }

    @Override
    protected void initChildViews() {
        super.initChildViews();

        imageView = (ImageView) findViewById(R.id.image_view);
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.table_cell_center_text;
    }

    public String getTitle() {
        // Reads what the view shows now, including text set from a resource id.
        return titleView.getText().toString();
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int titleResId) {
        titleView.setText(titleResId);
    }

    public String getSubtitle() {
        return subtitleView.getText().toString();
    }

    public void setSubtitleTextColor(int color) {
        subtitleView.setTextColor(color);
    }

    public void setSubtitle(String subtitle) {
        // Both null and "" hide the view. The old text stays in it but is no longer shown.
        if (TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(subtitle);
        }
    }

    public void setSubtitle(int subtitleResId) {
        // 0 is treated as no resource, the same rule setImageViewRes uses for images.
        if (subtitleResId == 0) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(subtitleResId);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden image takes no room in the layout.
     */
    private void setImageViewRes(int resId) {
        if (resId != 0) {
            imageView.setVisibility(VISIBLE);
            imageView.setImageResource(resId);
        } else {
            imageView.setVisibility(GONE);
        }
    }

}
