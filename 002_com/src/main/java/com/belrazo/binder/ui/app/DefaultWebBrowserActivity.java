/*
 * Concrete web browser activity that keeps the base behavior and leaves initialize empty.
 */
package com.belrazo.binder.ui.app;

import com.belrazo.binder.ui.base.AbsWebBrowserActivity;

public class DefaultWebBrowserActivity extends AbsWebBrowserActivity {
    @Override
    protected void initialize() {
        // do nothing
    }
}
