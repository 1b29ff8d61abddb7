package com.belrazo.binder.ui.widget.uitableview.listener;

import android.view.View;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;

/**
 * Told when a cell of a table is clicked, with the cell's index path.
 */
public interface OnCellClickListener {

    void onCellClick(View view, IndexPath indexPath);
}
