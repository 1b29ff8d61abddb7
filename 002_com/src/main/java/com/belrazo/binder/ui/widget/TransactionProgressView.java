/*
 * A circular progress ring drawn on a square canvas. A background arc covers the full sweep, and a
 * gradient arc covers the part matching progressNum out of maxNum. An optional centre shows either
 * the text "progress/max" or a done or cancel icon, depending on status. XML attributes are read
 * once in the constructor, and onMeasure fixes viewSize and the arc bounds. onDraw rebuilds every
 * paint from the current fields, so the colour setters take effect at the next redraw. Progress
 * changes either set progressSweep at once or hand it to CircleBarAnim, which rewrites it each
 * animation frame.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;

import org.json.JSONObject;

public class TransactionProgressView extends View {
    private Paint bgPaint;
    private Paint progressPaint;
    private RectF arcBounds;
    private float startAngle;
    private float sweepAngle;
    private float barWidth;
    private int defaultSize;
    /**
     * Side of the square, set in onMeasure; the gradient, the icon scale and the centring all read
     * it.
     */
    private int viewSize;
    private float maxNum;
    private float progressNum;
    /**
     * Degrees of progress arc actually drawn, as opposed to progressNum, which is the value in
     * units of maxNum.
     */
    private float progressSweep;
    private int progressStartColor;
    private int progressEndColor;
    private int bgColor;
    private CircleBarAnim barAnim;
    private boolean showCenterView;

    private Rect textBounds;
    private String progressText;
    private Paint textPaint;
    /**
     * Null until a setStatus call; while null or PROGRESS, the centre shows text instead of an
     * icon.
     */
    private Status status;

    public TransactionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TransactionProgressView);
        progressStartColor = typedArray.getColor(R.styleable.TransactionProgressView_progress_start_color, Color.GREEN);
        progressEndColor = typedArray.getColor(R.styleable.TransactionProgressView_progress_end_color, Color.GREEN);
        bgColor = typedArray.getColor(R.styleable.TransactionProgressView_bg_color, Color.GRAY);
        // Canvas angles run clockwise from the 3 o'clock direction, so the default -90 starts the
        // ring at the top, and 360 closes the full circle.
        startAngle = typedArray.getFloat(R.styleable.TransactionProgressView_start_angle, -90);
        sweepAngle = typedArray.getFloat(R.styleable.TransactionProgressView_sweep_angle, 360);
        barWidth = typedArray.getDimension(R.styleable.TransactionProgressView_bar_width, UIDevice.dip2px(context, 8));
        showCenterView = typedArray.getBoolean(R.styleable.TransactionProgressView_show_center_view, true);
        typedArray.recycle();

        progressNum = 0;
        maxNum = 100;
        defaultSize = UIDevice.dip2px(context, 60);
        arcBounds = new RectF();
        barAnim = new CircleBarAnim();
        textBounds = new Rect();
    }

    private void preparePaints() {
        if (showCenterView) {
            // The casts drop fractions, so progress 42.7 of 100 reads "42/100".
            progressText = (int) progressNum + "/" + (int) maxNum;
            textPaint = new Paint();
            textPaint.setTextSize(UIDevice.dip2px(getContext(), 14));
            textPaint.setColor(getResources().getColor(R.color.mxGrey60));
            textPaint.getTextBounds(progressText, 0, progressText.length(), textBounds);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(barWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        // Vertical gradient from y 0 to viewSize: the start colour sits at the top and the end
        // colour at the bottom, so it needs viewSize from a completed measure.
        LinearGradient gradient = new LinearGradient(0, 0, 0, viewSize, new int[]{progressStartColor, progressEndColor},
                null, Shader.TileMode.CLAMP);
        progressPaint.setShader(gradient);

        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setColor(bgColor);
        bgPaint.setAntiAlias(true);
        bgPaint.setStrokeWidth(barWidth);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Returns a uniform scale that fits the bitmap into a square. The square is the smaller of
     * destSize and 0.6 of viewSize. Math.min picks the limiting side. For example, with viewSize
     * 100 and a destSize of 68, the square is 60. A 120x80 bitmap then gets min(0.5, 0.75) = 0.5.
     */
    private float computeScale(Bitmap srcBitmap) {
        int bitmapWidth = srcBitmap.getWidth();
        int bitmapHeight = srcBitmap.getHeight();
        float scale;
        float destSize = viewSize - UIDevice.dip2px(getContext(), 32);
        if (0.6f * viewSize > destSize || 0.6f * viewSize > destSize) {
            scale = Math.min(destSize / bitmapWidth, destSize / bitmapHeight);
        } else {
            scale = Math.min(0.6f * viewSize / bitmapWidth, 0.6f * viewSize / bitmapHeight);
        }

        return scale;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // AT_MOST and UNSPECIFIED both fall back to defaultSize; only an exact spec uses the given
        // size.
        if (widthMode != MeasureSpec.EXACTLY) {
            widthSize = defaultSize;
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            heightSize = defaultSize;
        }

        // The view is forced square, using the smaller side.
        viewSize = Math.min(widthSize, heightSize);
        setMeasuredDimension(viewSize, viewSize);

        if (viewSize >= 2 * barWidth) {
            // Inset by half the stroke so the stroke stays inside the view; with viewSize 120 and
            // barWidth 8 the bounds are (4, 4, 116, 116). When the view is smaller than two bar
            // widths, arcBounds keeps its previous value.
            arcBounds.set(barWidth / 2, barWidth / 2, viewSize - barWidth / 2, viewSize - barWidth / 2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        preparePaints();
        // Background arc first, so the progress arc is painted over it with the same bounds and
        // start angle.
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, bgPaint);
        canvas.drawArc(arcBounds, startAngle, progressSweep, false, progressPaint);
        if (showCenterView) {
            if (status == Status.DONE || status == Status.CANCEL) {
                Bitmap scaledBitmap = null;
                if (status == Status.DONE) {
                    scaledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_done);
                } else if (status == Status.CANCEL) {
                    scaledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cancel);
                }
                if (scaledBitmap != null) {
                    canvas.save();
                    // Scales about the point (viewSize - barWidth) / 2 on both axes; save and
                    // restore confine the scaling to this bitmap.
                    canvas.scale(computeScale(scaledBitmap), computeScale(scaledBitmap), (viewSize - barWidth) / 2, (viewSize - barWidth) / 2);
                    // Offsets by half the bitmap's own size so its centre lands at the centre of
                    // the view before scaling.
                    canvas.drawBitmap(scaledBitmap, viewSize / 2 - scaledBitmap.getWidth() / 2, viewSize / 2 - scaledBitmap.getHeight() / 2, new Paint());
                    canvas.restore();
                }
            } else {
                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                float top = fontMetrics.top;
                float bottom = fontMetrics.bottom;
                // Font top is negative and bottom positive, so this baseline centres the glyph box
                // on the ring; top -30, bottom 8 and centerY 60 give 60 + 15 - 4 = 71.
                int titleY = (int) (arcBounds.centerY() - top / 2 - bottom / 2);
                canvas.drawText(progressText, arcBounds.centerX(), titleY, textPaint);
            }
        }

    }

    /**
     * The new maximum is used by the next setProgressNum call or animation frame; progressSweep is
     * not recomputed here.
     */
    public void setMaxNum(float maxNum) {
        this.maxNum = maxNum;
    }

    public void setProgressNum(float progressNum) {
        this.progressNum = progressNum;
        // Progress of zero or less draws a 1-degree arc, which the round stroke caps show as a dot
        // at the start angle.
        if (progressNum <= 0) {
            this.progressSweep = 1;
        } else {
            // Proportional share of the sweep; for example, 25 of 100 on a 360 sweep gives 90
            // degrees.
            this.progressSweep = sweepAngle * progressNum / maxNum;
        }
        // postInvalidate asks for a redraw and can be called from a non-UI thread.
        postInvalidate();
    }

    /**
     * progressSweep is left to CircleBarAnim, which grows it from 0 to the full share over
     * duration milliseconds.
     */
    public void setProgressNum(float progressNum, int duration) {
        this.progressNum = progressNum;
        barAnim.setDuration(duration);
        startAnimation(barAnim);
    }

    /**
     * @param bgColor The background color of the progress bar.
     */
    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    /**
     * @param progressStartColor The start color of the progress bar.
     */
    public void setProgressStartColor(int progressStartColor) {
        this.progressStartColor = progressStartColor;
    }

    /**
     * @param progressEndColor The end color of the progress bar.
     */
    public void setProgressEndColor(int progressEndColor) {
        this.progressEndColor = progressEndColor;
    }

    /**
     * @param startAngle The start angle of the progress bar.
     */
    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    /**
     * The PROGRESS colours are the starting values, so a null status keeps them; the stored status
     * also selects the centre icon in onDraw.
     */
    public void setStatus(Status status) {
        this.status = status;

        int startColor = getResources().getColor(R.color.color_progress_start);
        int endColor = getResources().getColor(R.color.color_progress_end);
        int bgColor = getResources().getColor(R.color.color_progress_bg);

        if (status == Status.PROGRESS) {
            startColor = getResources().getColor(R.color.color_progress_start);
            endColor = getResources().getColor(R.color.color_progress_end);
            bgColor = getResources().getColor(R.color.color_progress_bg);
        } else if (status == Status.DONE) {
            startColor = getResources().getColor(R.color.color_done_start);
            endColor = getResources().getColor(R.color.color_done_end);
            bgColor = getResources().getColor(R.color.color_done_bg);
        } else if (status == Status.CANCEL) {
            startColor = getResources().getColor(R.color.color_cancel_start);
            endColor = getResources().getColor(R.color.color_cancel_end);
            bgColor = getResources().getColor(R.color.color_cancel_bg);
        } else if (status == Status.DISABLE) {
            startColor = getResources().getColor(R.color.color_disable_start);
            endColor = getResources().getColor(R.color.color_disable_end);
            bgColor = getResources().getColor(R.color.color_disable_bg);
        }

        setProgressStartColor(startColor);
        setProgressEndColor(endColor);
        setBgColor(bgColor);

    }

    /**
     * Always resets the status to PROGRESS, so the centre shows text, and picks the colours from
     * the "style" string. A missing style counts as "info", and an unrecognised one keeps the
     * PROGRESS colours. A null object hides the view with GONE but still applies the PROGRESS
     * colours.
     */
    public void setStatus(JSONObject status) {
        this.status = Status.PROGRESS;

        int startColor = getResources().getColor(R.color.color_progress_start);
        int endColor = getResources().getColor(R.color.color_progress_end);
        int bgColor = getResources().getColor(R.color.color_progress_bg);
        if (status != null) {
            super.setVisibility(View.VISIBLE);
            String style = status.optString("style", "info");
            if ("success".equalsIgnoreCase(style)) {
                startColor = getResources().getColor(R.color.color_done_start);
                endColor = getResources().getColor(R.color.color_done_end);
                bgColor = getResources().getColor(R.color.color_done_bg);
            } else if ("danger".equalsIgnoreCase(style)) {
                startColor = getResources().getColor(R.color.color_cancel_start);
                endColor = getResources().getColor(R.color.color_cancel_end);
                bgColor = getResources().getColor(R.color.color_cancel_bg);
            } else if ("info".equalsIgnoreCase(style)) {
                startColor = getResources().getColor(R.color.color_progress_start);
                endColor = getResources().getColor(R.color.color_progress_end);
                bgColor = getResources().getColor(R.color.color_progress_bg);
            } else if ("warning".equalsIgnoreCase(style)) {
                // Both gradient ends use the same colour, so the "warning" ring is a single solid
                // colour.
                startColor = getResources().getColor(R.color.transaction_pending_border);
                endColor = getResources().getColor(R.color.transaction_pending_border);
                bgColor = getResources().getColor(R.color.color_pending_bg);
            } else if ("expired".equalsIgnoreCase(style)) {
                startColor = getResources().getColor(R.color.color_disable_start);
                endColor = getResources().getColor(R.color.color_disable_end);
                bgColor = getResources().getColor(R.color.color_disable_bg);
            }

        } else {
            super.setVisibility(View.GONE);
        }
        setProgressStartColor(startColor);
        setProgressEndColor(endColor);
        setBgColor(bgColor);

    }

    public enum Status {
        PROGRESS,
        DONE,
        CANCEL,
        DISABLE
    }

    /**
     * An inner class, not a static nested one, so each frame can write the outer view's
     * progressSweep directly.
     */
    public class CircleBarAnim extends Animation {

        public CircleBarAnim() {
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // interpolatedTime runs from 0 to 1, so the arc goes from 0 degrees to the full share;
            // with progress 50 of 100 on 360, the arc is 90 degrees at the halfway point.
            progressSweep = interpolatedTime * sweepAngle * progressNum / maxNum;
            postInvalidate();
        }
    }

}
