/*
 * Row with a title label and an editable subtitle field, built from the edit cell layout id.
 * Setting empty text or resource id 0 hides the subtitle field, and any real content shows it
 * again. getSubtitle reads whatever the field currently holds, including text the user typed.
 */
package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.widget.uitableview.c.CellItem;

public class SubtitleRow extends CellView {

    private TextView titleView;
    private EditText subtitleView;

    /**
     * The table cell layout.
     *
     * @param context The context
     * @param ip A {@link CellItem} object.
     */
    public SubtitleRow(Context context, CellItem ip) {
        super(context, ip);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Besides the row itself, only the subtitle field is disabled here; the title view keeps
        // its own enabled state.
        this.subtitleView.setEnabled(enabled);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belrazo.binder.widget.uitableview.view.CellView#initViews()
     */
    @Override
    protected void initViews() {
        // The base binding runs first, so the accessory setup happens before the title and
        // subtitle views are found.
        super.initViews();

        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (EditText) findViewById(R.id.subtitle);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belrazo.binder.widget.uitableview.view.CellView#getLayoutId()
     */
    @Override
    protected int getLayoutId() {
        return R.layout.table_cell_edit;
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public String getSubtitle() {
        return subtitleView.getText().toString();
    }

    public void setSubtitle(String text) {
        // TextUtils.isEmpty treats both null and "" as empty.
        if (TextUtils.isEmpty(text)) {
            // Hiding leaves the previous text in the field, so getSubtitle still returns it after
            // an empty value is set.
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(text);
        }
    }

    public void setSubtitle(int resId) {
        // Resource id 0 hides the field the same way, again without clearing its text.
        if (resId == 0) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(resId);
        }
    }
}
