package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.widget.uitableview.c.CellItem;

/**
 * Row with a title and a read-only subtitle that is hidden when empty.
 */
public class TextCell extends CellView {

    private TextView titleView;
    private TextView subtitleView;

    public TextCell(Context context, CellItem ip) {
        super(context, ip);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.titleView.setEnabled(enabled);
    }

    @Override
    protected void initViews() {
        super.initViews();

        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.table_cell_text;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    /**
     * A resource id of 0 means no subtitle and hides the view.
     */
    public void setSubtitle(int resId) {
        if (resId == 0) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(resId);
        }
    }
}
