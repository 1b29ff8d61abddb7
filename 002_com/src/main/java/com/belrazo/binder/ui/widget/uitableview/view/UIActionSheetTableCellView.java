/*
 * Plain title-only row for an action sheet, inflated from action_sheet_table_cell. It extends
 * UITableItemView directly, so it has neither AbsUITableCellView's accessory icon nor its cell
 * click forwarding.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.common.framework.R;

public class UIActionSheetTableCellView extends UITableItemView {
    private TextView titleView;

    public UIActionSheetTableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    /**
     * titleView is set in initChildViews, so this method and the title accessors need that to have
     * run first.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.titleView.setEnabled(enabled);
    }

    protected void initChildViews() {
        this.titleView = (TextView) this.findViewById(R.id.title);
    }

    protected int getLayoutId() {
        return R.layout.action_sheet_table_cell;
    }

    public String getTitle() {
        return this.titleView.getText().toString();
    }

    public TextView getTitleView() {
        return this.titleView;
    }

    public void setTitle(String text) {
        this.titleView.setText(text);
    }

    public void setTitle(int resId) {
        this.titleView.setText(resId);
    }
}
