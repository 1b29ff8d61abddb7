/*
 * Backs one page of a grid with a list of int pairs holding a drawable id and a string id. getView
 * shows the drawable above the text. A pair whose string id is 0 is drawn as an empty padding
 * cell.
 */
package com.belrazo.binder.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrazo.binder.R;

import java.util.ArrayList;
import java.util.List;

public class GridCellAdapter extends BaseAdapter
{
    private List<int[]> items = new ArrayList<int[]>(); // <resource_id, title_id>

    /**
     * The list is copied, so later changes to the caller's list don't reach the adapter, though
     * the int arrays themselves are shared.
     */
    public GridCellAdapter(List<int[]> itemList){
        items.clear();
        items.addAll(itemList);
    }

    public int getCount()
    {
        return items.size();
    }

    public Object getItem(int position)
    {
        return items.get(position);
    }

    public long getItemId(int position)
    {
        // The string id doubles as the item id, so all padding cells share id 0.
        return items.get(position)[1];
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        CellHolder holder;
        // If the view is not created yet
        if (convertView == null) {
            // inflate an item view
            convertView = View.inflate(parent.getContext(), R.layout.layout_addview_gridview_cell, null);
            // populate the item holder
            holder = new CellHolder();
            // The holder keeps the TextView in the view's tag, so recycled views skip
            // findViewById.
            holder.label = (TextView) convertView.findViewById(R.id.ItemText);
            convertView.setTag(holder);
        } else {
            holder = (CellHolder) convertView.getTag();
        }
        // Padding cells have their icon and text cleared.
        if (items.get(position)[1] != 0) {
            // populate the item
            holder.label.setCompoundDrawablesWithIntrinsicBounds(0, items.get(position)[0], 0,
                    0);
            holder.label.setText(items.get(position)[1]);
        }else{
            //place hold item
            holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                    0);
            // A recycled view may still show an earlier cell, so its text and drawable are cleared
            // on purpose.
            holder.label.setText("");
        }
        return convertView;
    }

    static class CellHolder
    {
        TextView label;
    }
}
