package com.belrazo.binder.ui.call.uc.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * One key of the dialpad: a container of the key's number (dialpad_key_number) and letters that
 * tells its OnPressedListener each time it is pressed or released other than by touch (a key of a
 * keyboard); touches are reported by the touch listener that the dialpad sets on each key.
 */
public class DialpadKeyButton extends FrameLayout {

    public interface OnPressedListener {
        void onPressed(View view, boolean pressed);
    }

    private OnPressedListener mOnPressedListener;
    private boolean mTouching;

    public DialpadKeyButton(Context context) {
        super(context);
    }

    public DialpadKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialpadKeyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnPressedListener(OnPressedListener onPressedListener) {
        mOnPressedListener = onPressedListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        mTouching = true;
        try {
            return super.dispatchTouchEvent(event);
        } finally {
            mTouching = false;
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (mOnPressedListener != null && !mTouching) {
            mOnPressedListener.onPressed(this, pressed);
        }
    }
}
