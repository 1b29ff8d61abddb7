package com.belrazo.binder.pageview;

import android.view.MotionEvent;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.event.Message;

public class PageViewTouchHandler extends PageDetailFragment {
    private static final String TAG = PageViewTouchHandler.class.getSimpleName();
    @Override
    @Subscribe
    public void processEvent(Message msg) {
        super.processEvent(msg);
    }

    @Override
    public void onIndicatorTouch(MotionEvent event) {
        // Indicator touches are ignored here
    }

    /**
     * The control panel's selected-colour (long press slot) and selected-tool (moved slot) buttons;
     * the panel itself reopens the palette or tool picker, as in the live share. The other slots
     * come from list widgets this page view does not host.
     */
    @Override
    public void onViewLongPressed(View view) {
    }

    @Override
    public void onViewMoved(View view) {
    }

    @Override
    public void bindHeader(View header) {
    }

    @Override
    public void hideOverlay(View view) {
    }

    @Override
    public void onViewSelected(View view) {
    }

    @Override
    public void onViewDeselected(View view) {
    }

    @Override
    public void onViewExpanded(View view) {
    }

    @Override
    public void onViewCollapsed(View view) {
    }

    @Override
    public void onViewShown(View view) {
    }

    /**
     * The action panel's own state reports (PageDetailCallback); as in the live share, the page
     * view keeps its layout.
     */
    @Override
    public void onAnnotationBarChanged(boolean state) {
    }

    @Override
    public void onPanelHiddenChanged(boolean state) {
    }

    @Override
    public void onPanelVisibilityChanged(boolean state) {
    }
}
