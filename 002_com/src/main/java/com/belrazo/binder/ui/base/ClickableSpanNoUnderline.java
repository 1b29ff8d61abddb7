/*
 * A clickable text span drawn without underline, shadow or background highlight, in either a fixed
 * color or the paint's link color. On a click it passes the clicked view and itself to a listener.
 */
package com.belrazo.binder.ui.base;

import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

public class ClickableSpanNoUnderline extends ClickableSpan {

    private OnClickListener listener;
    private int color;

    public ClickableSpanNoUnderline(int color, OnClickListener listener) {
        this.color = color;
        this.listener = listener;
    }

    public ClickableSpanNoUnderline(OnClickListener listener) {
        // -206 is the marker value that makes updateDrawState fall back to the paint's link color.
        this(-206, listener);
    }

    public void updateDrawState(@NonNull TextPaint textPaint) {
        super.updateDrawState(textPaint);
        if (this.color == -206) {
            textPaint.setColor(textPaint.linkColor);
        } else {
            textPaint.setColor(this.color);
        }

        textPaint.clearShadowLayer();
        textPaint.setUnderlineText(false);
        textPaint.bgColor = 0;
    }

    public void onClick(View view) {
        // With no listener, a click is only logged as a warning.
        if (this.listener != null) {
            this.listener.onClick(view, this);
        } else {
            Log.w("ClickableSpan", "listener was null");
        }

    }

    public interface OnClickListener<T extends ClickableSpanNoUnderline> {
        void onClick(View view, T span);
    }

}
