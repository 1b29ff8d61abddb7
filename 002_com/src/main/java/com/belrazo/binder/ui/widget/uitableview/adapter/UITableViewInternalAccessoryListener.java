package com.belrazo.binder.ui.widget.uitableview.adapter;

import android.view.View;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;

/**
 * Told when the accessory image of a cell is clicked or long clicked; a long click returns whether
 * it was consumed.
 */
public interface UITableViewInternalAccessoryListener {

    void onCellAccessoryClick(View view, IndexPath indexPath);

    boolean onCellAccessoryLongClick(View view, IndexPath indexPath);
}
