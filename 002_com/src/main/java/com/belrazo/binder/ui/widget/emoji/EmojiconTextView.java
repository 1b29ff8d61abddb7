/*
 * A text view built on the emoji-aware AppCompat text view. When its text holds clickable spans,
 * it consumes the finger-up event of a press held longer than 500 ms, so the parent never handles
 * that up event. Every other event goes to the parent's touch handling.
 */
package com.belrazo.binder.ui.widget.emoji;

import android.content.Context;
import android.support.text.emoji.widget.EmojiAppCompatTextView;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class EmojiconTextView extends EmojiAppCompatTextView {
    /**
     * Time of the last down event seen while the text had clickable spans; onTouchEvent compares
     * the up time against it.
     */
    private long touchDownTime;
    /**
     * When true, onTouchEvent skips the long-press check and hands every event to the parent.
     */
    private boolean spanClickDisabled = false;
    /**
     * True draws emoji with the platform font rather than with the emoji library.
     */
    private boolean useSystemDefault = false;

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUseSystemDefault(boolean useSystemDefault) {
        this.useSystemDefault = useSystemDefault;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CharSequence cs = this.getText();

        // The whole text is scanned for clickable spans on every event, so a view whose text has
        // no spans never records a down time.
        if (!spanClickDisabled && cs instanceof Spannable) {
            int cs_length = cs.length();
            ClickableSpan[] vs = ((Spannable) cs).getSpans(0, cs_length, ClickableSpan.class);
            if (vs != null && vs.length > 0) {
                // a long press on text with clickable spans consumes the up event
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownTime = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    long touchUpTime = System.currentTimeMillis();
                    // Example: a down at 1000 ms and an up at 1600 ms gives 600 > 500, so the up
                    // is consumed. An up at 1500 ms (exactly 500) still reaches the parent.
                    if (touchUpTime - touchDownTime > 500) {
                        return true;
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
