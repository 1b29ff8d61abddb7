/*
 * A FrameLayout base for a page view that routes each touch either to a laser pointer marker or to
 * scale, rotation and tap gesture detectors, depending on the current annotation tool. Laser
 * positions are mapped to page coordinates through mapPoint and reported to the IPageControl.
 * Positions coming from the server are mapped back and drawn with the same marker. Single taps go
 * out on the default EventBus. The sign and assign-field stages are written to the shared
 * AnnotationDataMgr singleton, and subclasses fill in the many empty editing hooks.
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

import com.am.svg.SvgElement;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.common.RotationGestureDetector;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Container to hold the page content client view and annotation view
 *
 */
public abstract class PageContainer extends FrameLayout
        implements ScaleGestureDetector.OnScaleGestureListener, RotationGestureDetector.OnRotationGestureListener {

    /**
     * Its id tags laser pointer reports; while it is null no move or clear report is sent.
     */
    protected BinderPage mPage;
    /**
     * These two flags only decide whether touches reach the scale and rotation detectors, and only
     * outside laser pointer mode.
     */
    protected boolean mScaleGestureEnabled = true;
    protected boolean mRotateGestureEnabled = true;
    protected GestureDetector mGestureDetector;
    /**
     * Accumulates the product of all pinch factors and is never reset here; factors 1.2 then 0.5
     * give 0.6.
     */
    protected float mScale = 1;
    /**
     * Last confirmed single tap in view pixels, truncated to int.
     */
    protected int mLastSingleTapX;
    protected int mLastSingleTapY;
    /**
     * Current tool; null takes the non-laser path in onTouchEvent.
     */
    protected ShapeDrawStyle mShapeDrawStyle;
    /**
     * May be null, in which case laser reports are silently dropped.
     */
    protected IPageControl mPageControl;
    private ScaleGestureDetector scaleDetector;
    private RotationGestureDetector rotationDetector;
    /**
     * Created lazily on the first showLaserPoint, then hidden and reused rather than removed.
     */
    private ImageView laserPointerView;
    private FrameLayout.LayoutParams laserPointerParams;
    /**
     * Half the marker size, subtracted from a point so the marker is centred on it.
     */
    private float laserPointerOffsetX;
    private float laserPointerOffsetY;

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
     * Called from init, which runs inside the constructors before subclass field initializers, so
     * it must not depend on subclass instance fields; 0 inflates nothing.
     */
    protected abstract int getLayoutRes();

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Consumes scrolls without acting on them.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        /**
         * Forwarded only while long clickable, which init turns on.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            if (isLongClickable()) {
                onLongPressed(e);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleTapped();
            return true;
        }

        /**
         * Using the confirmed callback means the first tap of a double tap does not also post a
         * tap event.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            postTapEvent(e);
            return true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posting defers the layout request until after the current layout pass instead of issuing
        // it inside it.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    /**
     * Converts pt in place: false maps view pixels to page coordinates, true maps the other way.
     * The base leaves the values as they are.
     */
    protected void mapPoint(float[] pt, boolean toScreen) {
    }

    // Maps the point to page coordinates and reports it to the page control
    private void dispatchLaserPointerMoved(String name, float x, float y) {
        // A fresh array is needed because mapPoint writes its result back into it; the results are
        // truncated to int.
        float[] pt = new float[2];
        pt[0] = x;
        pt[1] = y;
        mapPoint(pt, false);
        if (mPageControl != null) {
            mPageControl.onLaserPointerMoved(name, (int) pt[0], (int) pt[1]);
        }
    }

    private void dispatchLaserPointerCleared(String name) {
        if (mPageControl != null) {
            mPageControl.onLaserPointerCleared(name);
        }
    }

    private void init() {
        // Needed so that long presses reach onLongPressed.
        super.setLongClickable(true);
        if (getLayoutRes() != 0) {
            LayoutInflater.from(getContext()).inflate(getLayoutRes(), this, true);
        }

        scaleDetector = new ScaleGestureDetector(getContext(), this);
        rotationDetector = new RotationGestureDetector(this);
        mGestureDetector = new GestureDetector(getContext(), new TapGestureListener());
    }

    private void postTapEvent(MotionEvent e) {
        // The tap point is stored before posting, so handlers reading these fields see this tap.
        mLastSingleTapX = (int) e.getX();
        mLastSingleTapY = (int) e.getY();
        CoreEvent event = CoreEvent.obtain(this, 501, e);
        EventBus.getDefault().post(event);
    }

    private void showLaserPoint(float x, float y) {
        // 15dp in pixels; with density 3, size is 45 and each offset is 45/2 = 22.
        int size = (int) (15 * getResources().getDisplayMetrics().density);
        if (laserPointerView == null) {
            laserPointerView = new ImageView(getContext());
            laserPointerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            laserPointerView.setImageResource(R.drawable.annotation_laserpointer);
            laserPointerParams = new FrameLayout.LayoutParams(size, size);
            laserPointerOffsetX = laserPointerOffsetY = (size / 2);
            laserPointerParams.leftMargin = (int) (x - laserPointerOffsetX);
            laserPointerParams.topMargin = (int) (x - laserPointerOffsetX);
            addView(laserPointerView, laserPointerParams);
        }

        // Each call updates the existing params and reapplies them to trigger relayout.
        // bringToFront keeps the marker above the page and annotation children.
        laserPointerView.setVisibility(VISIBLE);
        ((LayoutParams) laserPointerView.getLayoutParams()).leftMargin = (int) (x - laserPointerOffsetX);
        ((LayoutParams) laserPointerView.getLayoutParams()).topMargin = (int) (y - laserPointerOffsetY);
        laserPointerView.setLayoutParams(laserPointerView.getLayoutParams());
        laserPointerView.bringToFront();
        laserPointerView.invalidate();
    }

    protected void detectGeneralGesture(MotionEvent event) {
        // While a pinch is in progress, the tap detector is skipped so pinch fingers are not read
        // as taps or long presses. The switch has only a default case, so every other event is
        // logged and passed on.
        if (!scaleDetector.isInProgress()) {
            switch (event.getAction()) {
                default:
                    Log.d("PageContainer", "detectGeneralGesture: " + event);
                    mGestureDetector.onTouchEvent(event);
                    break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In laser mode only down and move update the marker; up and cancel leave it showing.
        if (mShapeDrawStyle == ShapeDrawStyle.LaserPointer) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    showLaserPoint(event.getX(), event.getY());
                    if (mPage != null) {
                        dispatchLaserPointerMoved(mPage.getId(), event.getX(), event.getY());
                    }
            }
        } else {
            // Outside laser mode, each event goes to the scale, rotation and general detectors in
            // that order.
            if (mScaleGestureEnabled) {
                scaleDetector.onTouchEvent(event);
            }
            if (mRotateGestureEnabled) {
                rotationDetector.onTouchEvent(event);
            }
            detectGeneralGesture(event);
        }

        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        mScale *= detector.getScaleFactor();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to deliver onScale calls.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public void OnRotation(RotationGestureDetector rotationDetector) {
    }

    /**
     * The base hooks below do nothing or return defaults until a subclass overrides them.
     */
    public String getCurrentElementId() {
        return null;
    }

    public void setStrokeWidth(float width) {
    }

    public void setColor(int color) {
    }

    protected void onLongPressed(MotionEvent e) {
    }

    protected void onDoubleTapped() {
    }

    public boolean isEditing() {
        return false;
    }

    public boolean isScaled() {
        return false;
    }

    public boolean isElementSelected() {
        return false;
    }

    public void startEdit() {
    }

    public void doneEdit(boolean save) {
        // The remote is told to clear the pointer before the local marker is hidden; both depend
        // on the tool being reset.
        mShapeDrawStyle = ShapeDrawStyle.None;
        //notify remote to disable laser point
        if (mPage != null) {
            dispatchLaserPointerCleared(mPage.getId());
        }
        hideLaserPoint();
    }

    public void startAssignFields() {
        // The stage is set on the shared singleton, not on this container.
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.ASSIGN_FIELD);
    }

    public void doneAssignFields() {
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.NONE);
    }

    /**
     * The sign stage lives in a shared singleton, so it affects every container. Initials use 4
     * and other signing uses 2. Every done method resets it to NONE.
     */
    public void startSign(boolean isInitial) {
        if (isInitial) {
            AnnotationDataMgr.getInstance().setSignStage(4);
        } else {
            AnnotationDataMgr.getInstance().setSignStage(2);
        }
    }

    public void doneSign() {
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.NONE);
    }

    public void startBeforeSign() {
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.PREVIEW_SIGN);
    }

    public void doneBeforeSign() {
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.NONE);
    }

    public void addSignField(int action, float x, float y, float w, float h) {
    }

    public void setTextTagData(TextTagData textTagData) {
    }

    public void doneEditText() {
    }

    public void addImage(String imageUrl) {
    }

    public void onSignatureSaved(String url) {
    }

    public void onAudioBubbleSaved(BubbleTagData bubbleTagData) {
    }

    public void bringSelectedElementToFront() {
    }

    public void editSelectedElement() {
    }

    public void deleteSelectedElement() {
    }

    public void doneSelectedElement() {
    }

    public void reassignSuccess() {
    }

    public void doCheckUnChecked() {
    }

    public void deleteGroupsDone() {
    }

    public void doneSelectedElement(Interactor.Callback<Void> callback) {
    }

    public void selectElementById(String elementId) {
    }

    public void resetSuppMatrix() {
    }

    public void invalidateSvgLayer() {
    }

    public void showOriginalImage() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void setPrimary(boolean isPrimary) {
    }

    /**
     * Returns null in the base, so callers must handle null.
     */
    public List<SvgElement> getGroupElements() {
        return null;
    }

    public ShapeDrawStyle getAnnotationTool() {
        return mShapeDrawStyle;
    }

    public void setAnnotationTool(ShapeDrawStyle tool) {
        this.mShapeDrawStyle = tool;
        // Switching to laser shows the marker at once. Switching away only hides it and does not
        // notify mPageControl; doneEdit does that.
        if (tool != ShapeDrawStyle.LaserPointer) {
            hideLaserPoint();
        } else {
            showLaserPoint(getX() + getWidth() / 2, getY() + getHeight() / 2);
        }
    }

    public void setPositionCommentEnable(boolean enable) {

    }

    public void setValidatingPassword(BinderFile file) {
        // nothing to do in base class
    }

    public void notifyFileUpdated(BinderFile file){

    }

    public void setUserVisibleHint(boolean isVisibleToUser){
        
    }

    public void setPageControl(IPageControl pageControl) {
        mPageControl = pageControl;
    }

    /**
     * Coordinates from the server are drawn locally and not reported back through mPageControl.
     */
    public void showLaserPointFromServer(float xRatio, float yRatio) {
        float[] pt = new float[2];
        pt[0] = xRatio;
        pt[1] = yRatio;
        mapPoint(pt, true);

        showLaserPoint(pt[0], pt[1]);
    }

    public void clearLaserPointFromServer() {
        // Only hides the marker and sends no clear report.
        hideLaserPoint();
    }

    public void hideLaserPoint() {
        if (laserPointerView != null) {
            // GONE frees the marker's layout space while keeping the view for reuse.
            laserPointerView.setVisibility(GONE);
            laserPointerView.invalidate();
        }
    }

    /**
     * No-op in the base class.
     */
    public void onVideoStatusUpdate(BinderPage page, int cmd, long time) {

    }
}
