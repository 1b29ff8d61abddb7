/*
 * Page detail fragment that passes bus messages to its parent's handler unchanged and ignores
 * indicator touches instead of reacting to them.
 */
package com.belrazo.binder.pageview;

import android.view.MotionEvent;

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
}
