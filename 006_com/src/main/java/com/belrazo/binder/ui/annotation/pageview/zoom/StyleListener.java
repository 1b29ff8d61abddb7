package com.belrazo.binder.ui.annotation.pageview.zoom;

/**
 * A callback object for style event.
 *
 */
public interface StyleListener {

    /**
     * Callback method triggered when color changed.
     */
    void onColorChanged(Integer color);

    /**
     * Callback method triggered when size changed.
     */
    void onSizeChanged(float size);

    /**
     * Callback method triggered when outline color changed.
     */
    void onOutlineColorChanged(Integer color);

    /**
     * Callback method triggered when stroke changed.
     */
    void onStrokeChanged(float stroke);

}
