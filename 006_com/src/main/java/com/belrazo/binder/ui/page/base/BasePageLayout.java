/*
 * Abstract page view whose attach hook only passes the call to BasePageView.
 */
package com.belrazo.binder.ui.page.base;

import com.belrazo.binder.ui.page.BasePageView;

public abstract class BasePageLayout extends BasePageView {
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
