package com.belrazo.binder.browser2;

import com.belrazo.binder.widget.ActionBarView;

/**
 * Applies a fragment's title and buttons to the shared action bar.
 */
public interface ActionBarConfig {
    void configure(ActionBarView actionBar);
}
