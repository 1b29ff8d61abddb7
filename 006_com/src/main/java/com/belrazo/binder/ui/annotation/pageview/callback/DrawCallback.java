package com.belrazo.binder.ui.annotation.pageview.callback;

/**
 * Tools call finish when a gesture ends with an element, and when setElement replaces an element
 * that already exists.
 */
public interface DrawCallback {

    /**
     * should be called only when the svg element is complete.
     */
    void finish();

    /**
     * reset the draw view
     */
    void reset();

    /**
     * Get current scale.
     *
     * @return scale.
     */
    float getScale();

    void cancel();

    /**
     * test whether drawing is in progress.
     *
     * @return true if you are drawing now.
     */
    boolean isDrawing();
}
