/*
 * Shows a shared-screen attendee view under an annotation layer and keeps the two aligned.
 * Attendee views added to this page are routed into an inner container. Matrix changes reported by
 * the annotation view are copied onto the attendee view as scale and translation, relative to a
 * fit scale that onMeasure derives from viewSize and contentSize. Saved annotations arrive as SVG
 * text and are flattened into point lists with a colour and width. When an AnnotationProvider is
 * available, those lists go to it, as do erase positions and pointer touches.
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

import com.syvilor.element.parser.SvgParser;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.todo.AnnotationListener;
import com.belrazo.binder.todo.ResourceLoader.LoadCallback;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.MatrixListener;
import com.belrazo.binder.ui.annotation.pageview.TranslateListener;
import com.belrazo.binder.ui.annotation.pageview.callback.AnnotationApi;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.core.R;
import com.belrazo.meetsdk.session.SessionManager;
import com.belrazo.mxds.MXDSAttendeeView;
import com.belrazo.util.Log;
import com.syvilor.element.CubicSegment;
import com.syvilor.element.ElementList;
import com.syvilor.element.LineSegment;
import com.syvilor.element.MoveSegment;
import com.syvilor.element.PathSegment;
import com.syvilor.element.QuadSegment;
import com.syvilor.element.RectShape;
import com.syvilor.element.SvgElement;
import com.syvilor.element.SvgEllipse;
import com.syvilor.element.SvgLine;
import com.syvilor.element.SvgPath;

import java.util.ArrayList;
import java.util.List;

public class ScreenSharePageView extends BasePageView {

    final static String TAG = ScreenSharePageView.class.getSimpleName();

    private ViewGroup attendeeContainer;
    private View attendeeView;
    /**
     * Both sizes start at 0x0. While contentSize is 0x0, onAttachedToWindow reads the page size
     * from the view tag, and onMeasure derives a fit scale only when both content dimensions
     * exceed 1.
     */
    private com.belrazo.meetsdk.share.Size contentSize;//content size
    private com.belrazo.meetsdk.share.Size viewSize;//view size
    /**
     * Found in the inflated layout; it receives touches, maps points to page coordinates and
     * reports save, erase and matrix events back through the listeners built in the constructor.
     */
    AnnotationView annotationView;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this view; used to remove saved annotations after a delay.
     */
    Handler handler;

    private EmptyAnnotationListener emptyListener;
    private AnnotationApi elementListener;
    private TranslateListener eraseListener;
    private View.OnTouchListener touchListener;
    private MatrixListener matrixListener;

    /**
     * Builds the listeners first, then looks up the inner views and wires the listeners to
     * annotationView. annotationView must be found here, because the setter calls at the end use
     * it directly.
     */
    public ScreenSharePageView(Context context) {
        super(context);
        contentSize = new com.belrazo.meetsdk.share.Size(0L, 0L);
        viewSize = new com.belrazo.meetsdk.share.Size(0L, 0L);
        handler = new Handler();

        emptyListener = new EmptyAnnotationListener();
        // Receives annotation lifecycle calls from annotationView. Only saveAnnotation does real
        // work; the other methods log and complete their callback with null.
        elementListener = new AnnotationApi() {

            // Turns the saved SVG into drawElement calls on the provider, then completes the
            // callback with null and schedules the local SVG with this id for removal.
            @Override
            public void saveAnnotation(final String id, final String svgTag, final int type, List<String> svgTagList, List<String> idList, LoadCallback<Void> binderLoadCallback) {
                Log.d(TAG, "MxDSPageContainerView: createElement, id=" + id + ", svgTag=" + svgTag + "type=" + type);
                AnnotationProvider provider = getProvider();
                // Returning here skips the delayed removal below.
                if (provider == null) {
                    binderLoadCallback.onLoaded(null);
                    return;
                }

                List<Point> points;
                int pathWidth;
                int pathColor;
                int alpha;

                // Each SVG element is converted in turn and sent as its own drawElement call. A
                // parse or cast failure abandons the remaining elements but still reaches onLoaded
                // below.
                try {
                    ElementList elementList = SvgParser.parse(svgTag);
                    AnnotationProvider.AnnotationEventType annotationEventType = AnnotationProvider.AnnotationEventType.DS_ANNOTATIONEVENT_NONE;
                    points = new ArrayList<Point>();
                    // Records the first MOVE point of a fill path (type 10), so the outline can be
                    // closed by repeating it at the end.
                    Point firstPoint = null;
                    for (SvgElement svgElement : elementList.getElements()) {
                        if (svgElement.getType() == SvgElement.ElementType.svgRect) {
                            RectShape rect = (RectShape) svgElement;
                            // A rectangle becomes two corners, top-left and bottom-right: left 10,
                            // top 20, width 30, height 40 gives (10,20) and (40,60). Coordinates
                            // are truncated to int.
                            points.add(new Point((int) rect.getLeft(), (int) rect.getTop()));
                            points.add(new Point((int) (rect.getLeft() + rect.getWidth()), (int) (rect.getTop() + rect.getHeight())));
                            annotationEventType = AnnotationProvider.AnnotationEventType.DS_ANNOTATIONEVENT_STROKE_RECTANGLE;
                        } else if (svgElement.getType() == SvgElement.ElementType.svgPath) {
                            SvgPath path = (SvgPath) svgElement;
                            List<PathSegment> pathSegments = path.getSegments();
                            for (PathSegment pathSegment : pathSegments) {
                                // A quadratic segment adds one point, from getX/getY. A cubic
                                // segment adds three, in the order (x1,y1), (x2,y2), (x,y). MOVE
                                // and LINE segments add their own point each.
                                if (pathSegment.getType() == PathSegment.SegmentType.QUAD) {
                                    QuadSegment quadSegment = (QuadSegment) pathSegment;
                                    points.add(new Point((int) quadSegment.getX(), (int) quadSegment.getY()));
                                } else if (pathSegment.getType() == PathSegment.SegmentType.MOVE) {
                                    MoveSegment moveSegment = (MoveSegment) pathSegment;
                                    // Only the first MOVE is kept. firstPoint is declared outside
                                    // the element loop, so it stays at that first point for the
                                    // rest of the SVG.
                                    if(firstPoint == null && type == 10) {
                                        firstPoint = new Point((int)moveSegment.getPointX(), (int)moveSegment.getPointY());
                                    }
                                    points.add(new Point((int) moveSegment.getPointX(), (int) moveSegment.getPointY()));
                                } else if (pathSegment.getType() == PathSegment.SegmentType.CUBIC) {
                                    CubicSegment cubicSegment = (CubicSegment) pathSegment;
                                    points.add(new Point((int) cubicSegment.getX1(), (int) cubicSegment.getY1()));
                                    points.add(new Point((int) cubicSegment.getX2(), (int) cubicSegment.getY2()));
                                    points.add(new Point((int) cubicSegment.getX(), (int) cubicSegment.getY()));
                                } else if (pathSegment.getType() == PathSegment.SegmentType.LINE) {
                                    LineSegment lineSegment = (LineSegment) pathSegment;
                                    points.add(new Point((int) lineSegment.getPointX(), (int) lineSegment.getPointY()));
                                }
                            }
                            if(firstPoint != null) {
                                //close the polygon
                                points.add(firstPoint);
                            }
                            // Type 10 selects a filled polygon; every other type is sent as
                            // stroked points.
                            if(type == 10) {
                                annotationEventType = AnnotationProvider.AnnotationEventType.DS_ANNOTATIONEVENT_FILL_POINTS;
                            } else {
                                annotationEventType = AnnotationProvider.AnnotationEventType.DS_ANNOTATIONEVENT_STROKE_POINTS;
                            }
                        } else if (svgElement.getType() == SvgElement.ElementType.svgEllipse) {
                            SvgEllipse ellipse = (SvgEllipse) svgElement;
                            // An ellipse is sent as its bounding box: centre (50,50) with radii 20
                            // and 10 gives (30,40) and (70,60).
                            points.add(new Point((int) (ellipse.getCx() - ellipse.getRx()), (int) (ellipse.getCy() - ellipse.getRy())));
                            points.add(new Point((int) (ellipse.getCx() + ellipse.getRx()), (int) (ellipse.getCy() + ellipse.getRy())));
                            annotationEventType = AnnotationProvider.AnnotationEventType.DS_ANNOTATIONEVENT_STROKE_ELLIPSE;
                        } else if (svgElement.getType() == SvgElement.ElementType.svgLine) {
                            SvgLine line = (SvgLine) svgElement;
                            // A line is its two end points, sent with the same stroked-points kind
                            // as a path.
                            points.add(new Point((int) line.getX1(), (int) line.getY1()));
                            points.add(new Point((int) line.getX2(), (int) line.getY2()));
                            annotationEventType = AnnotationProvider.AnnotationEventType.DS_ANNOTATIONEVENT_STROKE_POINTS;
                        } else {
                            Log.d(TAG, "unsupported SvgElement: " + svgElement);
                        }

                        // The colour packs the low byte of alpha above the low 24 bits of the
                        // stroke colour, with black used when there is no stroke colour. For
                        // example, alpha 128 with stroke 0xFF0000 gives 0x80FF0000.
                        alpha = svgElement.getAlpha();
                        pathColor = svgElement.getStrokeColor() != null ? svgElement.getStrokeColor() : 0x000000;
                        pathColor = (alpha & 0xff) << 24 | (pathColor & 0xffffff);
                        // Stroke width is truncated toward zero, so 2.7 becomes 2.
                        pathWidth = (int) svgElement.getStrokeWidth();
                        // The provider is not called while no points have been collected, for
                        // example when the first element is of an unsupported kind.
                        if (!points.isEmpty()) {
                            provider.drawElement(annotationEventType, pathColor, pathWidth, points);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                binderLoadCallback.onLoaded(null);

                // Once the provider has been given the shape, the SVG with this id is deleted from
                // annotationView 7000 ms later on the handler's thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        annotationView.deleteSvg(id);
                    }
                }, 7000);
            }

            @Override
            public void updateAnnotation(String id, String svgTag, int type, List<String> svgTagList, List<String> idList, LoadCallback<Void> binderLoadCallback) {
                Log.d(TAG, "MxDSPageContainerView: updateElement, id=" + id + ", svgTag=" + svgTag + "type=" + type);
                // This callback is null-checked before it is completed; nothing else is updated.
                if (binderLoadCallback != null) {
                    binderLoadCallback.onLoaded(null);
                }
            }

            @Override
            public void deletePage(String id, int type, LoadCallback<Void> binderLoadCallback) {
                Log.d(TAG, "MxDSPageContainerView: deleteElement, id=" + id + "type=" + type);
                binderLoadCallback.onLoaded(null);
            }

            @Override
            public void getPageUrl(String id, String type, LoadCallback<String> binderLoadCallback) {
                Log.d(TAG, "MxDSPageContainerView: getResourcePath, id=" + id + "type=" + type);
                // Reports no resource path by passing null.
                binderLoadCallback.onLoaded(null);
            }
        };
        // Erase positions from annotationView are truncated to integer points and forwarded to the
        // provider; without a provider nothing happens.
        eraseListener = new TranslateListener() {
            @Override
            public void onTranslate(float x, float y) {
                Log.d(TAG, "onPointErased: " + x + ", " + y);
                AnnotationProvider provider = getProvider();
                if (provider == null) {
                    return;
                }
                provider.eraseAt(new Point((int) x, (int) y));
            }
        };
        touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so nothing is processed until onMeasure has
                // found an attendee view.
                if (attendeeView == null) {
                    return true;
                }

                if (isLocked()) {
                    EmptyAnnotationListener listener = emptyListener;
                    AnnotationType type = AnnotationType.UserPointer;
                    if (type == null) {
                        int color = 0;

                        float[] mapPoints = new float[]{event.getX(), event.getY()};
                        annotationView.mapPoints(mapPoints, false);
                        Point indicatorPoint = new Point((int) mapPoints[0], (int) mapPoints[1]);
                        EmptyAnnotationListener pointerListener = emptyListener;

                        Log.d(TAG, "sendIndicatorCommand: point={}, color={}", indicatorPoint, color);
                        AnnotationProvider provider = getProvider();
                        if (provider == null) {
                            return true;
                        }

                        provider.showIndicator(indicatorPoint, color);
                        return true;
                    }
                }
                // dispatchTouch runs whether or not the page is locked. Its result matters only
                // when locked: a handled touch is consumed there, otherwise performClick runs and
                // its result is returned.
                boolean result = annotationView.dispatchTouch(event);
                if (isLocked() && result) {
                    return true;
                }
                return v.performClick();
            }
        };
        // Mirrors the annotation view's matrix onto the attendee view, reading only the scale and
        // translation entries.
        matrixListener = new MatrixListener() {
            @Override
            public void onMatrixChanged(Matrix matrix) {
                // Does nothing until onMeasure has set attendeeView.
                if (attendeeView != null) {
                    float[] mat = new float[9];
                    matrix.getValues(mat);

                    float sx = mat[Matrix.MSCALE_X];
                    float sy = mat[Matrix.MSCALE_Y];

                    // The offsets centre the scaled content in the view: view 1000x800, content
                    // 500x500, matrix scale 1.6 gives ox = (1000-800)/2 = 100 and oy = 0.
                    float ox = (viewSize.width - contentSize.width * sx) / 2;
                    float oy = (viewSize.height - contentSize.height * sy) / 2;
                    Log.d(TAG, "onMatrixChanged: {}, offset={}, {}", matrix, ox, oy);

                    // Dividing by the fit scale makes a fitted page show at scale 1. Continuing
                    // the example, the fit scale is 1.6, so the attendee scale is 1. A matrix
                    // translation of (100,0) becomes (0,0).
                    attendeeView.setScaleX(mat[Matrix.MSCALE_X] / scale);
                    attendeeView.setScaleY(mat[Matrix.MSCALE_Y] / scale);
                    attendeeView.setTranslationX(mat[Matrix.MTRANS_X] - ox);
                    attendeeView.setTranslationY(mat[Matrix.MTRANS_Y] - oy);
                }
            }
        };

        super.setBackgroundColor(0xFF333333);

        // Cast to FrameLayout; the addView and removeView overrides send MXDSAttendeeView children
        // into this container.
        attendeeContainer = (FrameLayout) findViewById(R.id.ds_attendee_container);
        annotationView = (AnnotationView) findViewById(R.id.ds_annotation_view);

        annotationView.setEraseCallback(eraseListener);
        annotationView.setAnnotationApi(elementListener);
        annotationView.setDisplayCallback(matrixListener);

        setOnTouchListener(touchListener);
    }

    /**
     * Returning false tells the ScaleGestureDetector not to continue this gesture, so onScale and
     * onScaleEnd here do no work.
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
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.layout_ds_page;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout bounds replace the sizes taken from the measure specs; the matrix listener uses
        // whichever pair was set last.
        viewSize.height = bottom - top;
        viewSize.width = right - left;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewSize.width = MeasureSpec.getSize(widthMeasureSpec);
        viewSize.height = MeasureSpec.getSize(heightMeasureSpec);

        // scale is the fit-inside factor, the smaller of the width and height ratios. A 1080x1920
        // view over 1920x1080 content gives 0.5625 and about 1.78, so 0.5625. With content of 1 or
        // less in either dimension it stays 1.
        scale = 1;
        if (contentSize.width > 1 && contentSize.height > 1) {
        	// The float cast keeps the ratio from being truncated to a whole number.
        	float widthScale = (float)viewSize.width / contentSize.width;
        	float heightScale = (float)viewSize.height / contentSize.height;
        	scale = widthScale > heightScale ? heightScale : widthScale;
        }
        // Re-read on every measure, because attendees can be added or removed between passes.
        // getChildAt returns null for an empty container, which the listeners check.
        attendeeView = attendeeContainer.getChildAt(0);
    }

    @Override
    public void addView(View child, int index) {
        // Attendee views are kept in the inner container rather than added as direct children of
        // this page.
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
        if (view instanceof MXDSAttendeeView) {
            attendeeContainer.removeView(view);
        } else {
            super.removeView(view);
        }
        super.removeView(view);
    }

    @Override
    public void removeAllViews() {
        // Clears this page's own children and also the attendee container.
        super.removeAllViews();
        attendeeContainer.removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AnnotationProvider provider = getProvider();
        Log.d(TAG, "onAttachedToWindow: SessionProvider " + (provider == null ? "null" : "visible"));

        // Runs only while the content size is unset. It takes the page entity from the view tag
        // and passes its size to annotationView. A missing tag returns early; a tag of another
        // type keeps any pageEntity already held.
        if (contentSize.width == 0 && contentSize.height == 0) {
            Object tag = super.getTag();
            if (tag == null) {
                Log.d(TAG, "onAttachedToWindow: tag is null");
                return;
            }

            if (tag instanceof PageEntity) {
                pageEntity = (PageEntity) tag;
                Log.d(TAG, "Page width = " + pageEntity.getWidth() + ", height = " + pageEntity.getHeight());
            } else {
                Log.d(TAG, "onAttachedToWindow: not BinderPage");
            }

            if (annotationView != null) {
                if (pageEntity != null) {
                    annotationView.setPageSize(pageEntity.getWidth(), pageEntity.getHeight());
                }
                // The background is loaded whether or not a page entity was found; isEditable
                // reports true once annotationView says it has loaded.
                annotationView.loadBackground("");
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AnnotationProvider provider = getProvider();
        Log.d(TAG, "onDetachedFromWindow: SessionProvider " + (provider == null ? "null" : "visible"));

        annotationView.stopAnnotation(true);
    }

    /**
     * Locked means annotationView has locked translation. The touch listener then consumes the
     * touches annotationView handles.
     */
    @Override
    public final boolean isLocked() {
        AnnotationManager manager = AnnotationManager.getInstance();
        return annotationView.getLockTranslate();
    }

    @Override
    public final boolean isEditable() {
        return annotationView.isBackgroundLoaded();
    }

    /**
     * The same PageControl is given to both the base page and annotationView.
     */
    @Override
    public final void setPageControl(PageControl pageControl) {
        Log.w(TAG, "setPageControl pageControl=" + pageControl);
        super.setPageControl(pageControl);
        annotationView.setPageControl(pageControl);
    }

    /**
     * Maps through annotationView with realPageSize fixed to false, whatever the caller passes.
     */
    @Override
    protected final void mapPointToPage(float[] mapPoints, boolean realPageSize) {
        annotationView.mapPoints(mapPoints, false);
    }

    @Override
    public final void onPageReady() {
        annotationView.invalidateDisplay(true);
    }


    final class EmptyAnnotationListener implements AnnotationListener  {
    }

    /**
     * Every listener in this class calls this and treats a null result as having nothing to
     * forward to.
     */
    static AnnotationProvider getProvider() {
        SessionManager instance = SessionManager.getInstance();
        return null;
    }
}
