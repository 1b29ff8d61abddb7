package com.belrazo.binder.annot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.am.svg.SvgPathSegArcTo;
import com.am.svg.SvgPathSegCurveToCubic;
import com.am.svg.SvgPathSegLineTo;
import com.am.svg.SvgPathSegMoveTo;
import com.am.svg.SvgPathSeg;
import com.am.svg.SvgPathSegCurveToQuadratic;
import com.am.svg.SvgElement;
import com.am.svg.SvgPathElement;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Freehand drawn path annotation
 */

public class FreehandAnnotation extends BaseShape
{
    /// The tag used to identify the class
    public static final String TAG = FreehandAnnotation.class.getSimpleName();
    // a FreehandAnnotation does have a list of UI points
    protected ArrayList<PointF> points = new ArrayList<>();
    /**
     * Path commands derived from points when no shape is set. updatePath clears and refills this
     * list, and addSmoothPoint appends to it in step with cachedPath, so the two must always
     * describe the same path.
     */
    private ArrayList<SvgPathSeg> segments = new ArrayList<>();

    /**
     * Stroke color and weight must be Integer values or the cast throws; a missing key leaves the
     * current value. Handles are switched on whatever the map holds.
     */
    @Override
    public void applyAttributes(Hashtable<String, Object> attributes)
    {
        super.applyAttributes(attributes);

        Object value = attributes.get("kBinderAnnotDrawStrokeColorKey");
        if (value != null) setStrokeColor(((Integer) value).intValue());

        value = attributes.get("kBinderAnnotDrawWeightKey");
        if (value != null) setStrokeWidth((float) ((Integer) value).intValue());

        // show handles by default
        drawHandles = true;
    }

    @Override
    public void setShape(SvgElement shape) {
        super.setShape(shape);

        // Non-path shapes always get handles; for an SvgPathElement the flag keeps whatever value it
        // already had.
        if (!(shape instanceof SvgPathElement))
            this.drawHandles = true;
    }

    @Override
    public ShapeType getType() {
        return ShapeType.Points;
    }

    /**
     * Returns the smallest rectangle in the bounding box of the item.  Ignores rotation
     */
    @Override
    public RectF getBounds() {
        // A backing shape's bounds take precedence. While a touch phase is active they grow by 45
        // on every side, so a 10x10 box becomes 100x100.
        if (this.shape != null) {
            RectF rect = this.shape.getBounds();

            if (this.getTouchPhase() != TouchPhase.TouchNonePhase)
                rect.inset(-45.0f, -45.0f);

            return rect;
        }

        RectF rect = new RectF();

        if (cachedPath == null || cachedPath.isEmpty())
            updatePath();

        if (cachedPath != null)
            cachedPath.computeBounds(rect, true);

        // Outset by the full display stroke width so the painted stroke, which is centred on the
        // path, stays inside the rectangle.
        rect.inset(-getDisplayStrokeWidth(), -getDisplayStrokeWidth());
        return rect;
    }

    /**
     * Returns the bounds around the most recently added points.  Ignores rotation
     */
    @Override
    public RectF getContentBounds() {
        RectF rect = new RectF();
        // No points gives an empty rectangle.
        if (this.points.size() < 1) return rect;

        final float width = getStrokeWidth();

        final int pointsSize = points.size();
        PointF last = points.get(pointsSize - 1);

        if (pointsSize <= 2) {
            // With two points or fewer, use the whole bounds
            rect = getBounds();
            // The whole-bounds box is grown by a further two stroke widths on each side.
            rect.inset(-2f*width, -2f*width);
        } else {
            // With three or more points, the newest curve runs from the midpoint of points n-3 and
            // n-2 to the midpoint of n-2 and n-1, and the box spans those two ends. Example:
            // (0,0), (10,0), (10,10) give ends (5,0) and (10,5), so the box is (5,0)-(10,5) before
            // the stroke-width outset.
            final PointF point2 = this.points.get(pointsSize - 2);
            PointF mid1 = DrawUtils.midpoint(point2, last);
            PointF newPoint = new PointF(point2.x, point2.y);
            PointF mid2 = DrawUtils.midpoint(this.points.get(pointsSize - 3), newPoint);

            // The minimum plus the absolute difference equals the maximum, so the corners come out
            // ordered whichever end lies further right or down.
            rect = new RectF(Math.min(mid2.x, mid1.x), Math.min(mid2.y, mid1.y),
                    Math.min(mid2.x, mid1.x) + Math.abs(mid2.x - mid1.x),
                    Math.min(mid2.y, mid1.y) + Math.abs(mid2.y - mid1.y));
            rect.inset(-width, -width);
        }

        return rect;
    }

