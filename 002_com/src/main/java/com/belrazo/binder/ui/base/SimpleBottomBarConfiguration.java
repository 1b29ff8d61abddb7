package com.belrazo.binder.ui.base;

import android.view.ViewStub;

/**
 * Sets up the bottom bar (inflated from the host's stub) for the fragment shown above it.
 */
public interface SimpleBottomBarConfiguration {

    void configure(ViewStub viewStub);
}
