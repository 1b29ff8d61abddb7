package com.belrazo.binder.widget.uitableview.adapter;

import android.content.Context;

import com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewAdapter;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.model.UITableHeaderItem;
import com.belrazo.binder.ui.widget.uitableview.view.UITableHeaderView;
import com.belrazo.binder.ui.widget.uitableview.view.UITableItemView;

/**
 * Table adapter whose group headers are plain titled headers: a subclass gives only its groups,
 * rows and cells, and may override the header item or view.
 */
public abstract class BaseTableAdapter<T extends UITableItemView> extends UITableViewAdapter<T> {

    @Override
    public UITableHeaderItem headerItemForGroup(Context context, IndexPath indexPath) {
        return new UITableHeaderItem();
    }

    @Override
    public UITableHeaderView headerViewForGroup(Context context, IndexPath indexPath, UITableHeaderItem headerItem,
                                                UITableHeaderView convertView) {
        UITableHeaderView headerView = convertView;
        if (headerView == null) {
            headerView = new UITableHeaderView(context, indexPath);
        }
        headerView.setTitle(headerItem.getTitle());
        return headerView;
    }
}
