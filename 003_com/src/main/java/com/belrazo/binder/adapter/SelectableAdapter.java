/*
 * Adds a string key and a selected item to BaseObjectAdapter; both are only stored and returned,
 * and nothing here checks that the selected item is in the list.
 */
package com.belrazo.binder.adapter;

import android.content.Context;

public abstract class SelectableAdapter <T> extends BaseObjectAdapter<T> {
    private String key;
    private T selectedItem;
    public SelectableAdapter(Context context) {
        super(context);
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public T getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(T selectedItem) {
        this.selectedItem = selectedItem;
    }
}
