/*
 * A table cell with a title and a BrandingSwitch, both from the table_cell_switch layout and
 * looked up in initChildViews. The on/off state is kept nowhere but in the switch's checked flag.
 * isStateOn therefore reports user toggles as well as setStateOn calls. setEnabled applies to both
 * the title and the switch.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;

public class UISwitchTableCellView extends AbsUITableCellView {
    private TextView titleView;
    private BrandingSwitch stateSwitch;

    public UISwitchTableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        // The switch is disabled too, so a disabled cell cannot be toggled.
        stateSwitch.setEnabled(enabled);
    }

    @Override
    protected void initChildViews() {
        super.initChildViews();

        titleView = (TextView) findViewById(R.id.title);
        stateSwitch = (BrandingSwitch) findViewById(R.id.btn_switch);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.table_cell_switch;
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int titleResId) {
        titleView.setText(titleResId);
    }

    public boolean isStateOn() {
        // Reads the switch directly, so a toggle by the user shows up without any callback.
        return stateSwitch.isChecked();
    }

    public void setStateOn(boolean on) {
        stateSwitch.setChecked(on);
    }
}
