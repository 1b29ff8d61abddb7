package com.belrazo.binder.ui.widget.uitableview.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.model.UITableCellItem;
import com.belrazo.binder.ui.widget.uitableview.model.UITableHeaderItem;
import com.belrazo.binder.ui.widget.uitableview.view.UITableHeaderView;
import com.belrazo.binder.ui.widget.uitableview.view.UITableItemView;

/**
 * Lays a UITableViewAdapter's groups out as one flat list (each group's header, then its rows)
 * and turns flat positions back into index paths.
 */
public class UITableViewAdapterInternal<T extends UITableItemView> extends BaseAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CELL = 1;

    private final Context context;
    private final UITableViewAdapter<T> adapter;

    public UITableViewAdapterInternal(Context context, UITableViewAdapter<T> adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    @Override
    public int getCount() {
        int count = 0;
        int groups = adapter.numberOfGroups();
        for (int group = 0; group < groups; group++) {
            count += 1 + adapter.numberOfRows(group);
        }
        return count;
    }

    /**
     * The index path of the flat position: row -1 is the group's header. Null past the end.
     */
    public IndexPath retrieveIndexPathByPosition(int position) {
        int groups = adapter.numberOfGroups();
        int start = 0;
        for (int group = 0; group < groups; group++) {
            int rows = adapter.numberOfRows(group);
            if (position <= start + rows) {
                return new IndexPath(position, group, position - start - 1, groups, rows);
            }
            start += 1 + rows;
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        return retrieveIndexPathByPosition(position);
    }

    @Override
    public long getItemId(int position) {
        IndexPath indexPath = retrieveIndexPathByPosition(position);
        return indexPath == null ? -1 : adapter.getItemId(indexPath);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        IndexPath indexPath = retrieveIndexPathByPosition(position);
        return indexPath != null && indexPath.isHeader() ? TYPE_HEADER : TYPE_CELL;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_CELL;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IndexPath indexPath = retrieveIndexPathByPosition(position);
        UITableItemView view;
        if (indexPath.isHeader()) {
            UITableHeaderItem headerItem = adapter.headerItemForGroup(context, indexPath);
            UITableHeaderView reuse = convertView instanceof UITableHeaderView ? (UITableHeaderView) convertView : null;
            view = adapter.headerViewForGroup(context, indexPath, headerItem, reuse);
        } else {
            UITableCellItem cellItem = adapter.cellItemForRow(context, indexPath);
            T reuse = convertView instanceof UITableItemView && !(convertView instanceof UITableHeaderView) ? (T) convertView : null;
            view = adapter.cellViewForRow(context, indexPath, cellItem, reuse);
            // The item is shown now: notifying its observers clears its changed mark, so a later
            // rebind of the same view redraws only what changed since.
            if (cellItem != null) {
                cellItem.notifyObservers();
            }
        }
        view.setIndexPath(indexPath);
        return view;
    }
}
