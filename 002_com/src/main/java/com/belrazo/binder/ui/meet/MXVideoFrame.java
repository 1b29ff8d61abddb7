/*
 * A FrameLayout for a video tile that reports plain clicks on itself as onSingleTapped to one
 * registered listener. Every constructor installs the click handler, and disableClickListener
 * removes it.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MXVideoFrame extends FrameLayout {
    /**
     * Package-private and read at click time, so it may be set before or after construction. While
     * it is null, clicks are swallowed.
     */
    OnVideoFrameEventsListener eventListener;

    public MXVideoFrame(Context context) {
        super(context);
        setupClickListener();    }

    public MXVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupClickListener();
    }

    public MXVideoFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupClickListener();
    }

    private void setupClickListener() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onSingleTapped((MXVideoFrame) v);
                }
            }
        });
    }

    /**
     * Clears the handler the constructors installed. setOnEventListener does not restore it, so
     * taps are no longer reported after this call.
     */
    public void disableClickListener() {
        setOnClickListener(null);
    }

    public void setOnEventListener(OnVideoFrameEventsListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setFloatMode(boolean isFloatMode) {

    }

    public interface OnVideoFrameEventsListener {
        void onSingleTapped(MXVideoFrame mxVideoFrame);
    }
}
