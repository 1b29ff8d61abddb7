/*
 * Shows the remote mouse cursor as an ImageView inside a frame layout, attaching the image on
 * demand and detaching it on hide. One shared layoutParams object carries both the image position,
 * as margins, and its scaled size. cursorPos keeps the unscaled position so that onLayout can
 * reapply it with the current scaleFactor.
 */
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MXDSCursorView extends FrameLayout {

    private ImageView cursorImage;
    private Bitmap cursorBitmap;
    /**
     * True while cursorImage is a child. setCursor and move attach the image, and hide detaches
     * it.
     */
    private boolean attached = false;
    private Point cursorPos = new Point();
    private float scaleFactor = 1;
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);

    public MXDSCursorView(Context context) {
        super(context);
        init(context);
    }

    protected void init(Context context) {
        cursorImage = new ImageView(context);
        layoutParams.leftMargin = 10;
        layoutParams.topMargin = 10;
        cursorImage.setLayoutParams(layoutParams);
        attached = false;
    }

    /**
     * Recycles the previous bitmap before taking the new one. Any bitmap passed in is therefore
     * owned by this view from then on and must not be reused by the caller.
     */
    public void setCursor(Bitmap bitmap) {
        if (cursorBitmap != null && cursorBitmap.isRecycled() == false) {
            cursorBitmap.recycle();
        }
        cursorBitmap = null;
        cursorBitmap = bitmap;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.width = LayoutParams.WRAP_CONTENT;

        if (!attached) {
            cursorImage.setLayoutParams(layoutParams);
            addView(cursorImage);
            attached = true;
        }

        cursorImage.setImageBitmap(cursorBitmap);
        cursorImage.setLayoutParams(layoutParams);
    }

    public void move(int x, int y) {
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;

        // The displayed size is the bitmap size times the scale; for example, a 32x32 bitmap at
        // scale 0.5 becomes 16x16.
        if (cursorBitmap != null) {
            layoutParams.width = (int) (cursorBitmap.getWidth() * scaleFactor);
            layoutParams.height = (int) (cursorBitmap.getHeight() * scaleFactor);
        }

        if (!attached) {
            cursorImage.setLayoutParams(layoutParams);
            addView(cursorImage);
            attached = true;
        }

        // Places the image directly at x, y with the computed size, instead of waiting for the
        // margins to apply on a later layout pass.
        cursorImage.layout(x, y, x + layoutParams.width, y + layoutParams.height);
    }

    public void setScaleFactor(float factor) {
        scaleFactor = factor;
    }

    public void setCursorPos(Point pos) {
        cursorPos.set(pos.x, pos.y);
    }

    public void hide() {
        if (attached) {
            removeView(cursorImage);
            attached = false;
        }
    }

    public boolean isAttached() {
        return attached;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Re-places the image from the stored unscaled position each layout while attached, so the
        // cursor stays put when its parent lays it out.
        if (attached) {
            move((int) (cursorPos.x * scaleFactor), (int) (cursorPos.y * scaleFactor));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
    }
}
