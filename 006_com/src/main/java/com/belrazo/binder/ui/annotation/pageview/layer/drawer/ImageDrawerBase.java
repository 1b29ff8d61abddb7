/*
 * Shared touch handling for drawers that place a picture element. A press on the current image
 * enters move mode, and single-finger moves drag it. A release outside the image finishes it and
 * tries to select whatever is under the point. When no image is held, or the release misses it
 * outside select mode, the release calls the subclass's addNewImage. addImage builds the element
 * from a file path, sized from the drawable area and centered on the last recorded release point
 * or the area's center.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.am.svg.SvgImageElement;

import org.apache.commons.io.FilenameUtils;

public abstract class ImageDrawerBase<T extends SvgImageElement> extends DrawerBase<T> {

    /**
     * Last drag point; the initial -1,-1 makes moves do nothing until the first press lands on the
     * image.
     */
    private PointF mPoint1 = new PointF(-1, -1);
    /**
     * Last release point used to place new images; 0,0 counts as unset and falls back to the
     * area's center.
     */
    private PointF mLastClickPoint = new PointF();

    private boolean mIsSelectMode = false;


    @Override
    public void drawSelectedSvgElement(SvgElement svgElement) {
        super.drawSelectedSvgElement(svgElement);
        mIsSelectMode = true;
    }


    @Override
    public TouchResult onTouchEvent(MotionEvent event) {

        mTouchResult.mIsHandled = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mSvgElement != null && mSvgElement.getBounds().contains(event.getX(), event.getY())) {
                    mSvgElement.setCacheLargeResourceForRedraw(true);
                    mIsSelectMode = true;
                    mTouchResult.mIsShowSelectContextMenu = true;
                    drawRequired();
                    // Seed the drag origin so the first move translates by the distance from this
                    // press.
                    mapPoint(mPoint1, event);
                }else{
                    mIsSelectMode = false;
                    mTouchResult.mIsShowSelectContextMenu = false;
                }

                break;
            case MotionEvent.ACTION_UP:

                // A release outside the current image reports it finished before any select or add
                // step runs.
                if (mSvgElement != null && !mSvgElement.getBounds().contains(event.getX(), event.getY())) {
                    mDrawCallback.onDrawFinished();
                }

                if (isPointValid(event) && !mIsSelectMode) {
                    // Recorded before the select callback, so addImage can center a new image
                    // here.
                    mLastClickPoint.x = event.getX();
                    mLastClickPoint.y = event.getY();
                    mSelectCallback.selectElementByXY(event.getX(), event.getY());
                }

                // With no element, any release calls addNewImage; with one, only a release outside
                // it while not in select mode does.
                if (mSvgElement == null || (!mSvgElement.getBounds().contains(event.getX(), event.getY()) && !mIsSelectMode)) {
                    addNewImage();
                }

                if (mSvgElement != null) {
                    mTouchResult.mIsShowSelectContextMenu = true;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // Only single-finger moves drag, and only after a press has landed on the image.
                if (mIsSelectMode && event.getPointerCount() == 1) {

                    if (mPoint1.x == -1)
                        return mTouchResult;
                    ((SvgImageElement) mSvgElement).translate(event.getX() - mPoint1.x, event.getY() - mPoint1.y);
                    // Advance the drag point, so each move translates only by the distance since
                    // the previous move.
                    mapPoint(mPoint1, event);
                    mTouchResult.mIsShowSelectContextMenu = false;
                    drawRequired();
                }
                break;
        }
        return mTouchResult;
    }

    @Override
    public void draw(Canvas canvas) {
        // Paints the selected form of the image.
        if (mSvgElement != null)
            ((SvgImageElement) mSvgElement).drawSelected(canvas);
    }

    @Override
    public boolean isSupportGestureDetect() {
        if (mSvgElement != null)
            return true;
        else
            return false;
    }

    /**
     * Subclasses supply the concrete element type that addImage fills in.
     */
    abstract protected T newSvgElementInstance();

    /**
     * Called on a release that should add an image; the subclass decides where the image comes
     * from.
     */
    abstract protected void addNewImage();

    public void addImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds, only the image's width and height are read; no pixels are
        // decoded.
        BitmapFactory.decodeFile(path, options);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        float screenWidth = mDrawableRectF.width();
        float screenHeight = mDrawableRectF.height();
        // Fits the image into a quarter of the area's width and height while keeping its aspect
        // ratio; e.g. a 800x1200 area and a 400x400 image give min(0.75, 0.5) = 0.5, so 200x200.
        float scaleFactor = Math.min(screenHeight / 4 / imageHeight, screenWidth / 4 / imageWidth);
        float imageW = imageWidth * scaleFactor;
        float imageH = imageHeight * scaleFactor;

        mSvgElement = newSvgElementInstance();
        initSvgElement((SvgElement) mSvgElement);

        // The x and y set below are the top-left corner, offset by half the size, so the image is
        // centered on this point.
        if (mLastClickPoint.x == 0 && mLastClickPoint.y == 0) {
            mLastClickPoint.x = (mDrawableRectF.left + mDrawableRectF.right) / 2;
            mLastClickPoint.y = (mDrawableRectF.top + mDrawableRectF.bottom) / 2;
        }
        ((SvgImageElement) mSvgElement).setX(mLastClickPoint.x - imageW / 2);
        ((SvgImageElement) mSvgElement).setY(mLastClickPoint.y - imageH / 2);
        ((SvgImageElement) mSvgElement).setWidth(imageW);
        ((SvgImageElement) mSvgElement).setHeight(imageH);
        ((SvgImageElement) mSvgElement).setLocalLink(path);
        ((SvgImageElement) mSvgElement).setHref(FilenameUtils.getName(path));
        ((SvgImageElement) mSvgElement).setCacheLargeResourceForRedraw(true);

        // A new image starts in move mode with its context menu shown.
        mIsSelectMode = true;
        mTouchResult.mIsShowSelectContextMenu = true;
    }

    /**
     * Scales around the image's own center by currentFactor; lastFactor and the focus point do not
     * affect it; a current image is required.
     */
    @Override
    public boolean scaleTo(float lastFactor, float focusX, float focusY, float currentFactor) {
        ((SvgImageElement) mSvgElement).scaleWithFixedCenter(currentFactor);
        return true;
    }


    /**
     * Passes the rotation to the element's own rotate method; a current image is required.
     */
    @Override
    public boolean rotate(int rotation) {
        ((SvgImageElement) mSvgElement).rotate(rotation);
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }
}
