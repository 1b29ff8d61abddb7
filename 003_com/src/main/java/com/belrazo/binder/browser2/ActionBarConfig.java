/*
 * Declares a bar setup that applies itself to a given ActionBarView through configure.
 */
package com.belrazo.binder.browser2;

import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.widget.ActionBarView;

public interface ActionBarConfig extends SimpleBarConfiguration {
    void configure(ActionBarView actionBar);
}
