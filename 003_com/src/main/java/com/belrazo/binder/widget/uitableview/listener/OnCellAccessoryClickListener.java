package com.belrazo.binder.widget.uitableview.listener;

import android.view.View;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;

/**
 * Told when the accessory image of a cell in a {@link com.belrazo.binder.widget.uitableview.view.UITableView}
 * is clicked, with the cell's index path.
 */
public interface OnCellAccessoryClickListener {

    void onCellAccessoryClick(View view, IndexPath indexPath);
}
