/*
 * Switch row: a cell view with a title and a SwitchCompat, built from the switch cell layout id.
 * initViews binds the base views first, then finds the title and the switch. The getters and
 * setters read or write those two views directly.
 */
package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.widget.uitableview.c.CellItem;

public class CheckRow extends CellView {

    private TextView titleView;
    private SwitchCompat switchView;

    /**
     * The table cell layout.
     *
     * @param context The context
     * @param ip A {@link CellItem} object.
     */
    public CheckRow(Context context, CellItem ip) {
        super(context, ip);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disables the title and the switch along with the row; both must already be bound by
        // initViews.
        super.setEnabled(enabled);
        this.titleView.setEnabled(enabled);
        this.switchView.setEnabled(enabled);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belrazo.binder.widget.uitableview.view.CellView#initViews()
     */
    @Override
    protected void initViews() {
        // The base binding runs first, so the accessory lookup, setupViews and the hit-area post
        // happen before the title and switch are found.
        super.initViews();

        titleView = (TextView) findViewById(R.id.title);
        switchView = (SwitchCompat) findViewById(R.id.btn_switch);
    }

    /**
     * Returns the layout id of table cell.
     *
     * @return The id of layout resource.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.table_cell_switch;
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

    public boolean isChecked() {
        return switchView.isChecked();
    }

    /**
     * This sets the switch state only; nothing here reports user toggles, so callers read
     * isChecked when they need the value.
     */
    public void setStateOn(boolean checked) {
        switchView.setChecked(checked);
    }
}
