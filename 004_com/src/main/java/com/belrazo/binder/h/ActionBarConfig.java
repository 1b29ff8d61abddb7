package com.belrazo.binder.h;

import com.belrazo.binder.widget.ActionBarView;

/**
 * The interface Action bar config.
 */
public interface ActionBarConfig {
    /**
     * Configure action bar.
     *
     * @param actionBar the action bar
     */
    void configureActionBar(ActionBarView actionBar);
}
