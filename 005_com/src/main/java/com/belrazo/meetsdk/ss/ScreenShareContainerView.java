/*
 * A page container for screen sharing that only passes its context to the base class and reports
 * layout resource 0.
 */
package com.belrazo.meetsdk.ss;

import android.content.Context;

import com.belrazo.binder.ui.page.PageContainer;

/**
 * @exclude
 */
public class ScreenShareContainerView extends PageContainer {

    public ScreenShareContainerView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }
}
