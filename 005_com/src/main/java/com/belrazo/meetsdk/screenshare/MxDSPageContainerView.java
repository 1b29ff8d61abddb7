/*
 * Shows a shared-screen attendee view with an annotation layer over it, and passes the annotations
 * drawn on that layer to the session's screen-share provider. When the view is attached, it
 * registers an inner annotator with the provider. The provider then starts the annotator and sets
 * its tool, color and stroke width, which configure the annotation view. Each finished drawing
 * comes back through the model callback, is parsed from SVG into points and sent with annoElement.
 * Eraser points go out with annoEraser, and user-pointer touches go out with annoIndicator.
 * Annotation-view matrix changes are copied onto the attendee view, relative to the fit scale kept
 * in mScale and the shared pageSize and viewSize.
 */
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.am.svg.SvgElement;
import com.am.svg.SvgEllipseElement;
import com.am.svg.SvgImage;
import com.am.svg.SvgLineElement;
import com.am.svg.SvgPathElement;
import com.am.svg.SvgPathSeg;
import com.am.svg.SvgPathSegCurveToCubic;
import com.am.svg.SvgPathSegCurveToQuadratic;
import com.am.svg.SvgPathSegLineTo;
import com.am.svg.SvgPathSegMoveTo;
import com.am.svg.SvgRectElement;
import com.am.svg.parser.SvgParser;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.IAnnotationView;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.meetsdk.fileshare.MxAnnotationToolProvider;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.share.Size;
import com.belrazo.mxds.MXDSAttendeeView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Attendee views are placed inside an inner container and drawn to match the annotation layer's
 * zoom. All other page-editing calls are handed on to the annotation view.
 */
public class MxDSPageContainerView extends PageContainer {
    private final static String TAG = MxDSPageContainerView.class.getSimpleName();

    private ViewGroup attendeeContainer;
    private View contentView;
    private AnnotationView annotationView;

    /**
     * A size of 0x0 means no page size is known yet. onAttachedToWindow then falls back to the
     * BinderPage stored in the view tag.
     */
    private Size pageSize = new Size(0, 0);
    /**
     * Filled by onMeasure and corrected by onLayout. The matrix callback uses it to find where a
     * centered page would sit.
     */
    private Size viewSize = new Size(0, 0);

    /**
     * Uses the smaller of the two ratios so the whole page fits. For example, parent 1080x1920 and
     * page 1920x1080 give scaleW 0.5625 and scaleH about 1.78, so the result is 0.5625. A page
     * side of 1 or less returns 1, which also avoids dividing by the 0x0 unknown size.
     */
    private float calculateFitScale(Size parentsize, Size pagesize) {
        if (pagesize.width <= 1 || pagesize.height <= 1) {
            return 1;
        }
        float scaleW = parentsize.width * 1.0f / pagesize.width;
        float scaleH = parentsize.height * 1.0f / pagesize.height;
        return scaleW > scaleH ? scaleH : scaleW;
    }

