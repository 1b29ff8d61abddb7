package com.belrazo.binder.widget.uitableview.b;

import com.belrazo.binder.widget.uitableview.c.CellItem;

/**
 * Answered per CellItem; true means the cell may be selected.
 */
public interface OnCellSelectableListener {

    /**
     * Set whether or not the item view at the specified position can be selected by user.
     */
    public boolean canSelectCell(CellItem index);
}
