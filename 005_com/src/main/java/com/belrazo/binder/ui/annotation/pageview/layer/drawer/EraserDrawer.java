/*
 * Erases whatever element the select callback finds under each press, move and release inside the
 * drawable area, requesting a redraw each time; it draws nothing itself.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.am.svg.SvgElement;

public class EraserDrawer extends DrawerBase<SvgElement> {
    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsDrawRequired = false;
        // Every event is reported as handled, even one outside the drawable area.
        mTouchResult.mIsHandled = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP: {
                if (isPointValid(event)) {
                    mSelectCallback.eraseElementByXY(event.getX(), event.getY());
                    mTouchResult.mIsDrawRequired = true;
                }

                break;
            }
        }

        return mTouchResult;
    }

    @Override
    public void draw(Canvas pCanvas) {
    }
}
