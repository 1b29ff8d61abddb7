package com.belrazo.binder.ui.webclip;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that guesses keyboard visibility from layout changes alone and reports it through the
 * listener set with setListener.
 */
public class MXClipWebView extends WebView {

    public interface OnKeyboardVisibilityListener {

        public void onVisibilityChange(boolean visible);
    }
    private OnKeyboardVisibilityListener listener;

    public MXClipWebView(Context context) {
        super(context);

        // Draw the whole document, not only the visible part (API 21 and above)
        if (Build.VERSION.SDK_INT >= 21)
            android.webkit.WebView.enableSlowWholeDocumentDraw();
    }

    public MXClipWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Draw the whole document, not only the visible part (API 21 and above)
        if (Build.VERSION.SDK_INT >= 21)
            android.webkit.WebView.enableSlowWholeDocumentDraw();
    }

    public MXClipWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Draw the whole document, not only the visible part (API 21 and above)
        if (Build.VERSION.SDK_INT >= 21)
            android.webkit.WebView.enableSlowWholeDocumentDraw();
    }

    public void setListener(OnKeyboardVisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
        final int actualHeight = getHeight();
        // If the current height is larger than the height now offered, the view is being squeezed,
        // which is taken as the keyboard showing. For example, 1800 now and 1000 offered gives
        // true. Every measure pass reports, so the same value often repeats.
        if (actualHeight > proposedheight) {
            if (listener != null) {
               listener.onVisibilityChange(true);
            }

        } else {
            if (listener != null) {
                listener.onVisibilityChange(false);
            }
        }

        // The measured size is still set by the superclass whatever was reported.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
