package com.belrazo.binder.browser;

import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A manager which handles item selection
 **/
public class SelectionManager {

    private boolean selectionMode;
    /**
     * Keyed by adapter position. The id arguments accepted by the methods below are never used.
     * Absent positions read as false.
     */
    private SparseBooleanArray selectedStates;
    private HolderCache items;

    /**
     * Constructor for {@code SelectionManager}
     */
    public SelectionManager() {
        this.selectedStates = new SparseBooleanArray();
        this.items = new HolderCache();
    }

    /** Set whether the selection mode is enabled and refresh all registered holders */
    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        refreshAll();
    }

    /** Returns whether selection mode is enabled */
    public boolean isSelectionMode() {
        return selectionMode;
    }

    private void refreshAll() {
        for (SelectableHolder holder : items.getAllHolders()) {
            refreshItem(holder);
        }
    }

    private void refreshItem(SelectableHolder holder) {
        if (holder == null) {
            return;
        }
        // Every holder's checked state mirrors the mode, while activated mirrors that single
        // position's selection.
        holder.setChecked(selectionMode);
        holder.setActivated(selectedStates.get(holder.getPosition()));
    }

    /** Returns whether the item is selected or not */
    public boolean isSelected(int position, long id) {
        return selectedStates.get(position);
    }

    /** Set whether the item is selected or not */
    public void setSelected(int position, long id, boolean isSelected) {
        // Only the holder registered for this position is refreshed, if there is one.
        selectedStates.put(position, isSelected);
        SelectableHolder holder = items.getHolder(position);
        refreshItem(holder);
    }

    /** Clear the existing selection (turn off selection mode and
     * uncheck any previously selected items) */
    public void clearSelection() {
        selectedStates.clear();
        setSelectionMode(false);
    }

    /** Get positions of all selected items */
    public List<Integer> getSelectedPositions() {
        // SparseBooleanArray keeps keys sorted, so positions come back in ascending order. Entries
        // stored as false are skipped.
        List<Integer> list = new ArrayList();
        for (int i = 0; i < selectedStates.size(); i++) {
            boolean selected = selectedStates.valueAt(i);
            if (selected) {
                int position = selectedStates.keyAt(i);
                list.add(position);
            }
        }
        return list;
    }

    /** Registers the holder for a position and refreshes its state
     *
     * @param holder item ViewHolder
     * @param position position of the item
     * @param itemId id of the adapter item
     */
    public void registerItem(SelectableHolder holder, int position, long itemId) {
        // A newly bound holder is refreshed right away so it shows the current mode and selection.
        items.putHolder(holder, position);
        refreshItem(holder);
    }

    /** Toggles the selection state of the clicked item while selection mode is enabled.
     *
     * @param holder holder of item that is clicked
     * @return whether the click was consumed by {@code SelectionManager}.
     */
    public boolean handleItemClick(SelectableHolder holder) {
        // Uses the holder's current position as the selection key.
        return toggleSelection(holder.getPosition(), holder.getItemId());
    }

    /**
     * Toggles only in selection mode. A false return leaves the click for the caller to treat as a
     * normal click.
     */
    private boolean toggleSelection(int position, long id) {
        if (selectionMode) {
            setSelected(position, id, !isSelected(position, id));
            return true;
        }
        return false;
    }
}
