package com.belrazo.binder.pageview;

import android.view.MotionEvent;

import com.d.a.k;
import com.belrazo.binder.event.Message2;

public class PageViewTouchHandler extends PageDetailFragment {
    private static final String TAG = PageViewTouchHandler.class.getSimpleName();
    @Override
    @k
    public void processEvent(Message2 msg) {
        super.processEvent(msg);
    }

    @Override
    public void onIndicatorTouch(MotionEvent event) {
        // Indicator touches are ignored here
    }
}
