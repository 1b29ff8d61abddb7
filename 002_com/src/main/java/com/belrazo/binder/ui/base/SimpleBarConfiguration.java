package com.belrazo.binder.ui.base;

import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * Sets up the action bar (title and buttons) for the fragment shown under it.
 */
public interface SimpleBarConfiguration {

    void configure(ActionBarView actionBarView);
}
