package com.belrazo.binder.widget.uitableview.a;

import android.view.View;

import com.belrazo.binder.widget.uitableview.c.CellItem;

/**
 * The boolean from onAccessoryLongClick becomes the view's long-click result, so true consumes the
 * event.
 */
public interface CellAccessoryListener {
    /**
     * Callback method to be invoked when an accessory view of table cell has been clicked.
     */
    void onAccessoryClick(View view, CellItem ip);

    /**
     * Callback method to be invoked when an accessory view of table cell has been long clicked.
     */
    boolean onAccessoryLongClick(View view, CellItem ip);
}
