package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewAdapter;
import com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewAdapterInternal;
import com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewInternalAccessoryListener;
import com.belrazo.binder.ui.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.view.AbsUITableCellView;
import com.belrazo.binder.ui.widget.uitableview.view.UITableItemView;
import com.belrazo.binder.widget.uitableview.listener.OnCellAccessoryClickListener;

/**
 * A scrolling grouped table: a ListView showing a table adapter's groups (each group's header, then
 * its rows), with footer views as a ListView has. Cell clicks and accessory clicks are reported with
 * the cell's index path.
 */
public class UITableView extends ListView {

    private UITableViewAdapterInternal<?> tableAdapter;
    private OnCellClickListener cellClickListener;
    private OnCellAccessoryClickListener accessoryClickListener;

    private final UITableViewInternalAccessoryListener accessoryListener = new UITableViewInternalAccessoryListener() {
        @Override
        public void onCellAccessoryClick(View view, IndexPath indexPath) {
            if (accessoryClickListener != null) {
                accessoryClickListener.onCellAccessoryClick(view, indexPath);
            }
        }

        @Override
        public boolean onCellAccessoryLongClick(View view, IndexPath indexPath) {
            return false;
        }
    };

    public UITableView(Context context) {
        super(context);
    }

    public UITableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public <T extends UITableItemView> void setAdapter(UITableViewAdapter<T> adapter) {
        tableAdapter = new UITableViewAdapterInternal<T>(getContext(), adapter) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view instanceof AbsUITableCellView) {
                    // The cell reports its own clicks (it is its own click listener).
                    ((AbsUITableCellView) view).setOnCellClickListener(cellClickListener);
                    ((AbsUITableCellView) view).setInternalAccessoryListener(accessoryListener);
                }
                return view;
            }
        };
        super.setAdapter(tableAdapter);
    }

    public void setOnCellClickListener(OnCellClickListener listener) {
        this.cellClickListener = listener;
        reloadData();
    }

    public void setOnCellAccessoryClickListener(OnCellAccessoryClickListener listener) {
        this.accessoryClickListener = listener;
    }

    /**
     * Rebinds the rows from the adapter.
     */
    public void reloadData() {
        if (tableAdapter != null) {
            tableAdapter.notifyDataSetChanged();
        }
    }
}
