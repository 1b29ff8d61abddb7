package com.belrazo.binder.ui.call.uc.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * One key of the dialpad: a container of the key's number (dialpad_key_number) and letters that
 * tells its OnPressedListener each time it is pressed or released.
 */
public class DialpadKeyButton extends FrameLayout {

    public interface OnPressedListener {
        void onPressed(View view, boolean pressed);
    }

    private OnPressedListener mOnPressedListener;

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
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (mOnPressedListener != null) {
            mOnPressedListener.onPressed(this, pressed);
        }
    }
}
