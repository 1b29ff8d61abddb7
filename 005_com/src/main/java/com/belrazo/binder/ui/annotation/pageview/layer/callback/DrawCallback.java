/*
 * Hooks a drawing layer calls to request redraws and edits, and to query scale and layer
 * visibility.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.callback;

public interface DrawCallback {
    void onDrawFinished();
    void invalidateDrawLayer();
    void editSelectedElement();
    float getScale();
    boolean isMovableLayerVisible();
}
