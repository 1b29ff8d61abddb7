package com.belrazo.binder.widget;

/**
 * Callback of the page action panels about changes of their bars and panels while collapsed or
 * suspended.
 */
public interface PageDetailCallback {

    public void onAnnotationBarChanged(boolean state);

    public void onPanelHiddenChanged(boolean state);

    public void onPanelVisibilityChanged(boolean state);
}
