package com.belrazo.binder.widget.uitableview.b;

import com.belrazo.binder.widget.uitableview.c.CellItem;

/**
 * Answered per CellItem; true means the cell may be edited.
 */
public interface OnCellEditableListener {

    /**
     * Set whether or not the item view at the specified position can be edited by user.
     */
    public boolean canEditCell(CellItem index);
}
