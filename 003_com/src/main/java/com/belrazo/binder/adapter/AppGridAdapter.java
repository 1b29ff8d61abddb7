/*
 * Backs one page's grid, showing each app type as its icon above its title. A ViewHolder stored in
 * the cell's tag skips view lookups on recycled cells. Entries whose id is -1 are drawn as empty
 * cells.
 */
package com.belrazo.binder.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.apps.AppManager.AppType;

import java.util.ArrayList;
import java.util.List;

public class AppGridAdapter extends BaseAdapter {
    private List<AppType> appTypes = new ArrayList();

    static class ViewHolder {
        TextView label;

        ViewHolder() {
        }
    }

    public AppGridAdapter(List<AppType> appTypes) {
        this.appTypes.clear();
        // Copies the given entries into its own list, so later changes to the caller's list do not
        // reach the grid.
        this.appTypes.addAll(appTypes);
    }

    public int getCount() {
        return this.appTypes.size();
    }

    public Object getItem(int i) {
        return this.appTypes.get(i);
    }

    /**
     * An id of -1 marks a placeholder entry, which getView draws blank.
     */
    public long getItemId(int i) {
        return (long) this.appTypes.get(i).getId();
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = View.inflate(viewGroup.getContext(), R.layout.layout_addview_gridview_cell, null);
            holder = new ViewHolder();
            holder.label = (TextView) view.findViewById(R.id.ItemText);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        AppType appType = this.appTypes.get(i);
        if (appType.getId() != -1) {
            holder.label.setCompoundDrawablesWithIntrinsicBounds(0, appType.getIconRes(), 0, 0);
            holder.label.setText(appType.getTitleRes());
        } else {
            holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.label.setText("");
        }
        return view;
    }
}
