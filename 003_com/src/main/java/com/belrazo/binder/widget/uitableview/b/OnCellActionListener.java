package com.belrazo.binder.widget.uitableview.b;

import com.belrazo.binder.widget.uitableview.c.CellItem;

/**
 * Only the CellItem is passed; no view comes with the action.
 */
public interface OnCellActionListener {

    /**
     * Callback method to be invoked when an action has been triggered on the cell at the specified position.
     */
    public void onCellAction(CellItem index);
}
