/*
 * Declares one callback, create, which receives a SwipeMenu to fill in.
 */
package com.belrazo.binder.ui.pageview.sign.dragrecyclerview.swipemenu;

/**
 * 
 * SwipeMenu creator.
 *
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);

}
