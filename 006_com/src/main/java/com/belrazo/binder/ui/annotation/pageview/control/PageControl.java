/*
 * Page host operations available to layers: page id, turning scroll and zoom on or off, and
 * reporting page size changes.
 */
package com.belrazo.binder.ui.annotation.pageview.control;

public interface PageControl {
    String getPageId();

    void setScrollable(boolean isScrollable);

    void setZoomable(boolean isZoomable);

    public void onPageSizeChanged(String toString, long pageWidth, long pageHeight);
}
