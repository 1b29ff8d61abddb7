/*
 * Shows one step group as a progress bar with an icon and a "done/total" label, inflated from a
 * layout resource. One of three state constants picks the colors. Finished is green with the fill
 * hidden, started is blue with the fill shown, and not started is grey with the fill hidden. The
 * colors are applied once at construction for the initial not-started state and again only when
 * setState changes the state. setProgress updates the bar and label independently of the state.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.common.framework.R;

public class MXGroupStepsProgressView extends ConstraintLayout {
    public final static int STATE_FINISHED = 100;
    public final static int STATE_STARTED = 200;
    public final static int STATE_NOT_START = 300;

    private android.widget.ProgressBar progressBar;
    private ImageView iconView;
    private TextView textView;

    private int state = STATE_NOT_START;


    public MXGroupStepsProgressView(Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public MXGroupStepsProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    public MXGroupStepsProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.widget_mx_group_steps_progress_view, this);
        progressBar = findViewById(R.id.group_steps_progress_bar);
        iconView = findViewById(R.id.group_steps_icon);
        textView = findViewById(R.id.group_steps_text);
        applyStateColors();
    }

    /**
     * The progress drawable must be a layer list whose background layer is a GradientDrawable and
     * whose progress layer is a ScaleDrawable. Otherwise these casts throw ClassCastException.
     */
    private void applyStateColors() {
        LayerDrawable progressDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        GradientDrawable backgroundDrawable = (GradientDrawable) progressDrawable.findDrawableByLayerId(android.R.id.background);
        ScaleDrawable progressBarDrawable = (ScaleDrawable) progressDrawable.findDrawableByLayerId(android.R.id.progress);
        Resources resources = getContext().getResources();
        int mainColor;
        switch (state) {
            case STATE_FINISHED:
                mainColor = resources.getColor(R.color.mxGreen);
                backgroundDrawable.setColor(mainColor);
                // An alpha of 25 out of 255 (about 10%) leaves only a faint tint of the main color
                // behind the bar.
                backgroundDrawable.setAlpha(25);
                progressBarDrawable.setAlpha(0);
                break;

            case STATE_STARTED:
                mainColor = resources.getColor(R.color.mxBlue);
                backgroundDrawable.setColor(mainColor);
                backgroundDrawable.setAlpha(25);
                progressBarDrawable.setAlpha(255);
                // The multiply part has zero RGB, and LightingColorFilter ignores its alpha. Each
                // fill pixel therefore takes exactly mainColor's RGB.
                progressBarDrawable.setColorFilter(new LightingColorFilter(0x33000000, mainColor));
                break;

            case STATE_NOT_START:
                mainColor = resources.getColor(R.color.mxGrey40);
                backgroundDrawable.setColor(resources.getColor(R.color.mxGrey08));
                backgroundDrawable.setAlpha(255);
                progressBarDrawable.setAlpha(0);
                break;


            // Any value other than the three constants falls back to the not-started look.
            default:
                mainColor = resources.getColor(R.color.mxGrey40);
                backgroundDrawable.setColor(resources.getColor(R.color.mxGrey08));
                backgroundDrawable.setAlpha(255);
                progressBarDrawable.setAlpha(0);
        }
        // The label and icon always take the state's main color, which for not started is a darker
        // grey than the background.
        textView.setTextColor(mainColor);
        iconView.setColorFilter(mainColor);
    }

    private void updateProgressText() {
        int progressMax = progressBar.getMax();
        // A max of 0 leaves the previous label untouched rather than showing "n/0".
        if (progressMax == 0) {
            return;
        }
        // For progress 3 and max 5 the label reads "3/5".
        textView.setText(String.format("%s/%s", progressBar.getProgress(), progressMax));
    }

    public void setProgress(int progress, int max) {
        // The update is skipped only when both values are unchanged.
        if (progress == progressBar.getProgress() && max == progressBar.getMax()) {
            return;
        }
        // Max is set before progress because ProgressBar clamps progress to the current max.
        // Raising max from 5 to 10 with progress 8 would otherwise store 5.
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        updateProgressText();
        postInvalidate();
    }

    /**
     * Colors are reapplied only on a real change, so repeated calls with the same state do no
     * work.
     */
    public void setState(int state) {
        if (this.state != state) {
            this.state = state;
            applyStateColors();
            postInvalidate();
        }
    }

    public int getState() {
        return this.state;
    }
}
