/*
 * Table row with a title and an on/off BrandingSwitch, inflated from table_cell_switch on top of
 * AbsUITableCellView's accessory and cell-click handling. isStateOn reads the switch's checked
 * state and setStateOn sets it.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.widget.TextView;

import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.common.framework.R;

public class UISwitchTableCellView extends AbsUITableCellView {
    private TextView titleView;
    private BrandingSwitch switchView;

    public UISwitchTableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    /**
     * The switch is disabled with the cell, so the user cannot toggle it.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.titleView.setEnabled(enabled);
        this.switchView.setEnabled(enabled);
    }

    protected void initChildViews() {
        super.initChildViews();
        this.titleView = (TextView) this.findViewById(R.id.title);
        this.switchView = (BrandingSwitch) this.findViewById(R.id.btn_switch);
    }

    protected int getLayoutId() {
        return R.layout.table_cell_switch;
    }

    public String getTitle() {
        return this.titleView.getText().toString();
    }

    public void setTitle(String text) {
        this.titleView.setText(text);
    }

    public void setTitle(int resId) {
        this.titleView.setText(resId);
    }

    /**
     * Reports the switch's current checked state, including changes the user made.
     */
    public boolean isStateOn() {
        return this.switchView.isChecked();
    }

    public void setStateOn(boolean isChecked) {
        this.switchView.setChecked(isChecked);
    }
}
