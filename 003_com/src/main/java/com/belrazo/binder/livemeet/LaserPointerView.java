/*
 * Draws a laser-pointer cursor image over its content at a position scaled by scaleFactor. The
 * cursor ImageView is added as a child on the first setCursor or layoutCursor and removed by
 * hideCursor. cursorAdded tracks whether it is attached, and cursorHidden keeps onLayout from
 * placing it again. setCursorPos stores an unscaled point that each onLayout scales and passes to
 * layoutCursor. A single layoutParams instance is shared by all of these calls.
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

public class LaserPointerView extends FrameLayout {
    private final String logTag = LaserPointerView.class.getSimpleName();
    private ImageView cursorImage;
    private Bitmap   cursorBitmap;
    private boolean  cursorAdded = false;
    private boolean  cursorHidden = false;
    private Point    cursorPos = new Point();
    private float    scaleFactor = 1.0f;
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


    public LaserPointerView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Starts with the default pointer drawable at a 10 px offset, not yet attached.
     */
    protected void initView(Context context) {
        cursorImage = new ImageView(context);
        cursorImage.setImageResource(R.drawable.annotation_laserpointer);
        layoutParams.leftMargin = 10;
        layoutParams.topMargin = 10;
        cursorImage.setLayoutParams(layoutParams);
        cursorAdded = false;
    }

    /**
     * The previous bitmap is recycled, so the view owns each bitmap it is given and callers must
     * not use an old one after replacing it.
     */
    public void setCursor(Bitmap bitmap) {
        cursorHidden = false;
        if (cursorBitmap != null && !cursorBitmap.isRecycled()) {
            cursorBitmap.recycle();
        }
        cursorBitmap = null;
        cursorBitmap = bitmap;

        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (!cursorAdded) {
            cursorImage.setLayoutParams(layoutParams);
            addView(cursorImage);
            cursorAdded = true;
        }
        cursorImage.setImageBitmap(cursorBitmap);
        cursorImage.setLayoutParams(layoutParams);
    }

    /**
     * left and top are already scaled, but the size is scaled here: a 40x30 bitmap at factor 1.5
     * becomes 60x45. The image is positioned directly through layout() as well as through margins.
     */
    public void layoutCursor(int left, int top) {
        cursorHidden = false;
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        if (cursorBitmap != null) {
            layoutParams.width = (int)(cursorBitmap.getWidth() * scaleFactor);
            layoutParams.height = (int)(cursorBitmap.getHeight() * scaleFactor);
        }
        if (!cursorAdded) {
            cursorImage.setLayoutParams(layoutParams);
            addView(cursorImage);
            cursorAdded = true;
        }
        cursorImage.layout(left, top, left + layoutParams.width, top + layoutParams.height);
    }

    public void setScaleFactor(float factor) {
        scaleFactor = factor;
    }

    public void setCursorPos(Point point) {
        cursorPos.set(point.x, point.y);
    }

    /**
     * Acts only when attached, so cursorHidden is set only if the cursor was showing.
     */
    public void hideCursor() {
        if (cursorAdded) {
            removeView(cursorImage);
            cursorAdded = false;
            cursorHidden = true;
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Logger.error(logTag, "onLayout changed="+changed + "left=" + l + " top="+t +" right="+r+" bottom="+b+" mScaleFactor="+scaleFactor);
        super.onLayout(changed, l, t, r, b);
        // With cursorPos (100, 50) and factor 2, the cursor is laid out at (200, 100).
        if (!cursorHidden) {
            layoutCursor((int)(cursorPos.x * scaleFactor), (int)(cursorPos.y * scaleFactor));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldh) {
        Logger.error(logTag, "onSizeChanged w=" + w +" h="+h +" oldW="+ oldW+ " oldh="+oldh);
        super.onSizeChanged(w, h, oldW, oldh);
    }
}
