package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page detail action panel of layout page_detail_action_panel_for_sdk: the PageDetailView
 * toolbar, with drawing mode switched on and off by the page detail fragment.
 */
public class PageDetailActionPanel extends PageDetailView {

    public PageDetailActionPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PageDetailActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageDetailActionPanel(Context context) {
        super(context);
    }

    /**
     * Drawing mode shows the color palette for the drawing tools; leaving it shows the secondary
     * panel again.
     */
    public void setDrawingMode(boolean enable) {
        setAnnotationMode(enable);
    }
}
