/*
 * A FrameLayout that stacks a horizontal progress bar, an optional action button and an optional
 * tip image over a page, all centred. A click on the action button is forwarded to the
 * OnActionListener. A touch inside the button's hit rectangle is offered to the button before the
 * overlay's own handling. Showing the tip image schedules it to hide two seconds later through one
 * handler shared by every instance. onLayout places the children by hand: the button and the tip
 * share a square whose size is set from screen density by setActionButtonImage, and the bar is
 * centred with a top margin.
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
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.AppUtils;

public class PageOverlayView extends FrameLayout implements View.OnClickListener {
    public static final String TAG = PageOverlayView.class.getSimpleName();
    
    /**
     * Replaces any earlier listener; with null, clicks are dropped because onClick checks for it.
     */
    public void setOnActionListner(OnActionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Pixel width read once from resources at construction; used both for the bar's layout params
     * and for its placement in onLayout.
     */
    private int progressWidth;

    /**
     * Side in pixels of the square that holds the action button and the tip image; stays 0 until
     * setActionButtonImage calls updateButtonSize.
     */
    private int buttonSize;

    protected OnActionListener listener;
    protected ImageView actionButton;
    protected ImageView tipImage ;
    protected ProgressBar progressBar;
    FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(-2, -2);

    public PageOverlayView(Context context) {
        super(context);
        centerParams.gravity = Gravity.CENTER;
        initialize();
    }

    /**
     * The width must be read first, because setupProgressBar builds the bar's layout params from
     * progressWidth.
     */
    private void initialize() {
        readProgressWidth();
        setupProgressBar();
    }

    private void setupProgressBar() {
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext(),
                    null,
                    android.R.attr.progressBarStyleHorizontal);
        }

        final int progressBarHeight = getResources().getDimensionPixelSize(R.dimen.height_downloading_progress);
        final int progressTopMargin = getResources().getDimensionPixelSize(R.dimen.topmargin_downloading_progress);

        LayoutParams lp = new LayoutParams(progressWidth, progressBarHeight);
        lp.gravity = Gravity.CENTER ;
        lp.topMargin = progressTopMargin;
        // The bar is added once here and starts hidden; it only appears when updateProgress is
        // called with bShow true.
        super.addView(progressBar);
        progressBar.setLayoutParams(lp);
        progressBar.setVisibility(GONE);
        final Drawable drawable = getResources().getDrawable(R.drawable.progress_image);
        progressBar.setProgressDrawable(drawable);
    }

    private void readProgressWidth(){
        progressWidth =getResources() .getDimensionPixelSize(R.dimen.width_downloading_progress);
    }
    
    /**
     * The button is removed and re-added on each call, so it is never added twice and always ends
     * up above children added earlier, such as the progress bar.
     */
    public void setActionButtonImage(int iconResId){

        if(actionButton == null) {
            actionButton = new ImageView(getContext());
        }

        updateButtonSize(iconResId);
        
        actionButton.setImageResource(iconResId);
        final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        removeView(actionButton);
        addView(actionButton);
        actionButton.setLayoutParams(lp);
        actionButton.setOnClickListener(this);
    }

    /**
     * Size comes from screen density alone: 80 px for medium, 120 for high, and 160 for any other
     * density.
     */
    protected void updateButtonSize(int iconResId)
    {
        if (AppUtils.isMediumDensity(getContext())) {
            buttonSize = 80;
        } else if ( AppUtils.isHighDensity(getContext()) ) {
            buttonSize = 120;
        } else {
            buttonSize = 160;
        }
    }

    /**
     * Uses the same remove-then-add step as the button to stay on top. onLayout gives the tip the
     * button's square, so its size follows the last setActionButtonImage call.
     */
    public void setTipImage(int iconResId){

        if(tipImage == null) {
            tipImage = new ImageView(getContext());
        }

        tipImage.setImageResource(iconResId);
        
        final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        removeView(tipImage);
        addView(tipImage);
        tipImage.setLayoutParams(lp);
    }

    public void setActionButtonVisible(boolean bShow) {
        if(actionButton != null) {
            actionButton.setVisibility(bShow ? VISIBLE : GONE );
            Logger.debug(TAG, "showActionButton bShow=" + bShow + " width=" + actionButton.getWidth() + " this=" + this);
        }
    }

    /**
     * Shared by all instances. Each message carries the view to hide in msg.obj and is handled on
     * the looper the handler was created on.
     */
    private static Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
             View v = (View)msg.obj;
             v.setVisibility(GONE);
        }
    };
    
    public void showTipImage(boolean bShow) {
        if(tipImage != null) {
            tipImage.setVisibility(bShow ? VISIBLE : GONE);
            if(bShow)
            {
                // Each show queues its own hide two seconds later. Showing again does not cancel
                // an earlier message, so the tip may hide less than two seconds after the latest
                // show.
                Message msg = new Message();
                msg.obj = tipImage;
                hideHandler.sendMessageDelayed(msg, 2 * 1000);
            }
        }
    }

    /**
     * max and progress are applied only when showing; hiding leaves the last values on the bar.
     */
    public void updateProgress(boolean bShow, int max, int progress) {

        if (progressBar != null) {
            if (bShow) {
                progressBar.setVisibility(VISIBLE);
                progressBar.setMax(max);
                progressBar.setProgress(progress);
            } else {
                progressBar.setVisibility(GONE);
            }
        }
    }

    /**
     * The button gets the touch first; only if it does not consume it does the overlay's own
     * handling run.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(actionButton != null && isInsideActionButton(event.getX(), event.getY())) {
            boolean result = actionButton.onTouchEvent(event);
            if(result) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * The hit rect is in this view's coordinates, the same space as the event's x and y, and all
     * four edges count as inside.
     */
    protected boolean isInsideActionButton(float x, float y) {
        Rect rect = new Rect();
        actionButton.getHitRect(rect);

        if((x >= rect.left) & (x <= rect.right) & (y >= rect.top) & (y <= rect.bottom)) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if(v == actionButton) {
            if (listener != null) {
                listener.onActionClick(v);
            }
        }
    }

    /**
     * Centring uses r and b as the width and height, which match when the view sits at 0,0 in its
     * parent. With r=800, b=1200 and buttonSize 120, the button spans 340,540 to 460,660.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(actionButton != null)
        {
            int left = (r - buttonSize) / 2;
            int top = (b - buttonSize) / 2;
            actionButton.layout(left, top, left + buttonSize, top + buttonSize);
        }

        if (progressBar != null) {

            int iWidth = progressWidth;
            int iLeft = (r -iWidth) / 2;

            final int progressBarHeight = getResources().getDimensionPixelSize(R.dimen.height_downloading_progress);
            final int progressTopMargin = getResources().getDimensionPixelSize(R.dimen.topmargin_downloading_progress);

            // The bar is centred vertically, then pushed down by the top margin. With b=1200,
            // height 10 and margin 40, its top is 40 + 595 = 635.
            int iTop = progressTopMargin + (b - progressBarHeight) / 2;
            progressBar.layout(iLeft, iTop, iLeft + iWidth, iTop + progressBarHeight);
        }

        if (tipImage != null) {
            int left = (r - buttonSize) / 2;
            int top = (b - buttonSize) / 2;
            tipImage.layout(left, top, left + buttonSize, top + buttonSize);
        }
    }

    /**
     * Receives the action button view when it is clicked.
     */
    public interface OnActionListener
    {
        public void onActionClick(View view);
    }
}
