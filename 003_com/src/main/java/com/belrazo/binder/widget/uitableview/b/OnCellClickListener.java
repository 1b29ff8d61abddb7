package com.belrazo.binder.widget.uitableview.b;

import android.view.View;

import com.belrazo.binder.widget.uitableview.c.CellItem;

/**
 * Receives the clicked view and the CellItem for its group and row.
 */
public interface OnCellClickListener {
    /**
     * Callback method to be invoked when an item in this TableView has been clicked.
     */
    public void onCellClick(View v, CellItem index);
}
