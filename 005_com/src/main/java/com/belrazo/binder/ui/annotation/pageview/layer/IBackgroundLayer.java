package com.belrazo.binder.ui.annotation.pageview.layer;

/**
 * The page background layer. It owns the zoom and scroll of the page and passes its matrix on to
 * the other layers.
 */
public interface IBackgroundLayer extends ILayer {
    void addMatrixListener(ILayer.MatrixListener listener);

    boolean isScaled();
}
