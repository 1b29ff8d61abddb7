/*
 * Table row with a title, an optional subtitle and an optional right-hand button, inflated from
 * table_cell_button on top of the accessory and cell-click handling of AbsUITableCellView. Given
 * empty text or resource id 0, the subtitle and button hide themselves. Button clicks go to their
 * own listener, separate from the cell's OnCellClickListener.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.common.framework.R;

public class UIButtonTableCellView extends AbsUITableCellView {
    private TextView titleView;
    private TextView subtitleView;
    private Button rightButton;

    public UIButtonTableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    /**
     * The title and button are enabled or disabled along with the cell; the subtitle is left as it
     * is.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.titleView.setEnabled(enabled);
        this.rightButton.setEnabled(enabled);
    }

    public TextView getTitleView() {
        return this.titleView;
    }

    protected void initChildViews() {
        // Runs first so the accessory and its widened touch area exist before this layout's own
        // views are looked up.
        super.initChildViews();
        this.titleView = (TextView) this.findViewById(R.id.title);
        this.subtitleView = (TextView) this.findViewById(R.id.subtitle);
        this.rightButton = (Button) this.findViewById(R.id.right_button);
    }

    protected int getLayoutId() {
        return R.layout.table_cell_button;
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
     * Null or empty text hides the subtitle so it takes no space; any other text shows it.
     */
    public void setSubtitle(String text) {
        if (TextUtils.isEmpty(text)) {
            this.subtitleView.setVisibility(GONE);
        } else {
            this.subtitleView.setVisibility(VISIBLE);
            this.subtitleView.setText(text);
        }
    }

    public void setSubtitle(int resId) {
        // Resource id 0 means no subtitle and hides it.
        if (resId == 0) {
            this.subtitleView.setVisibility(GONE);
        } else {
            this.subtitleView.setVisibility(VISIBLE);
            this.subtitleView.setText(resId);
        }
    }

    public void setRightButtonBackground(int resId) {
        this.rightButton.setBackgroundResource(resId);
    }

    public void setRightButtonText(String text) {
        // Null or empty text hides the button entirely rather than showing an empty one.
        if (TextUtils.isEmpty(text)) {
            this.rightButton.setVisibility(GONE);
        } else {
            this.rightButton.setVisibility(VISIBLE);
            this.rightButton.setText(text);
        }
    }

    public void setRightButtonTextColor(int color) {
        this.rightButton.setTextColor(color);
    }

    public void setRightButtonText(int resId) {
        // Resource id 0 hides the button, the same as empty text.
        if (resId == 0) {
            this.rightButton.setVisibility(GONE);
        } else {
            this.rightButton.setVisibility(VISIBLE);
            this.rightButton.setText(resId);
        }
    }

    /**
     * Taps on the button go to this listener and not to the cell's onClick.
     */
    public void setRightButtonClickListener(OnClickListener listener) {
        this.rightButton.setOnClickListener(listener);
    }
}
