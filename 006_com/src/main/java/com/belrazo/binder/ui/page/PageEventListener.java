/*
 * Listener contract for page show, hide, scroll position and text updates.
 */
package com.belrazo.binder.ui.page;

public interface PageEventListener {
    void onShow();
    void onHide();
    void onPageScrolled(int index, int scrollY);
    void onTextUpdated(String content);
}
