package com.belrazo.binder.ui.widget.uitableview.adapter;

import android.content.Context;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.model.UITableCellItem;
import com.belrazo.binder.ui.widget.uitableview.model.UITableHeaderItem;
import com.belrazo.binder.ui.widget.uitableview.view.UITableHeaderView;
import com.belrazo.binder.ui.widget.uitableview.view.UITableItemView;

/**
 * The data of a grouped table: its groups and rows, the model of each header and cell, and the
 * views that show them (T for cells). Each group shows as its header followed by its rows.
 */
public abstract class UITableViewAdapter<T extends UITableItemView> {

    public abstract int numberOfGroups();

    public abstract int numberOfRows(int group);

    public abstract UITableHeaderItem headerItemForGroup(Context context, IndexPath indexPath);

    public abstract UITableCellItem cellItemForRow(Context context, IndexPath indexPath);

    /**
     * @param convertView a header view to reuse, or null
     */
    public abstract UITableHeaderView headerViewForGroup(Context context, IndexPath indexPath, UITableHeaderItem headerItem, UITableHeaderView convertView);

    /**
     * @param convertView a cell view to reuse, or null
     */
    public abstract T cellViewForRow(Context context, IndexPath indexPath, UITableCellItem cellItem, T convertView);

    /**
     * The id of the row at the index path; by default its position in the flat list.
     */
    public int getItemId(IndexPath indexPath) {
        return indexPath.getPosition();
    }
}
