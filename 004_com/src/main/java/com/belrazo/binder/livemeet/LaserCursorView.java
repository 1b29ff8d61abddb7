/*
 * Draws a laser pointer image as a child of this FrameLayout and moves it with margins and direct
 * layout calls. One shared LayoutParams, the attached flag and the hidden flag work together. They
 * keep the image view added at most once, let hideCursor remove it, and let onLayout reapply the
 * stored position scaled by scaleFactor after each layout pass.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.util.Logger;

public class LaserCursorView extends FrameLayout {

    private final String logTag = LaserCursorView.class.getSimpleName();

    private ImageView cursorImage;

    private Bitmap cursorBitmap;

    private boolean attached = false;

    private boolean hidden = false;

    private Point cursorPos = new Point();

    private float scaleFactor = 1F;

    /**
     * Shared by every method, so margins and size written in one call carry over to the next.
     */
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

    public LaserCursorView(Context context) {
        super(context);
        initView(context);
    }

    protected void initView(Context context) {
        cursorImage = new ImageView(context);
        cursorImage.setImageResource(R.drawable.annotation_laserpointer);
        lp.leftMargin = 10;
        lp.topMargin = 10;

        cursorImage.setLayoutParams(lp);
        attached = false;
    }

    /**
     * The view takes ownership of the bitmap: the previous one is recycled when it is replaced, so
     * callers must not keep drawing with an old bitmap after handing in a new one.
     */
    public void setCursor(Bitmap bitmap) {
        hidden = false;
        if (cursorBitmap != null) {
            if (!cursorBitmap.isRecycled()) {
                cursorBitmap.recycle();
            }
            cursorBitmap = null;
        }
        cursorBitmap = bitmap;
        lp.height = LayoutParams.WRAP_CONTENT;
        lp.width = LayoutParams.WRAP_CONTENT;
        if (!attached) {
            cursorImage.setLayoutParams(lp);
            addView(cursorImage);
            attached = true;
        }
        cursorImage.setImageBitmap(cursorBitmap);
        cursorImage.setLayoutParams(lp);
    }

    public void moveCursor(int moveX, int moveY) {
        hidden = false;
        lp.leftMargin = moveX;
        lp.topMargin = moveY;
        if (cursorBitmap != null) {
            // Size follows the bitmap times the scale; for example, a 40x30 bitmap at scale 1.5
            // gives 60x45.
            lp.width = (int) (cursorBitmap.getWidth() * scaleFactor);
            lp.height = (int) (cursorBitmap.getHeight() * scaleFactor);
        }
        if (!attached) {
            cursorImage.setLayoutParams(lp);
            addView(cursorImage);
            attached = true;
        }
        // Calling layout directly places the image now instead of waiting for the next layout
        // pass.
        cursorImage.layout(moveX, moveY, moveX + lp.width, moveY + lp.height);
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /**
     * Stores the unscaled position only; it takes effect on the next onLayout.
     */
    public void setCursorPos(Point point) {
        cursorPos.set(point.x, point.y);
    }

    public void hideCursor() {
        if (attached) {
            removeView(cursorImage);
            attached = false;
            // hidden stops onLayout from re-adding the cursor through moveCursor.
            hidden = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        Logger.info(logTag, "onLayout changed=" + changed + "left=" + left + " top=" + top + " right="
                + right + " bottom=" + bottom + " mScaleFactor=" + scaleFactor);
        super.onLayout(changed, left, top, right, bottom);

        // Reapplies the stored position after the children are laid out, e.g. (100,50) at scale
        // 2.0 lands at (200,100). A cursor removed by hideCursor stays hidden until setCursor or
        // moveCursor is called.
        if (!hidden) {
            moveCursor((int) (cursorPos.x * scaleFactor), (int) (cursorPos.y * scaleFactor));
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldh) {
        Logger.info(logTag, "onSizeChanged w=" + w + " h=" + h + " oldW=" + oldW + " oldh=" + oldh);
        super.onSizeChanged(w, h, oldW, oldh);

    }

}
