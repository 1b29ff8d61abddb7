package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.binder.ui.widget.ListViewLayout;

/**
 * A grouped table laid out in full (no scrolling or recycling): the ListViewLayout of the table
 * widgets, under the name layouts use for it.
 */
public class UITableView extends ListViewLayout {

    public UITableView(Context context) {
        super(context);
    }

    public UITableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
