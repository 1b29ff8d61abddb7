package com.belrazo.binder.ui.util;

import android.content.res.Resources;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Sizes of views computed from their content.
 */
public class ViewUtil {

    private static final int AUDIO_PROGRESS_MIN_WIDTH_DP = 80;
    private static final int AUDIO_PROGRESS_MAX_WIDTH_DP = 200;
    private static final int AUDIO_PROGRESS_DP_PER_SECOND = 2;

    /**
     * The width in pixels of a voice message's progress bar: 80dp, growing by 2dp a second of the
     * clip, up to 200dp (reached at one minute).
     *
     * @param duration the clip length in milliseconds
     */
    public static int getPbAudioProgressWidth(long duration) {
        long seconds = Math.max(0, duration / 1000);
        long dp = Math.min(AUDIO_PROGRESS_MAX_WIDTH_DP, AUDIO_PROGRESS_MIN_WIDTH_DP + seconds * AUDIO_PROGRESS_DP_PER_SECOND);
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Shrinks the text size of the view, from defaultTextSize down to at most minTextSize (both in
     * pixels), until its text fits in one line of the view's width. Does nothing before the view is
     * laid out.
     */
    public static void resizeText(TextView textView, int defaultTextSize, int minTextSize) {
        int available = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        if (available <= 0) {
            return;
        }
        String text = textView.getText() == null ? "" : textView.getText().toString();
        TextPaint paint = new TextPaint(textView.getPaint());
        float size = defaultTextSize;
        paint.setTextSize(size);
        while (size > minTextSize && paint.measureText(text) > available) {
            size = Math.max(minTextSize, size - 1);
            paint.setTextSize(size);
        }
        if (textView.getTextSize() != size) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
