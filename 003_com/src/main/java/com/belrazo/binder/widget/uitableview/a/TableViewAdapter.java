package com.belrazo.binder.widget.uitableview.a;

import android.content.Context;

import com.belrazo.binder.widget.uitableview.c.CellInfo;
import com.belrazo.binder.widget.uitableview.c.CellItem;
import com.belrazo.binder.widget.uitableview.c.TableCellModel;
import com.belrazo.binder.widget.uitableview.view.TableTitleView;

/**
 * T is the cell view type that bindCellView returns. Header views are always TableTitleView,
 * whatever T is.
 */
public abstract class TableViewAdapter<T> {

    /**
     * Get how many types of views that this adapter can be bind on.
     */
    public int getViewTypeCount() {
        // With the default of one type, every position shares one view type. Override this
        // together with getItemViewType so results stay within 0 to N-1.
        return 1;
    }

    /**
     * Get the number of current item associated view type.
     *
     * @return An integer with non-negative value between 0 ~ N-1, where N is the value returned by {@link
     * #getViewTypeCount()} method.
     * @see #getViewTypeCount()
     */
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Return the custom height of the specified cell.
     *
     * @param ip The position of the cell item.
     * @return The height of the current cell.
     */
    public int getCellHeight(CellItem ip) {
        // The base gives 0 for every cell. Override it to give cells their own heights.
        return 0;
    }

    /**
     * Create the specified indexed header model.
     */
    public abstract CellInfo createHeaderModel(Context context, CellItem ip);

    /**
     * Create the specified indexed cell model.
     */
    public abstract TableCellModel createCellModel(Context context, CellItem ip);

    /**
     * Bind the created header model of a specified indexed to the reusable view.
     */
    public abstract TableTitleView bindHeaderView(Context context, CellItem ip, CellInfo header, TableTitleView
            reusable);

    /**
     * Bind the created cell model of a specified indexed to the reusable view.
     *
     * @return A cell view Widget.
     */
    public abstract T bindCellView(Context context, CellItem ip, TableCellModel cell, T reusable);
}
