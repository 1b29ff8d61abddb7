package com.belrazo.sdk.common;

import android.view.View;

/**
 * Told when the user acts on an item of the SDK's screens; the app's handling replaces the
 * default one.
 */
public interface ActionListener<T> {

    /**
     * @param view the view acted on, or null
     * @param data the item acted on
     */
    void onAction(View view, T data);
}
