/*
 * Callback that receives a stamp selection as a URL string.
 */
package com.belrazo.binder.ui.annotation.pageview.control;

public interface StampSelectCallback {
    void onStampSelected(String url);
}
