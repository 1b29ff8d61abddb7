package com.belrazo.binder.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a List of T with a checked state per position. Subclasses build rows in
 * newView and fill them in bindView; checkedStates holds the checked positions.
 */
public abstract class ItemListAdapter<T> extends BaseObjectAdapter<T> {

    protected SparseBooleanArray checkedStates = new SparseBooleanArray();

    public ItemListAdapter(Context context) {
        super(context);
    }

    protected abstract void bindView(View view, Context context, int position);

    protected abstract View newView(Context context, int position, ViewGroup parent);

    @Override
    protected void bindView2(View view, Context context, int position) {
        bindView(view, context, position);
    }

    @Override
    protected View newView2(Context context, int position, ViewGroup parent, int layout) {
        return newView(context, position, parent);
    }

    public List<T> getItems() {
        return items;
    }

    public void toggleSelection(int position) {
        checkedStates.put(position, !checkedStates.get(position));
        notifyDataSetChanged();
    }

    public void selectPosition(int position) {
        checkedStates.put(position, true);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        checkedStates.clear();
    }

    /**
     * The checked positions, in ascending order.
     */
    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < checkedStates.size(); i++) {
            if (checkedStates.valueAt(i)) {
                positions.add(checkedStates.keyAt(i));
            }
        }
        return positions;
    }
}
