/*
 * WebView that, on every measure pass and before measuring itself, tells an optional listener
 * whether its current laid-out height exceeds the height offered by the parent.
 */
package com.belrazo.binder.webclip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class MXClipWebView extends WebView {
    private final String TAG = "MXClipWebView";

    public interface OverflowListener {
        void onOverflowChanged(boolean overflow);
    }

    private OverflowListener listener;

    public MXClipWebView(Context context) {
        super(context);
    }

    public MXClipWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXClipWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setListener(OverflowListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Compares the previous layout's height with the new spec: at 1200 pixels tall and offered
        // 800, the listener gets true; offered 1200 or more, false. It is called on every pass,
        // not only on change.
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        if (getHeight() > heightSize) {
            if (listener != null)
                listener.onOverflowChanged(true);
        } else {
            if (listener != null)
                listener.onOverflowChanged(false);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
