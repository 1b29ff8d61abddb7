/*
 * Callback a drawer uses when its shape is finished or needs redrawing.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.callback;

public interface DrawCallback {
    public void onDrawFinished();

    public void invalidateDrawLayer();

}
