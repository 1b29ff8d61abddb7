/*
 * Draws a download overlay that centres an optional action button, a tip image and a horizontal
 * progress bar over its parent, and reports button clicks to a registered listener. The
 * constructor builds only the progress bar, hidden at first; callers add the button and tip image
 * later through the setters and switch each part on or off with the show and progress methods.
 * onLayout ignores the child layout params and places every child itself, using sizes read from
 * dimension resources or chosen by screen density. A static handler hides the tip image two
 * seconds after it is shown.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belrazo.binder.R;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;

public class DownloadOverlayView extends FrameLayout implements View.OnClickListener {
    public static final String TAG = DownloadOverlayView.class.getSimpleName();
    protected ImageView actionButton;
    protected ImageView tipImage;
    protected ProgressBar progressBar;
    /**
     * Receives action button clicks through onClick; it may stay null, in which case clicks are
     * dropped.
     */
    protected OnActionListener listener;

    public void setOnActionListner(OnActionListener l) {
        listener = l;
    }

    public interface OnActionListener {
        public void onActionClick(View v);
    }

    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

    public DownloadOverlayView(Context context) {
        super(context);

        layoutParams.gravity = Gravity.CENTER;
        initViews();
    }

    private void initViews() {
        // The width must be read first, because initProgressBar sizes the bar's layout params from
        // progressSize.
        readProgressWidth();
        initProgressBar();
    }

    private void initProgressBar() {
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        }
        int height = getResources().getDimensionPixelSize(R.dimen.height_downloading_progress);
        int topmargin = getResources().getDimensionPixelSize(R.dimen.topmargin_downloading_progress);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(progressSize,
                height);
        lp.gravity = Gravity.CENTER;
        lp.topMargin = topmargin;

        // The bar is added before its params are set and stays GONE until setProgress(true, ...)
        // is called.
        this.addView(progressBar);
        progressBar.setLayoutParams(lp);
        progressBar.setVisibility(View.GONE);
        Drawable d = getResources().getDrawable(R.drawable.progress_image);
        progressBar.setProgressDrawable(d);
    }

    private int progressSize;

    private void readProgressWidth() {
        progressSize = getResources().getDimensionPixelSize(R.dimen.width_downloading_progress);
    }

    /**
     * Side length in pixels that onLayout uses for both the action button and the tip image.
     */
    private int buttonSize;

    public void setActionButtonResource(int resId) {
        if (actionButton == null) {
            actionButton = new ImageView(getContext());
        }
        updateButtonSize(resId);
        actionButton.setImageResource(resId);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        // The button is removed before it is added again, because adding a view that already has a
        // parent throws, so repeated calls just swap the image.
        this.removeView(actionButton);
        this.addView(actionButton);

        actionButton.setLayoutParams(lp);
        // Routes the button's clicks to this view's onClick, which passes them on to the listener.
        actionButton.setOnClickListener(this);
    }

    /**
     * Chooses the size from screen density alone: 80 px at medium density, 120 at high, 160 for
     * anything else.
     */
    protected void updateButtonSize(int resId) {

        if (AppUtils.isMediumDensity(getContext())) {
            buttonSize = 80;
        } else if (AppUtils.isHighDensity(getContext())) {
            buttonSize = 120;
        } else {
            buttonSize = 160;
        }
    }

    public void setTipImageResource(int resId) {
        if (tipImage == null) {
            tipImage = new ImageView(getContext());
        }
        tipImage.setImageResource(resId);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        this.removeView(tipImage);
        this.addView(tipImage);
        tipImage.setLayoutParams(lp);
    }

    public void showActionButton(boolean bShow) {
        if (actionButton != null) {
            actionButton.setVisibility(bShow ? VISIBLE : GONE);
            Logger.debug(TAG, "showActionButton bShow=" + bShow + " width=" + actionButton.getWidth() + " this=" + this);
        }
    }

    public void showTipImage(boolean bShow) {
        if (tipImage != null) {
            tipImage.setVisibility(bShow ? VISIBLE : GONE);
            if (bShow) {
                Message msg = new Message();
                msg.obj = tipImage;
                // The message carries the view to hide, so the handler can set that image to GONE
                // after 2000 ms.
                hideHandler.sendMessageDelayed(msg, 2000);
            }
        }
    }

    /**
     * A false flag hides the bar and ignores max and step, while true shows it with step out of
     * max, for example max 100 and step 40 fills 40 percent.
     */
    public void setProgress(boolean progress, int max, int step) {
        if (progressBar != null) {
            if (progress) {
                progressBar.setVisibility(VISIBLE);
                progressBar.setMax(max);
                progressBar.setProgress(step);
            } else {
                progressBar.setVisibility(GONE);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (actionButton != null) {
            // getHitRect gives the button's bounds in this view's coordinates, the same space as
            // the event's x and y, so touches inside it go to the button first.
            if (isTouchOnActionButton(ev.getX(), ev.getY())) {
                return actionButton.onTouchEvent(ev) || super.onTouchEvent(ev);
            }
        }
        return super.onTouchEvent(ev);
    }


    protected boolean isTouchOnActionButton(float x, float y) {
        Rect outRect = new Rect();
        actionButton.getHitRect(outRect);
        if ((x >= outRect.left) & (x <= outRect.right) & (y >= outRect.top) & (y <= outRect.bottom)) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == actionButton && listener != null) {
            listener.onActionClick(v);
        }
    }

    // Hides the view passed as the message object.
    private static Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            View view = (View) msg.obj;
            view.setVisibility(GONE);
        }
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (actionButton != null) {
            // Centres a square of buttonSize: in a 400 px wide overlay with buttonSize 120,
            // start_x is (400 - 120) / 2 = 140 and the button spans 140 to 260.
            int start_x = (right - left - buttonSize) / 2;
            int start_y = (bottom - top - buttonSize) / 2;
            actionButton.layout(start_x, start_y, start_x + buttonSize, start_y + buttonSize);

        }
        if (progressBar != null) {
            int start_x = (right - left - progressSize) / 2;

            int height = getResources().getDimensionPixelSize(R.dimen.height_downloading_progress);
            int topmargin = getResources().getDimensionPixelSize(R.dimen.topmargin_downloading_progress);

            // The bar is centred vertically and then shifted down by the top margin, placing it
            // below the centred button.
            int start_y = (bottom - top - height) / 2 + topmargin;
            progressBar.layout(start_x, start_y, start_x + progressSize, start_y + height);
        }

        if (tipImage != null) {
            int start_x = (right - left - buttonSize) / 2;
            int start_y = (bottom - top - buttonSize) / 2;
            tipImage.layout(start_x, start_y, start_x + buttonSize, start_y + buttonSize);
        }
    }
}
