/*
 * Shows a progress message over a background view that slides repeatedly from left to right across
 * the layout. Every constructor inflates the layout. startAnimator builds the sliding animation,
 * and attach and detach start and cancel it, so it runs only while the view is in a window.
 */
package com.belrazo.binder.ui.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.common.framework.R;

public class ProcessingView extends RelativeLayout {
    private TextView messageView;
    private ObjectAnimator animator;

    public ProcessingView(Context context) {
        super(context);
        inflateLayout(context);
    }

    public ProcessingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public ProcessingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ProcessingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        // Attaching to this makes the inflated views children of this view, so findViewById below
        // can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_processsing_view, this, true);
        messageView = (TextView) findViewById(R.id.tv_process);
    }

    /**
     * Posting defers reading getWidth() until after layout. The bar moves from -width to width
     * over 1.5s and repeats forever. Each call replaces the previous animator. This must run on a thread
     * with a Looper, normally the UI thread.
     */
    public void startAnimator() {
        final TextView movingBg = (TextView) findViewById(R.id.moving_bg);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                movingBg.getTranslationX();
                int width = getWidth();
                if (animator != null) {
                    animator.cancel();
                }
                animator = ObjectAnimator.ofFloat(movingBg, "translationX", -width, width);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setDuration(1500);
                // When the view is not attached yet, the animator is kept and onAttachedToWindow
                // starts it later.
                if (getWindowToken() != null) {
                    animator.start();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A cancelled animator reports not started, so reattaching the view restarts the sweep.
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling on detach stops the endless repeat while the view is not shown.
        if (animator != null) {
            animator.cancel();
        }
    }

    public void setText(String text) {
        if (messageView != null) {
            messageView.setText(text);
        }
    }
}
