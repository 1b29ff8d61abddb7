/*
 * Table row with a title and two spinners whose items come from array resources, inflated from
 * table_cell_spinners on top of AbsUITableCellView's accessory and cell-click handling.
 * setPrimaryValue and setSecondaryValue fill each spinner, or hide it for resource id 0.
 * setDuration then selects an entry in each, reading its minutes as 15-minute steps in the
 * secondary list.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.common.framework.R;

public class UISpinnersTableCellView extends AbsUITableCellView {
    private TextView titleView;
    private Spinner primarySpinner;
    private Spinner secondarySpinner;

    public UISpinnersTableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    /**
     * Both spinners are enabled or disabled with the cell, so they need to have been found by
     * initChildViews first.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.titleView.setEnabled(enabled);
        this.primarySpinner.setEnabled(enabled);
        this.secondarySpinner.setEnabled(enabled);
    }

    protected void initChildViews() {
        super.initChildViews();
        this.titleView = (TextView) this.findViewById(R.id.title);
        this.primarySpinner = (Spinner) this.findViewById(R.id.sp_primary);
        this.secondarySpinner = (Spinner) this.findViewById(R.id.sp_secondary);
    }

    protected int getLayoutId() {
        return R.layout.table_cell_spinners;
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
     * Position of the current choice, or AdapterView.INVALID_POSITION when nothing is selected.
     */
    public int getPrimarySelectedPosition() {
        return this.primarySpinner.getSelectedItemPosition();
    }

    /**
     * resId names a string array. Each call builds a new adapter from it with the platform's
     * simple spinner item and dropdown layouts; resource id 0 hides the spinner instead.
     */
    public void setPrimaryValue(int resId) {
        if (resId == 0) {
            this.primarySpinner.setVisibility(GONE);
        } else {
            this.primarySpinner.setVisibility(VISIBLE);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(super.getContext(), resId, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.primarySpinner.setAdapter(adapter);
        }

    }

    public int getSecondarySelectedPosition() {
        return this.secondarySpinner.getSelectedItemPosition();
    }

    /**
     * Same rules as setPrimaryValue, applied to the secondary spinner.
     */
    public void setSecondaryValue(int resId) {
        if (resId == 0) {
            this.secondarySpinner.setVisibility(GONE);
        } else {
            this.secondarySpinner.setVisibility(VISIBLE);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(super.getContext(), resId, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.secondarySpinner.setAdapter(adapter);
        }

    }

    /**
     * Needs both adapters set first so the positions exist. Example: min 45 selects position 3 in
     * the secondary spinner, and min 50 also selects 3 because integer division drops the
     * remainder.
     */
    public void setDuration(int primaryPosition, int min) {
        if (this.primarySpinner != null) {
            this.primarySpinner.setSelection(primaryPosition);
        }

        // secondary spinner lists minutes in 15-minute steps
        if (this.secondarySpinner != null) {
            this.secondarySpinner.setSelection(min / 15);
        }

    }
}
