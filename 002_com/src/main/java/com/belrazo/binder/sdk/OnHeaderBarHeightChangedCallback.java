package com.belrazo.binder.sdk;

/**
 * Told when the header bar of a chat changes its height.
 */
public interface OnHeaderBarHeightChangedCallback {
    void onHeightChanged(int height, int screenTop);
}