    /**
     * Returning false makes the scale detector drop the rest of the pinch, so this container
     * applies no zoom of its own. Zoom reaches the attendee view only through the annotation
     * matrix callback.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return false;

    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;

    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {}

    public MxDSPageContainerView(Context context) {
        super(context);
        super.setBackgroundColor(0xFF333333);
        initViews();
    }

    /**
     * Asks the provider to resend its sharing info. Does nothing when there is no session provider
     * or screen-share provider.
     */
    public void restoreScreenShareView() {
        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            MxScreenShareProvider provider = MxSessionManager.getInstance()
                    .getSessionProvider().getScreenShareProvider();
            if (null != provider) {
                provider.refreshSharingInfo();
            }
        }
    }

    /**
     * Uses the superclass removal, which skips this class's override below. Clearing contentView
     * makes the touch listener consume events without acting, and the matrix callback skip, until
     * onMeasure picks a child again.
     */
    public void releaseResource() {
        super.removeAllViews();
        contentView = null;
    }

    public void OnPageSize(Size pgsize)
    {
        // A zero width or height counts as minimized and hides both layers. Visibility is updated
        // on every call, even when the size has not changed.
        boolean minimized = (pgsize.width == 0 || pgsize.height == 0);
        attendeeContainer.setVisibility(minimized?View.GONE: View.VISIBLE);
        annotationView.setVisibility(minimized?View.GONE: View.VISIBLE);
        // Only a new size recomputes the fit scale against the current bounds, resizes the
        // annotation page and triggers a new layout. For example, page 1280x720 in a 640x640 view
        // gives mScale 0.5.
        if (pgsize.width != pageSize.width || pgsize.height!= pageSize.height) {
            pageSize = pgsize;
            mScale = calculateFitScale(new Size(getWidth(), getHeight()), pageSize);
            annotationView.setPageSize(pgsize.width, pgsize.height);
            annotationView.showBackground("");
            requestLayout();
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_ds_page;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Stores the final bounds, which may differ from the measure-spec sizes recorded in
        // onMeasure.
        viewSize.height = bottom - top;
        viewSize.width = right -left;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Spec sizes are taken as they are, whatever the measure mode.
        viewSize.width = MeasureSpec.getSize(widthMeasureSpec);
        viewSize.height = MeasureSpec.getSize(heightMeasureSpec);
        // The fit scale is recomputed on every measure so it follows rotation or resizing.
        mScale = calculateFitScale(viewSize, pageSize);
        // This is where contentView gets set after an attendee view is added. It stays null while
        // the container is empty.
        contentView = attendeeContainer.getChildAt(0);
    }

    /**
     * Runs from the constructor after super(context). It relies on the superclass having already
     * put the layout's container and annotation views in place, or the casts and lookups fail.
     */
    private void initViews() {
        attendeeContainer = (FrameLayout)super.findViewById(R.id.ds_attendee_container);
        annotationView = (AnnotationView)super.findViewById(R.id.ds_annotation_view);
        annotationView.setEraseCallback(eraseCallback);
        annotationView.setModelCallback(modelCallback);
        annotationView.setMatrixChangedCallback(matrixChangedCallback);

        setOnTouchListener(touchListener);
    }

    @Override
    public void addView(View child, int index) {
        // Attendee views go into the inner container, where onMeasure finds the first one as
        // contentView. Any other view is added to this container directly.
        if (child instanceof MXDSAttendeeView) {
            attendeeContainer.addView(child, index);
        } else {
            super.addView(child, index);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof MXDSAttendeeView) {
            attendeeContainer.addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public void removeView(View view) {
        // Attendee views are taken out of the inner container. The superclass removal then runs
        // for every view as well.
        if (view instanceof MXDSAttendeeView) {
            attendeeContainer.removeView(view);
        } else {
            super.removeView(view);
        }
        super.removeView(view);
    }

    @Override
    public void removeAllViews(){
        // Clears this container's own children and also the attendee views held in the inner
        // container.
        super.removeAllViews();
        attendeeContainer.removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering the annotator lets the provider drive start, tool, color, undo and stop on
        // this view while it is attached.
        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            MxScreenShareProvider provider = MxSessionManager.getInstance()
                                    .getSessionProvider().getScreenShareProvider();
            if (provider != null) {
                Log.d(TAG, "onAttachedToWindow: attach annotator");
                provider.setAnnotator(annotator);
            } else {
                Log.d(TAG, "onAttachedToWindow: ScreenShareProvider null");
            }
        } else {
            Log.d(TAG, "onAttachedToWindow: SessionProvider null");
        }

        // Only used while OnPageSize has not set a non-zero size. mPage comes from the superclass
        // and keeps any earlier value when the tag is not a BinderPage.
        if (pageSize.width == 0 && pageSize.height == 0) {
            Object tag = super.getTag();
            if (tag == null) {
                Log.d(TAG, "onAttachedToWindow: tag is null");
                // Without a tag, the annotation page keeps its current size and background.
                return;
            }

            if (tag instanceof BinderPage) {
                mPage = (BinderPage) tag;
                Log.d(TAG, "Page width = " + mPage.getWidth() + ", height = " + mPage.getHeight());
            }else{
                Log.d(TAG, "onAttachedToWindow: not BinderPage");
            }

            if (annotationView != null) {
                if (mPage != null) {
                    annotationView.setPageSize(mPage.getWidth(), mPage.getHeight());
                }
                annotationView.showBackground("");
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters the annotator so the provider no longer drives a detached view.
        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            MxScreenShareProvider provider = MxSessionManager.getInstance()
                                    .getSessionProvider().getScreenShareProvider();
            if (provider != null) {
                Log.d(TAG, "onAttachedToWindow: detach annotator");
                provider.setAnnotator(null);
            } else {
                Log.d(TAG, "onDetachedFromWindow: ScreenShareProvider null");
            }
        } else {
            Log.d(TAG, "onDetachedFromWindow: SessionProvider null");
        }
        // Ends any annotation in progress with save set to true.
        annotationView.stopAnnotation(true);
    }

    @Override
    public boolean isEditing() {
        // In sign stage 0, edit mode alone counts as editing. In any other stage an element must
        // also be selected. The touch listener relies on this to decide whether to consume events.
        if (AnnotationDataMgr.getInstance().getSignStage() == 0) {
            return annotationView.isEditMode();
        }
        return annotationView.isEditMode() && annotationView.isElementSelected();
    }

    @Override
    public boolean isScaled() {
        return annotationView.isScaled();
    }

    @Override
    public boolean isElementSelected() {
        return annotationView.isElementSelected();
    }

    @Override
    public void startEdit() {
        // Editing starts with no draw tool chosen. A tool is picked later through
        // setAnnotationTool.
        annotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.None);
    }

    @Override
    public void doneEdit(boolean save) {
        // The annotation view is stopped before the superclass finishes its own edit handling.
        annotationView.stopAnnotation(save);
        super.doneEdit(save);
    }

    @Override
    public void startAssignFields() {
        // The superclass state is set up first, then the annotation view switches to the Sign
        // tool. startSign below follows the same order.
        super.startAssignFields();
        annotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);
    }

    @Override
    public void doneAssignFields() {
        // Pending drawing is finished before the superclass ends the field-assignment stage.
        // doneSign below follows the same order.
        annotationView.onDrawFinished();
        super.doneAssignFields();
    }

    @Override
    public void startSign(boolean isSignNow) {
        super.startSign(isSignNow);
        annotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);
    }

    @Override
    public void doneSign() {
        annotationView.onDrawFinished();
        super.doneSign();
    }

    @Override
    public void startBeforeSign() {
        super.startBeforeSign();
        annotationView.invalidate();
    }

    @Override
    public void addSignField(int fieldType, float x, float y, float w, float h) {
        annotationView.addSignField(fieldType, x, y, w, h);
    }

    @Override
    public void setAnnotationTool(ShapeDrawStyle shapeDrawStyle) {
        Log.d(TAG, "setAnnotationTool: " + shapeDrawStyle);
        super.setAnnotationTool(shapeDrawStyle);
        // The laser pointer reaches only the superclass. The annotation view keeps its previous
        // draw tool.
        if (shapeDrawStyle != ShapeDrawStyle.LaserPointer) {
            annotationView.setShapeDrawTool(shapeDrawStyle);
        }
    }

    @Override
    public void setStrokeWidth(float width) {
        annotationView.setStrokeWidth(width);
    }

    @Override
    public void setColor(int selectedColor) {
        annotationView.setColor(selectedColor);
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        Log.w(TAG, "setPageControl pageControl=" + pageControl);
        super.setPageControl(pageControl);

        annotationView.setPageControl(pageControl);
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        annotationView.setTextTagData(textTagData);
    }

    @Override
    public void doneEditText() {
        annotationView.doneEditText();
    }


    @Override
    public void addImage(String realPath) {
        annotationView.addImage(realPath);
    }

    @Override
    public void onSignatureSaved(String path) {
        annotationView.onSignatureSaved(path);
    }

    @Override
    public void onAudioBubbleSaved(BubbleTagData bubbleTagData) {
        annotationView.onAudioBubbleSaved(bubbleTagData);
    }

    @Override
    public void bringSelectedElementToFront() {
        annotationView.bringSelectedElementToFront();
    }

    @Override
    public void editSelectedElement() {
        annotationView.editSelectedElement();
    }

    @Override
    public void deleteSelectedElement() {
        annotationView.deleteSelectedElement();
    }

    @Override
    public void doneSelectedElement() {
        annotationView.doneSelectedElement();
    }

    @Override
    public void doneSelectedElement(Interactor.Callback<Void> callback) {
        annotationView.doneSelectedElement(callback);
    }

    /**
     * Conversion is done entirely by the annotation view. The touch listener calls it with
     * isForDisplay false before sending a pointer position.
     */
    @Override
    protected void mapPoint(float[] point, boolean isForDisplay) {
        annotationView.mapPoint(point, isForDisplay);
    }

    @Override
    public void setPrimary(boolean primary) {
        annotationView.setPrimary(primary);
    }

    @Override
    public String getCurrentElementId() {
        // Falls back to the superclass when the annotation view was not found.
        if (annotationView != null) {
            return annotationView.getCurrentElementId();
        }
        return super.getCurrentElementId();
    }

    @Override
    public void selectElementById(String id) {
        if (annotationView != null) {
            annotationView.selectElementById(id);
        }
    }


    @Override
    public void resetSuppMatrix() {
        if (annotationView != null) {
            annotationView.resetSuppMatrix();
        }
    }

    @Override
    public void invalidateSvgLayer() {
        if (annotationView != null) {
            annotationView.invalidateSvgLayer();
        }
    }

    /**
     * Bound to the looper of the thread that creates this view. It only schedules the delayed
     * deletion of sent elements.
     */
    private Handler handler = new Handler();

    /**
     * Returns null when there is no session provider. Callers then skip sending.
     */
    private MxScreenShareProvider getMxScreenShareProvider() {
        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            return MxSessionManager.getInstance().getSessionProvider().getScreenShareProvider();
        }
        return null;
    }

    /**
     * Receives element changes from the annotation view. Only creation is forwarded to the
     * provider. Update, delete and resource lookups just complete their callbacks so the
     * annotation view is not left waiting.
     */
    private ModelCallback modelCallback = new ModelCallback() {
        @Override
        public void createElement(final String id, String svgTag, int type, List<String> resIds, List<String> paths, Interactor.Callback<Void> callback) {
            Log.d(TAG, "MxDSPageContainerView: createElement, id=" + id + ", svgTag=" + svgTag + "type=" + type);
            // Without a session or screen-share provider, nothing is sent and no deletion is
            // scheduled; the callback still completes.
            MxScreenShareProvider provider = getMxScreenShareProvider();
            if (provider == null) {
                if (callback != null) callback.onCompleted(null);
                return;
            }
            try {
                MxScreenShareProvider.DSAnnotationType anoType = MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_NONE;
                List<Point> pointsLst = new ArrayList<Point>();
                Point lastPoints = null;
                // Each supported SVG element becomes a list of integer points and an annotation
                // type, which are sent with the element's stroke color and width.
                SvgImage si = SvgParser.parse(svgTag);
                for (SvgElement se: si.getElements()) {
                    if (se.getType() == SvgElement.Type.svgRect) {
                        // A rectangle is sent as two corners. For example, x=10, y=20, width 30
                        // and height 40 give (10,20) and (40,60); int casts truncate the
                        // fractions.
                        SvgRectElement sre = (SvgRectElement)se;

                        pointsLst.add(new Point((int)sre.getX(), (int)sre.getY()));
                        pointsLst.add(new Point((int)(sre.getX() + sre.getWidth()), (int)(sre.getY() + sre.getHeight())));
                        anoType = MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_STROKE_RECTANGLE;
                    } else if (se.getType() == SvgElement.Type.svgPath) {
                        SvgPathElement spe = (SvgPathElement)se;
                        List<SvgPathSeg> spsList = spe.getSegments();

                        for (SvgPathSeg sps: spsList) {
                            // For a quadratic curve only the end point is kept and the control
                            // point is dropped. A cubic curve adds both control points and then
                            // its end point, in that order.
                            if (sps.getType() == SvgPathSeg.Type.curveToQuadratic) {
                                SvgPathSegCurveToQuadratic curve = (SvgPathSegCurveToQuadratic) sps;

                                pointsLst.add(new Point((int)(curve.getX()), (int)(curve.getY())));
                            } else if (sps.getType() == SvgPathSeg.Type.moveTo) {
                                SvgPathSegMoveTo moveTo = (SvgPathSegMoveTo)sps;
                                // Only the first moveTo point is remembered, and only when type is
                                // 10.
                                if (lastPoints == null && type == 10) {
                                    lastPoints = new Point((int)(moveTo.getX()), (int)(moveTo.getY()));
                                }
                                pointsLst.add(new Point((int)(moveTo.getX()), (int)(moveTo.getY())));
                            } else if (sps.getType() == SvgPathSeg.Type.curveToCubic) {
                                SvgPathSegCurveToCubic cubic = (SvgPathSegCurveToCubic)sps;

                                pointsLst.add(new Point((int)(cubic.getX1()), (int)(cubic.getY1())));
                                pointsLst.add(new Point((int)(cubic.getX2()), (int)(cubic.getY2())));
                                pointsLst.add(new Point((int)(cubic.getX()), (int)(cubic.getY())));
                            } else if (sps.getType() == SvgPathSeg.Type.lineTo) {
                                SvgPathSegLineTo lineTo = (SvgPathSegLineTo)sps;
                                pointsLst.add(new Point((int)(lineTo.getX()), (int)(lineTo.getY())));
                            }
                        }
                        // closes the filled shape with its first point
                        if (lastPoints != null) {
                            pointsLst.add(lastPoints);
                        }
                        // Type 10 is sent as filled points. Every other path type is sent as
                        // stroked points.
                        if (type == 10) {
                            anoType = MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_FILL_POINTS;
                        } else {
                            anoType = MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_STROKE_POINTS;
                        }
                    } else if (se.getType() == SvgElement.Type.svgEllipse) {
                        SvgEllipseElement sce = (SvgEllipseElement)se;

                        // An ellipse is sent as its bounding box. For example, cx=50, cy=40, rx=20
                        // and ry=10 give (30,30) and (70,50).
                        pointsLst.add(new Point((int)(sce.getCx() - sce.getRx()), (int)(sce.getCy() - sce.getRy())));
                        pointsLst.add(new Point((int)(sce.getCx() + sce.getRx()), (int)(sce.getCy() + sce.getRy())));
                        anoType = MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_STROKE_ELLIPSE;
                    } else if (se.getType() == SvgElement.Type.svgLine) {
                        SvgLineElement sle = (SvgLineElement)se;

                        // A line is sent as its two end points with the stroked-points type.
                        pointsLst.add(new Point((int)sle.getX1(), (int)sle.getY1()));
                        pointsLst.add(new Point((int)sle.getX2(), (int)sle.getY2()));
                        anoType = MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_STROKE_POINTS;
                    } else {
                        Log.d(TAG, "unsupported SvgElement: " + se);
                    }

                    // Packs the low alpha byte into the top 8 bits over the 24-bit RGB. For
                    // example, alpha 128 and RGB 0xFF0000 give 0x80FF0000. A missing stroke color
                    // counts as black.
                    int strokeAlpha = se.getStrokeAlpha();
                    int rgb = se.getStrokeColor() != null?se.getStrokeColor():0;
                    int strokeColor = (strokeAlpha & 0xFF) << 24 | (rgb & 0xFFFFFF);
                    // Nothing is sent while no points have been collected.
                    if (!pointsLst.isEmpty()) {
                        provider.annoElement(anoType, strokeColor, (int)se.getStrokeWidth(), pointsLst);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            // The callback completes at once. The locally drawn element with this id is removed
            // 7000 ms (7 s) later on the handler's thread.
            if (callback != null) callback.onCompleted(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    annotationView.deleteSvg(id);
                }
            }, 7000);
        }

        @Override
        public void updateElement(String id, String svgTag, int type, List<String> resIds, List<String> paths, Interactor.Callback<Void> callback) {
            Log.d(TAG, "MxDSPageContainerView: updateElement, id=" + id + ", svgTag=" + svgTag + "type=" + type);

            if (callback != null) callback.onCompleted(null);
        }

        @Override
        public void deleteElement(String id, int type, Interactor.Callback<Void> callback) {
            Log.d(TAG, "MxDSPageContainerView: deleteElement, id=" + id + "type=" + type);
            if (callback != null) callback.onCompleted(null);
        }

        @Override
        public boolean canDeleteElement(String id) {
            // Lets the annotation view delete any element.
            return true;
        }

        @Override
        public void getResourcePath(String id, String resId, Interactor.Callback<String> callback) {
            Log.d(TAG, "MxDSPageContainerView: getResourcePath, id=" + id + "type=" + resId);
            if (callback != null) callback.onCompleted(null);
        }
    };

    /**
     * Sends one pointer position with the annotator's color. Nothing is sent when there is no
     * provider.
     */
    private void sendIndicatorCommand(Point p, int color) {
        Log.d(TAG, "sendIndicatorCommand: point={}, color={}", p, color);
        MxScreenShareProvider provider = getMxScreenShareProvider(); if (provider == null) return;
        provider.annoIndicator(p, color);
    }

    private IAnnotationView.EraseCallback eraseCallback = new IAnnotationView.EraseCallback() {
        @Override
        public void onPointErased(float x, float y) {
            Log.d(TAG, "onPointErased: " + x +", " + y);
            MxScreenShareProvider provider = getMxScreenShareProvider(); if (provider == null) return;

            Point p = new Point((int)x, (int)y);
            provider.annoEraser(p);
        }
    };

    /**
     * Holds the tool, color and stroke width set by the provider. Values set before start are
     * stored and applied when start runs. While started is true, each new value is applied to the
     * annotation view at once.
     */
    private class ScreenShareAnnotator implements IMxScreenShareAnnotator {
        private ShapeDrawStyle drawStyle;
        /**
         * Both the color and the stroke width stay 0 until the provider sets them.
         */
        private int color;
        private float strokeWidth;
        boolean started = false;

        /**
         * UserPointer leaves the annotation view unchanged because the touch listener sends
         * indicator points instead. Arrows and the filled shapes always get stroke width 1; every
         * other tool uses the stored width.
         */
        private void applyDrawTool() {
            if (drawStyle == ShapeDrawStyle.UserPointer) {
                return;
            }
            annotationView.setShapeDrawTool(drawStyle);
            annotationView.setColor(color);
            switch (drawStyle) {
                case ArrowLine:
                case FilledRect:
                case FilledRoundRect:
                case FilledEllipse:
                    annotationView.setStrokeWidth(1);
                    break;
                default:
                    annotationView.setStrokeWidth(strokeWidth);
                    break;
            }

        }

        ShapeDrawStyle getDrawStyle () {
            return this.drawStyle;
        }

        int getColor () {
            return this.color;
        }

        @Override
        public void start() {
            Log.d(TAG, "IMxScreenShareAnnotator: start...");
            // Annotation starts with no tool, and then the stored tool, color and width are
            // applied.
            annotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.None);
            started = true;
            this.applyDrawTool();
        }

        @Override
        public void setColor(int color) {
            Log.d(TAG, "IMxScreenShareAnnotator: setColor - " + color);
            // The color is always stored, but reaches the annotation view only while started.
            this.color = color;
            if (started) {
                annotationView.setColor(this.color);
            }
        }

        @Override
        public void setType(MxAnnotationToolProvider.MxAnnotationType type) {
            Log.d(TAG, "IMxScreenShareAnnotator: setType - " + type);
            // The tool change reaches the annotation view right away only while started.
            this.drawStyle = toShapeDrawStyle(type);
            if (started) {
                applyDrawTool();
            }
        }

        @Override
        public void setStrokeWidth(float width) {
            Log.d(TAG, "IMxScreenShareAnnotator: setStrokeWidth - " + width);
            this.strokeWidth = width;
            if (started) {
                applyDrawTool();
            }
        }

        @Override
        public void undo() {
            // Local SVGs are cleared before asking the provider, and they are cleared even when no
            // provider exists. redo below works the same way.
            annotationView.deleteAllSvgs();
            MxScreenShareProvider provider = getMxScreenShareProvider(); if (provider == null) return;
            provider.annoUndo();
        }

        @Override
        public void redo() {
            annotationView.deleteAllSvgs();
            MxScreenShareProvider provider = getMxScreenShareProvider(); if (provider == null) return;
            provider.annoRedo();
        }

        @Override
        public void cancel() {
            Log.d(TAG, "IMxScreenShareAnnotator: cancel...");
            // Only clears the flag. Unlike stop, it leaves the local SVGs and the annotation
            // session as they are.
            started = false;
        }

        @Override
        public void stop() {
            Log.d(TAG, "IMxScreenShareAnnotator: stop...");
            // Clears the local SVGs, then ends annotation with save set to true.
            annotationView.deleteAllSvgs();
            annotationView.stopAnnotation(true);
            started = false;
        }
    }

    /**
     * RoundRect maps to the plain Rect style. Any type not listed falls back to Points, the same
     * as Handwriting.
     */
    private static ShapeDrawStyle toShapeDrawStyle(MxAnnotationToolProvider.MxAnnotationType tool) {
        ShapeDrawStyle drawStyle;
        switch (tool) {
            case Handwriting:
                drawStyle = ShapeDrawStyle.Points;
                break;
            case Highlight:
                drawStyle = ShapeDrawStyle.Highlight;
                break;
            case Line:
                drawStyle = ShapeDrawStyle.Line;
                break;
            case Arrow:
                drawStyle = ShapeDrawStyle.ArrowLine;
                break;
            case RoundRect:
                drawStyle = ShapeDrawStyle.Rect;
                break;
            case Eraser:
                drawStyle = ShapeDrawStyle.Eraser;
                break;
            case LaserPointer:
                drawStyle = ShapeDrawStyle.LaserPointer;
                break;
            case Ellipse:
                drawStyle = ShapeDrawStyle.Ellipse;
                break;
            case Select:
                drawStyle = ShapeDrawStyle.Select;
                break;
            case Text:
                drawStyle = ShapeDrawStyle.Text;
                break;
            case Image:
                drawStyle = ShapeDrawStyle.Image;
                break;
            case Signature:
                drawStyle = ShapeDrawStyle.Signature;
                break;
            case AudioBubble:
                drawStyle = ShapeDrawStyle.AudioBubble;
                break;
            case UserPointer:
                drawStyle = ShapeDrawStyle.UserPointer;
                break;
            default:
                drawStyle = ShapeDrawStyle.Points;
                break;
        }
        return drawStyle;
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Until an attendee view has been measured in, every touch is consumed and ignored.
            if (contentView == null) return true;

            // In user-pointer mode the touch is mapped to page coordinates and sent as an
            // indicator, and the annotation view never sees it.
            if (isEditing() && annotator.getDrawStyle() == ShapeDrawStyle.UserPointer) {
                float []pt = {event.getX(), event.getY()};
                annotationView.mapPoint(pt, false);
                sendIndicatorCommand(new Point((int)pt[0], (int)pt[1]), annotator.getColor());
                return true;
            }

            // The annotation view gets the event even when not editing. If it is not editing or
            // nothing was consumed, the result of performClick is returned.
            boolean consume = annotationView.handleTouchEvent(event);
            if (!isEditing() || !consume) {
                return v.performClick();
            }
            return true;
        }
    };

    /**
     * A single instance, registered with the provider on attach and cleared on detach.
     */
    private ScreenShareAnnotator annotator = new ScreenShareAnnotator();

    // scale and offset
    private IAnnotationView.MatrixChangedCallback matrixChangedCallback = new IAnnotationView.MatrixChangedCallback() {
        @Override
        public void onMatrixChanged(Matrix matrix) {
            // Makes the attendee view follow the annotation matrix. The scale is divided by
            // mScale, and the translation is measured from the centered fit position, because View
            // scaling pivots on the center by default. For example, a 1000x800 view and 500x400
            // page give mScale 2. A matrix of scale 4 and translation (-500,-400) gives offsets of
            // -500 and -400, so contentView ends up with scale 2 and translation 0.
            if (contentView != null) {
                float[] m = new float[9];
                matrix.getValues(m);
                // Only the scale and translation entries are read, so any skew in the matrix is
                // ignored.
                float scaleX = m[Matrix.MSCALE_X];
                float scaleY = m[Matrix.MSCALE_Y];
                float offsetX = (viewSize.width - pageSize.width * scaleX) / 2;
                float offsetY = (viewSize.height - pageSize.height * scaleY) / 2;
                Log.d(TAG, "onMatrixChanged: {}, offset={}, {}", matrix, offsetX, offsetY);
                contentView.setScaleX(m[Matrix.MSCALE_X]/mScale);
                contentView.setScaleY(m[Matrix.MSCALE_Y]/mScale);
                contentView.setTranslationX(m[Matrix.MTRANS_X] - offsetX);
                contentView.setTranslationY(m[Matrix.MTRANS_Y] - offsetY);
            }
        }
    };
}
