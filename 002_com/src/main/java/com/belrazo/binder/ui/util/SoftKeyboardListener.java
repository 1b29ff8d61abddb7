package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the height of an activity's visible window and tells when the soft keyboard shows or
 * hides, with the height it takes.
 */
public class SoftKeyboardListener {

    public interface OnSoftKeyboardChangeListener {

        void onKeyboardShow(int heightDiff);

        void onKeyboardHide(int heightDiff);
    }

    /**
     * A change of the visible height smaller than this is no keyboard (e.g. a status bar change).
     */
    private static final int MIN_KEYBOARD_HEIGHT = 200;

    private final View mRootView;
    private final OnSoftKeyboardChangeListener mListener;
    private int mVisibleHeight;
    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            mRootView.getWindowVisibleDisplayFrame(r);
            int visibleHeight = r.height();
            if (mVisibleHeight == 0) {
                mVisibleHeight = visibleHeight;
                return;
            }
            int heightDiff = mVisibleHeight - visibleHeight;
            if (heightDiff > MIN_KEYBOARD_HEIGHT) {
                mListener.onKeyboardShow(heightDiff);
                mVisibleHeight = visibleHeight;
            } else if (-heightDiff > MIN_KEYBOARD_HEIGHT) {
                mListener.onKeyboardHide(-heightDiff);
                mVisibleHeight = visibleHeight;
            }
        }
    };

    private SoftKeyboardListener(Activity activity, OnSoftKeyboardChangeListener listener) {
        mRootView = activity.getWindow().getDecorView();
        mListener = listener;
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    public static SoftKeyboardListener setListener(Activity activity, OnSoftKeyboardChangeListener listener) {
        return new SoftKeyboardListener(activity, listener);
    }

    public void removeGlobalLayoutListener() {
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
    }
}
