/*
 * Single-method callback that reports a translation as x and y amounts.
 */
package com.belrazo.binder.ui.annotation.pageview;

public interface TranslateListener {

    void onTranslate(float transX, float transY);
}