    @Override
    public String toSvg() {
        // A backing shape writes its own markup; otherwise the segments are regenerated if
        // missing.
        if (shape != null) return shape.tagGenerate();

        if (cachedPath == null || segments == null || segments.size() <= 0)
            updatePath();

        // With no points there are no segments and the result is null, so callers must accept
        // null.
        if (cachedPath != null && segments.size() > 0) {
            StringBuffer buf = new StringBuffer();
            buf.append("<path ");
            buf.append("d=\"");
            for (SvgPathSeg seg : segments) {
                seg.generateSvgString();
                buf.append(seg.toSvgString());
            }
            buf.append("\" ");
            buf.append(getSvgStyle());
            buf.append(" />");

            return buf.toString();
        }

        return null;
    }

    /**
     * Builds the SVG style attribute for this path
     *
     * @return Returns the style attribute string
     */
    @Override
    public String getSvgStyle() {
        StringBuffer buf = new StringBuffer();
        // Opacity is stored as 0-255 and written as a fraction with three decimals, e.g. 128
        // becomes 0.502. The stroke width is truncated to an integer and reused as the miter
        // limit. Any cap other than ROUND is written as butt, and any join other than ROUND as
        // miter.
        buf.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%.3f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                "none", DrawUtils.toRgbString(getStrokeColor()),
                (float)getOpacity()/255.0f, (int)getDisplayStrokeWidth(),
                (strokeCap == Paint.Cap.ROUND)?"round":"butt",
                (strokeJoin == Paint.Join.ROUND)?"round":"miter",
                (int)getDisplayStrokeWidth()
        ));

        return buf.toString();
    }

    public ArrayList<SvgPathSeg> getSegments() {
        return segments;
    }

    public void setSegments(ArrayList<SvgPathSeg> segments) {
        this.segments = segments;
    }

    /**
     * Reuses the existing Path object when there is one, so anything holding cachedPath sees the
     * rebuilt contents.
     */
    protected void rebuildPath() {
        if (cachedPath != null)
            cachedPath.reset();
        else
            cachedPath = new Path();

        // A moveTo and a lineTo to the same point is what updatePath builds for a single point.
        // Its end is nudged by one unit in x and y so the path is not zero length.
        if (getSegments().size() == 2) {
            SvgPathSeg t1 = getSegments().get(0);
            SvgPathSeg t2 = getSegments().get(1);
            if (t1.getType() == SvgPathSeg.Type.moveTo && t2.getType() == SvgPathSeg.Type.lineTo ) {
                SvgPathSegMoveTo t1m = (SvgPathSegMoveTo)t1;
                SvgPathSegLineTo t2m = (SvgPathSegLineTo) t2;
                if (t1m.getX() == t2m.getX() && t1m.getY() == t2m.getY()) {
                    cachedPath.moveTo(t1m.getX(), t1m.getY());
                    cachedPath.lineTo(t2m.getX() + 1f, t2m.getY() + 1f);
                    return;
                }
            }
        }

        // Segment types not listed below add nothing to the path.
        for (SvgPathSeg t : getSegments()) {
            SvgPathSeg.Type type = t.getType();
            if (type == SvgPathSeg.Type.moveTo) {
                SvgPathSegMoveTo t2 = (SvgPathSegMoveTo) t;
                cachedPath.moveTo(t2.getX(), t2.getY());
            } else if (type == SvgPathSeg.Type.lineTo) {
                SvgPathSegLineTo t2 = (SvgPathSegLineTo) t;
                cachedPath.lineTo(t2.getX(), t2.getY());
            } else if (type == SvgPathSeg.Type.curveToCubic) {
                SvgPathSegCurveToCubic t2 = (SvgPathSegCurveToCubic) t;
                cachedPath.cubicTo(t2.getX1(), t2.getY1(), t2.getX2(), t2.getY2(), t2.getX(), t2.getY());
            } else if (type == SvgPathSeg.Type.curveToQuadratic) {
                SvgPathSegCurveToQuadratic t2 = (SvgPathSegCurveToQuadratic) t;
                cachedPath.quadTo(t2.getX1(), t2.getY1(), t2.getX(), t2.getY());
            } else if (type == SvgPathSeg.Type.arcTo) {
                SvgPathSegArcTo t2 = (SvgPathSegArcTo) t;
                cachedPath.lineTo(t2.getX(), t2.getY());
            } else if (type == SvgPathSeg.Type.close) {
                cachedPath.close();
            }
        }
    }

    /**
     * Incremental form of the loop in updatePath. The caller has already appended addPoint to
     * points, so points.get(size - 2) is the previous point. One quadratic with that point as
     * control, ending at its midpoint with the new point, gives the same path a full rebuild
     * would. Falls back to updatePath when the path or segments are empty, or when there are three
     * points or fewer.
     */
    private void addSmoothPoint(PointF addPoint) {
        if (cachedPath != null && !cachedPath.isEmpty() &&
                segments != null && !segments.isEmpty() &&
                points.size() > 3) {
            PointF newPoint = new PointF(addPoint.x, addPoint.y);

            PointF last = points.get(points.size() - 2);
            PointF mid = DrawUtils.midpoint(last, newPoint);

            // Use quadratic smoothing from mid previous point to mid newPoint
            SvgPathSegCurveToQuadratic t = new SvgPathSegCurveToQuadratic(mid.x, mid.y, last.x, last.y);
            t.generateSvgString();
            segments.add(t);
            cachedPath.quadTo(t.getX1(), t.getY1(), t.getX(), t.getY());
        } else {
            updatePath();
        }
    }

    /**
     * Update the cached path object using the current list of UI points
     */
    @Override
    public void updatePath() {
        // Clears old contents before either branch repopulates cachedPath.
        if (cachedPath != null)
            cachedPath.reset();
        else
            cachedPath = new Path();

        if (shape != null) {
            Path path = shape.getPath();
            if (path == null || path.isEmpty())
                shape.generatePath();

            // With a backing shape, cachedPath refers to the object the shape returns, and
            // segments are left as they were.
            cachedPath = shape.getPath();
        } else {
            cachedPath.reset();
            // The points-based rebuild starts from empty segments, so the list always mirrors the
            // current points.
            segments.clear();

            PointF firstPoint = null;
            final int pointsSize = points.size();
            if (pointsSize >= 1)
                firstPoint = points.get(0);

            // One point becomes a moveTo and a lineTo at the same spot; rebuildPath then lengthens
            // it.
            if (points.size() == 1) {
                SvgPathSegMoveTo t = new SvgPathSegMoveTo(firstPoint.x, firstPoint.y);
                SvgPathSegLineTo t2 = new SvgPathSegLineTo(firstPoint.x, firstPoint.y);
                t.generateSvgString();
                t2.generateSvgString();
                segments.add(t);
                segments.add(t2);
            }else if (points.size() == 2) {
                PointF startPoint = points.get(0);
                SvgPathSegMoveTo t = new SvgPathSegMoveTo(startPoint.x, startPoint.y);
                PointF endPoint = points.get(1);
                SvgPathSegLineTo t2 = new SvgPathSegLineTo(endPoint.x, endPoint.y);
                segments.add(t);
                segments.add(t2);
            } else if (points.size() > 2) {
                // Each following point adds a quadratic whose control is the previous point and
                // whose end is the midpoint of the two. For A, B, C the path is moveTo A, a curve
                // ending at mid(A,B), then a curve through B ending at mid(B,C). It therefore
                // stops half a step short of the last point.
                PointF last = firstPoint;
                SvgPathSegMoveTo t = new SvgPathSegMoveTo(firstPoint.x, firstPoint.y);
                segments.add(t);

                for (int i = 1; i < pointsSize; i++) {
                    PointF lastTemp = last;

                    PointF nowPoint = points.get(i);
                    last = nowPoint;

                    PointF mid = DrawUtils.midpoint(nowPoint, lastTemp);

                    /* Use quadratic smoothing from mid lastTemp to mid nowPoint */
                    SvgPathSegCurveToQuadratic tt = new SvgPathSegCurveToQuadratic(mid.x, mid.y, lastTemp.x, lastTemp.y);
                    tt.generateSvgString();
                    segments.add(tt);
                }
            }

            // Built only from segments, so the path and the list always agree.
            rebuildPath();
        }
    }

    /**
     * Draw the path for this freehand drawing
     * @param canvas The canvas we should draw ourself on
     */
    @Override
    public void drawShape(Canvas canvas) {
        // Save and restore enclose both branches so canvas changes made while drawing do not carry
        // over to later drawing.
        canvas.save();
        if (shape != null) {
            // The shape's own selection drawing is suppressed for this draw and the flag is
            // restored afterward. Handles are drawn here only while a touch phase is active.
            boolean org = shape.isSelected();
            shape.setSelected(false);
            shape.draw(canvas);
            // restore
            shape.setSelected(org);
            if (this.getTouchPhase() != TouchPhase.TouchNonePhase) {
                drawHandles(canvas);
            }
        } else {
            // Now draw it
            if (cachedPath == null) updatePath();
            if (cachedPath != null) {
                Paint p = getStrokePaint();
                if (p != null) canvas.drawPath(cachedPath, p);
            }

            // handles
            if (this.getTouchPhase() != TouchPhase.TouchNonePhase)
                drawHandles(canvas);
        }

        canvas.restore();
    }

    /**
     * Drops points too close to the last one and otherwise pulls the point onto a smoother curve
     * @param toPoint The point to be constrained
     * @param dtime Not used
     * @return true if the point is too close to the last one and should therefore be ignored
     */
    private boolean constrainPoint(PointF toPoint, long dtime) {
        // No previous point to compare against
        if (points == null || points.size() == 0) return false;

        final int pointsSize = points.size();
        PointF lastPoint = points.get(pointsSize - 1);
        float distance = DrawUtils.distance(toPoint, lastPoint);

        // Points under 5 units from the last kept point are rejected; the caller still reports the
        // touch as handled.
        if (distance < 5) return true;  // too close together

        // if no previous points ignore, otherwise let's average
        if (pointsSize < 2) return false;

        // With at least two kept points, the new point is replaced in place by a bezier midpoint
        // of the last two kept points and itself, so the caller's PointF is changed.
        PointF newPoint = DrawUtils.bezierMidpoint(points.get(pointsSize - 2), lastPoint, toPoint);

        toPoint.x = newPoint.x;
        toPoint.y = newPoint.y;

        return false;
    }

    /**
     * Adds a point while creating the path, otherwise tries the handles.
     * @param touchPoint  The touch point
     * @param ms The time in milliseconds
     * @param view The UI view for any drawing
     * @param isSmart  true to add the point without constraining it
     * @return true if the touch was handled
     */
    @Override
    public boolean onTouchStart(PointF touchPoint, long ms, View view, boolean isSmart) {
        // Non-smart touches reach the base class before the touch phase is read below.
        if (!isSmart)
            super.onTouchStart(touchPoint, ms, view, isSmart);

        // Only if we have no shape and we are not adjusting things
        if (this.getTouchPhase() == TouchPhase.TouchNonePhase && this.shape == null) {
            // Smart input is stored exactly as given; other input is filtered and smoothed by
            // constrainPoint first.
            if (isSmart || !constrainPoint(touchPoint, 0))
            {
                // A copy is stored so later changes to touchPoint do not move a kept point.
                this.points.add(new PointF(touchPoint.x, touchPoint.y));

                // Up to three points the whole path is rebuilt; past that, only the new curve is
                // appended.
                if (this.points.size() <= 3)
                    this.updatePath();
                else
                    this.addSmoothPoint(touchPoint);

                // Only the area around the newest curve is reported for redraw.
                if (this.listener != null)
                    this.listener.onShapeChanged(this, getContentBounds(), false);
            }

            // True even when the point was dropped as too close.
            return true;
        }

        // Have we selected a new handle?
        TouchPhase tp = this.getTouchPhase();
        if (TouchPhase.TouchNonePhase != tp) {
            // Bounds before and after handleTouch are united so both the old and new areas are
            // redrawn.
            RectF oldRect = this.getBounds();
            TouchPhase newTouchPhase = this.handleTouch(touchPoint, isSmart);

            if (newTouchPhase != TouchPhase.TouchNonePhase) {
                RectF newRect = this.getBounds();

                // Smart input parks the shape in the waiting phase after a handle test, whether or
                // not a handle was hit.
                if (isSmart) {
                    setTouchPhase(TouchPhase.TouchWaitingPhase);
                }

                if (this.listener != null) {
                    oldRect.union(newRect);
                    this.listener.onShapeChanged(this, oldRect, false);
                }

                return true;
            } else if (newTouchPhase == TouchPhase.TouchNonePhase) {
                if (isSmart) {
                    setTouchPhase(TouchPhase.TouchWaitingPhase);
                }

                return false;   // nothing handled
            }
        }

        return false; // No handler was selected from this touch
    }

    @Override
    public boolean isBigEnough() {
        // A single point is enough to keep the drawing.
        return (points != null && points.size() >= 1);
    }

    @Override
    public boolean isOpenPath() {
        return true;
    }

    /**
     * Returns if a handle is enabled for this tool.
     * @return Returns false for the point adjust handle, true for all others
     */
    @Override
    public boolean isHandleEnabled(HandleType handleType)
    {
        if (HandleType.TouchPointAdjustHandle == handleType)
        {
            return false;
        }

        return true;
    }

    /**
     * Moves a specified handle by the specified amount in the rect coordinates
     * @param rectIn The before rectangle
     * @param dx The number of x units to move
     * @param dy The number of y units to move
     * @param handleType The handle type to move
     */
    @Override
    public void moveHandle(RectF rectIn, float dx, float dy, HandleType handleType)
    {
        // Every branch dispatches to shape, so a backing shape is required. Handle types not
        // listed are ignored.
        if (dx == 0f && dy == 0f) return; // nothing to move

        if (handleType == HandleType.TouchInsideHandle)
            shape.translate(dx, dy);
        else if (handleType == HandleType.TouchUpperLeftHandle)
            shape.dragAdjustByOffset(rectIn, dx, dy, SvgElement.DetailTouchPhase.TouchUpperLeftHandle);
        else if (handleType == HandleType.TouchUpperMiddleHandle)
            shape.dragAdjustByOffset(rectIn, dx, dy, SvgElement.DetailTouchPhase.TouchUpperMiddleHandle);
        else if (handleType == HandleType.TouchUpperRightHandle)
            shape.dragAdjustByOffset(rectIn, dx, dy, SvgElement.DetailTouchPhase.TouchUpperRightHandle);
        else if (handleType == HandleType.TouchMiddleLeftHandle)
            shape.dragAdjustByOffset(rectIn, dx, dy, SvgElement.DetailTouchPhase.TouchMiddleLeftHandle);
        else if (handleType == HandleType.TouchMiddleRightHandle)
            shape.dragAdjustByOffset(rectIn, dx, dy, SvgElement.DetailTouchPhase.TouchMiddleRightHandle);
        else if (handleType == HandleType.TouchLowerLeftHandle)
            shape.dragAdjustByOffset(rectIn, dx, dy, SvgElement.DetailTouchPhase.TouchLowerLeftHandle);
        else if (handleType == HandleType.TouchLowerMiddleHandle)
            shape.dragAdjustByOffset(rectIn, dx, dy, SvgElement.DetailTouchPhase.TouchLowerMiddleHandle);
        else if (handleType == HandleType.TouchLowerRightHandle)
            shape.dragAdjustByOffset(rectIn, dx, dy, SvgElement.DetailTouchPhase.TouchLowerRightHandle);
        else if (handleType == HandleType.TouchPointAdjustHandle)
            shape.dragAdjustByOffset(rectIn, dx, dy, SvgElement.DetailTouchPhase.TouchPointAdjustHandle);
    }
}
