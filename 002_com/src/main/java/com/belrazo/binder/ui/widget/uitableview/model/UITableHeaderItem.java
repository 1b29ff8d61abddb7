package com.belrazo.binder.ui.widget.uitableview.model;

/**
 * The model of a group's header row: its title.
 */
public class UITableHeaderItem extends UITableItem {

    public UITableHeaderItem() {
    }

    public UITableHeaderItem(String title) {
        super(title);
    }
}
