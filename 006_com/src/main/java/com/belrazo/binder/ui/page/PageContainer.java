/*
 * Base view for one page, which subclasses fill with their own layout and extend through no-op
 * hooks for editing, lifecycle and element actions. Touches go one of two ways: in laser-pointer
 * mode each down or move places a laser image under the finger and reports the point through
 * IPageControl; otherwise they feed the scale, rotation and general gesture detectors. A confirmed
 * single tap is posted as a CoreEvent on the shared bus. Points exchanged with the page control
 * pass through mapPoint, which subclasses override to convert between view and server coordinates.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.common.RotationGestureDetector;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.eventbus.CoreBusProvider;
import com.belrazo.binder.ui.eventbus.CoreEvent;

/**
 * Representation of certain slide in an annotation.
 * A sub-class must have a layout for its content view.
 */
public abstract class PageContainer extends FrameLayout implements
        ScaleGestureDetector.OnScaleGestureListener,
        RotationGestureDetector.OnRotationGestureListener {

    /**
     * Laser image side length in dp, converted to pixels with the display density; at density 2 it
     * is 30 px.
     */
    private static final int LASER_SIZE_IN_DP = 15;
    private ScaleGestureDetector mScaleGestureDetector;
    private RotationGestureDetector mRotationGestureDetector;
    protected ShapeDrawStyle mShapeDrawStyle;

    protected BinderPage mPage;
    protected IPageControl mPageControl;

    private ImageView mLaserImageView;
    private FrameLayout.LayoutParams mLaserLayoutParams;
    /**
     * Half the laser image size, subtracted from a touch point so the image is centred on it
     * rather than hanging from its top-left corner.
     */
    private float mLaserOffsetX;
    private float mLaserOffsetY;

    public PageContainer(Context context) {
        super(context);
        init();
    }

    public PageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Subclasses can clear these to stop the matching detector from seeing touches.
     */
    protected boolean mScaleGestureEnabled = true;
    protected boolean mRotateGestureEnabled = true;

    /**
     * Only onScale in this class changes it, multiplying in each pinch factor with no clamping;
     * two steps of 1.1 give 1.21.
     */
    protected float mScale = 1.0f;

    public boolean onTouchEvent(MotionEvent event) {

        // In laser-pointer mode every touch is consumed and no gesture detector runs. Only down
        // and move reposition and upload the point, so lifting the finger leaves the laser where
        // it was.
        if (mShapeDrawStyle == ShapeDrawStyle.LaserPointer) {
            boolean handled = true;
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // move the mouse to the point
                    renderLaserPoint(event.getX(), event.getY());

                    // upload the movement
                    if (mPage != null) {
                        uploadLaserPointToServer(mPage.getId(), event.getX(), event.getY());
                    }
                    break;
            }

            return handled;
        } else {
            if (mScaleGestureEnabled) {
                mScaleGestureDetector.onTouchEvent(event); // Detect scale gesture
            }

            if (mRotateGestureEnabled) {
                mRotationGestureDetector.onTouchEvent(event); // Detect rotation gesture
            }

            detectGeneralGesture(event);
        }

        return true;
    }

    protected void detectGeneralGesture(MotionEvent event) {
        // Skipping general gestures while a pinch is in progress keeps the fingers of a pinch from
        // being read as scrolls or taps.
        if (!mScaleGestureDetector.isInProgress())
            mGestureDetector.onTouchEvent(event); // Detect general gestures
    }

    /////////////////// Scale gesture ////////////////////

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        mScale *= scaleGestureDetector.getScaleFactor();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }

    @Override
    public void OnRotation(RotationGestureDetector rotationDetector) {
    }

    public void setPrimary(boolean primary) {
    }

    protected abstract int getLayoutRes();

    protected GestureDetector mGestureDetector;

    /**
     * Because this listener also implements the double-tap interface, GestureDetector waits out
     * the double-tap timeout before reporting onSingleTapConfirmed, so a double tap does not post
     * a single-tap event.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onSingleTapConfirmedOnContainer(e);
            return true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // requestLayout is posted so it runs after the current size change has finished rather
        // than during it.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    private void onSingleTapConfirmedOnContainer(MotionEvent e) {
        // broadcast to the annotation view
        CoreEvent event = CoreEvent
                .obtain(this, CoreEvent.EVENT_SINGLE_TAP_CONFIRMED,
                        e);
        // The MotionEvent travels as the event's obj, with arg1 and arg2 left at 0.
        CoreBusProvider.getInstance().post(event);
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }


    public boolean isEditing() {
        return false;
    }

    public boolean isScaled() {return false;}

    public void startEdit() {
    }

    public void setTextTagData(TextTagData tagData) {
    }

    /**
     * Drops back to no tool, tells the page control the laser was cleared, and hides the local
     * image.
     */
    public void doneEdit() {
        mShapeDrawStyle = ShapeDrawStyle.None;
        if (mPage != null) {
            clearLaserPointToServer(mPage.getId());
        }

        hideLaserPoint();
    }

    public void doneEditText() {
    }

    public void setStrokeWidth(float strokeWidth) {
    }

    public void setColor(int selectedColor) {
    }

    public ShapeDrawStyle getAnnotationTool() {
        return mShapeDrawStyle;
    }

    public void setAnnotationTool(ShapeDrawStyle shapeDrawStyle) {
        mShapeDrawStyle = shapeDrawStyle;

        // Switching to any other tool hides the laser; choosing the laser shows it at once, at
        // getX() and getY() plus half the width and height, before any touch arrives.
        if (shapeDrawStyle != ShapeDrawStyle.LaserPointer) {
            hideLaserPoint();
        } else {
            // render the laser ponint at the center of the view
            renderLaserPoint(getX() + getWidth() / 2, getY() + getHeight() / 2);
        }
    }

    private void renderLaserPoint(float x, float y) {
        // create the laser point if not created yet
        int laserSize = (int) (LASER_SIZE_IN_DP * getResources().getDisplayMetrics().density);

        if (mLaserImageView == null) {
            mLaserImageView = new ImageView(getContext());
            mLaserImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mLaserImageView.setImageResource(R.drawable.annotation_laserpointer);
            mLaserLayoutParams = new FrameLayout.LayoutParams(laserSize, laserSize);

            // Integer division: a 15 px image gives an offset of 7.
            mLaserOffsetX = laserSize / 2;
            mLaserOffsetY = laserSize / 2;

            mLaserLayoutParams.leftMargin = (int) (x - mLaserOffsetX);
            mLaserLayoutParams.topMargin = (int) (x - mLaserOffsetY);
            addView(mLaserImageView, mLaserLayoutParams);
        }

        // The existing layout params are updated in place, and the image is raised above the page
        // content on every call.
        mLaserImageView.setVisibility(VISIBLE);

        ((FrameLayout.LayoutParams)mLaserImageView.getLayoutParams()).leftMargin = (int) (x - mLaserOffsetX);
        ((FrameLayout.LayoutParams)mLaserImageView.getLayoutParams()).topMargin = (int) (y - mLaserOffsetY);

        mLaserImageView.bringToFront();
        mLaserImageView.invalidate();
    }

    public void showLaserPointFromServer(float x, float y) {
        // mapPoint works in place on this two-element array, so point holds the converted
        // coordinates afterwards.
        float point[] = new float[]{x,y};

        // map the normalized coordinate to the image coordinate
        mapPoint(point, true);

        // update the laser point to the specified location
        renderLaserPoint(point[0], point[1]);
    }

    public void clearLaserPointFromServer() {
        hideLaserPoint();
    }

    private void uploadLaserPointToServer(String pageId, float x, float y) {
        float point[] = new float[]{x,y};

        // get the as the nromalized coordinate for server
        mapPoint(point, false);

        // upload to the server
        if (mPageControl != null) {
            // The cast truncates, so a mapped 12.7 is sent as 12.
            mPageControl.onLaserPointerMoved(pageId, (int)point[0], (int)point[1]);
        }
    }

    private void clearLaserPointToServer(String pageId) {
        if (mPageControl != null) {
            mPageControl.onLaserPointerCleared(pageId);
        }
    }

    /**
     * rewind true converts server coordinates into view coordinates and false does the reverse.
     * The base leaves point unchanged, so without an override both sides use raw view pixels.
     */
    protected void mapPoint(float[] point, boolean rewind) {
        // need to be implemented by sub-class
    }

    public void hideLaserPoint() {
        // Hiding before the image has ever been shown does nothing; the view is kept for reuse
        // rather than removed.
        if (mLaserImageView != null) {
            mLaserImageView.setVisibility(GONE);
            mLaserImageView.invalidate();
        }
    }

    public void addImage(String filePath) {
    }

    public void onSignatureSaved() {
    }

    public void onAudioBubbleSaved(BubbleTagData bubbleTagData) {
    }

    private void init() {
        // enable the long click so it could received touch event.
        super.setLongClickable(true);

        // init runs from the constructor, so getLayoutRes is called before subclass fields are
        // initialised and must not depend on them; returning 0 skips inflation.
        int layoutRes = getLayoutRes();
        if (layoutRes != 0) {
            LayoutInflater.from(getContext()).inflate(getLayoutRes(), this, true);
        }

        mScaleGestureDetector = new ScaleGestureDetector(getContext(), this);
        mRotationGestureDetector = new RotationGestureDetector(this);
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    public void setPageControl(IPageControl pageControl) {
        this.mPageControl = pageControl;
    }

    public void bringSelectedElementToFront() {
    }

    public void editSelectedElement() {
    }

    public void deleteSelectedElement() {
    }

    public void doneSelectedElement() {}

    public void showOriginalImage() {}

}
