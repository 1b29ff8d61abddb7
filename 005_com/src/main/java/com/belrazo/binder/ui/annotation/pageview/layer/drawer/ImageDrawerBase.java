/*
 * Handles touch, drawing and gestures for one image element on an annotation page. A press inside
 * the element selects it and records a drag anchor, and each move shifts the element by the
 * finger's change in position. A release outside it asks the select callback for an element at
 * that point, or calls addNewImage. addImage reads only the picture's size, fits it into a quarter
 * of the drawable area and centres it on the last tap point.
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
     * Stays (0,0) until a release is handled while nothing is selected; addImage treats (0,0) as
     * no tap.
     */
    private PointF tapPoint = new PointF();
    /**
     * (-1,-1) means no drag anchor yet, so moves are ignored until a press inside the element sets
     * it.
     */
    private PointF lastTouchPoint = new PointF(-1, -1);
    private boolean isElementSelected = false;


    @Override
    public void drawSelectedSvgElement(SvgElement svgElement) {
        super.drawSelectedSvgElement(svgElement);
        isElementSelected = true;
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent e) {
        mTouchResult.mIsHandled = false;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (mSvgElement != null &&
                        mSvgElement.getBounds().contains(e.getX(), e.getY())) {
                    mSvgElement.setCacheLargeResourceForRedraw(true);
                    isElementSelected = true;
                    mTouchResult.mIsShowSelectContextMenu = true;
                    drawRequired();
                    mapPoint(lastTouchPoint, e);
                } else {
                    isElementSelected = false;
                    mTouchResult.mIsShowSelectContextMenu = false;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {

                if (mSvgElement != null &&
                        !mSvgElement.getBounds().contains(e.getX(), e.getY())) {
                    mDrawCallback.onDrawFinished();
                }

                if (isPointValid(e) && (!isElementSelected)) {
                    tapPoint.x = e.getX();
                    tapPoint.y = e.getY();
                    mSelectCallback.selectElementByXY(e.getX(), e.getY());
                }

                // && binds tighter than ||, so a new image is added when there is no element, or
                // when the release is outside it and nothing is selected.
                if (mSvgElement == null ||
                        !mSvgElement.getBounds().contains(e.getX(), e.getY()) && !isElementSelected) {
                    addNewImage();
                }

                if (mSvgElement != null) {
                    mTouchResult.mIsShowSelectContextMenu = true;
                }

            }
            break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_MOVE: {
                if (isElementSelected && e.getPointerCount() == 1 && lastTouchPoint.x != -1) {

                    //move image
                    float moveX = e.getX() - lastTouchPoint.x;
                    // The change is taken from the previous point and the anchor is then reset, so
                    // each move applies only its own offset.
                    float moveY = e.getY() - lastTouchPoint.y;
                    mSvgElement.translate(moveX, moveY);
                    mapPoint(lastTouchPoint, e);

                    mTouchResult.mIsShowSelectContextMenu = false;
                    //redraw
                    drawRequired();

                }

            }
            break;
        }
        return mTouchResult;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mSvgElement != null) {
            mSvgElement.drawSelected(canvas);
        }
    }

    @Override
    public boolean isSupportGestureDetect() {
        // Gestures are enabled only once an element exists, which scaleTo and rotate rely on.
        if (mSvgElement != null) {
            return true;
        }
        return false;
    }

    protected abstract  T newSvgElementInstance();
    protected abstract void addNewImage();

    public void addImage(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the width and height are read, without loading the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int height = options.outHeight;
        int width = options.outWidth;
        // scale the image to fit a quarter of the drawable area
        float width_ratio = mDrawableRectF.width() / 4 / width;
        float height_ratio = mDrawableRectF.height() / 4 / height;
        // The smaller ratio keeps both sides within a quarter of the area, e.g. an 800x600 area
        // and a 400x200 image give 0.5 and 0.75, so the image becomes 200x100.
        float radio = Math.min(height_ratio, width_ratio);
        float toWidth = width * radio;
        float toHeight = height * radio;
        mSvgElement = newSvgElementInstance();
        initSvgElement(mSvgElement);
        // With no recorded tap, the image is centred in the drawable area.
        if(tapPoint.x == 0 && tapPoint.y == 0)
        {
            tapPoint.x = (mDrawableRectF.left + mDrawableRectF.right) / 2;
            tapPoint.y = (mDrawableRectF.top + mDrawableRectF.bottom) / 2;
        }
        // The tap point becomes the image's centre, because x and y set its top-left corner.
        mSvgElement.setX(tapPoint.x - toWidth / 2);
        mSvgElement.setY(tapPoint.y - toHeight / 2);
        mSvgElement.setWidth(toWidth);
        mSvgElement.setHeight(toHeight);
        // hold to local file path
        mSvgElement.setLocalLink(filePath);
         mSvgElement.setHref(FilenameUtils.getName(filePath));
        mSvgElement.setCacheLargeResourceForRedraw(true);
        isElementSelected = true;
        mTouchResult.mIsShowSelectContextMenu = true;
    }

    @Override
    public boolean scaleTo(float focusX, float focusY, float scaleFactor, float scaleAtCenter){
        // Scales about the element's own centre using scaleAtCenter only.
        mSvgElement.scaleWithFixedCenter(scaleAtCenter);
        return true;
    }

    @Override
    public boolean rotate(int degrees) {
        mSvgElement.rotate(degrees);
        return true;
    }

    @Override
    public boolean isSelectable(){return true;}
}
