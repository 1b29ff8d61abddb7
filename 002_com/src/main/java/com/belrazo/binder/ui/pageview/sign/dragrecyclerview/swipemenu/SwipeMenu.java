package com.belrazo.binder.ui.pageview.sign.dragrecyclerview.swipemenu;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons shown when a row is swiped, in order.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> menuItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
