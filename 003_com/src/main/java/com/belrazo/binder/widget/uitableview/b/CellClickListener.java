package com.belrazo.binder.widget.uitableview.b;

import android.view.View;

import com.belrazo.binder.widget.uitableview.c.CellItem;

/**
 * CellView calls this from its click handler and passes its current CellItem.
 */
public interface CellClickListener {
    /**
     * Callback method to be invoked when a table cell view has been clicked.
     */
    void onCellSelect(View v, CellItem index);
}
