package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An svg path element built from a list of segments (move, line, cubic, quadratic, arc and
 * close). Arcs are drawn as straight lines to their end point.
 */
public class SvgPathElement extends SvgElement {
    protected List<SvgPathSeg> segments = new ArrayList<SvgPathSeg>();
    private boolean closed = false;

    @Override
    public void copyWithElement(SvgElement element) {
        super.copyWithElement(element);
        if (element instanceof SvgPathElement) {
            SvgPathElement src = (SvgPathElement) element;
            // New segment objects, so moving or scaling the copy leaves the source in place.
            segments = new ArrayList<SvgPathSeg>();
            for (SvgPathSeg seg : src.segments) {
                SvgPathSeg copy = copySegment(seg);
                if (copy != null) {
                    segments.add(copy);
                }
            }
            closed = src.closed;
        }
    }

    private static SvgPathSeg copySegment(SvgPathSeg seg) {
        switch (seg.getType()) {
            case moveTo:
                SvgPathSegMoveTo moveTo = (SvgPathSegMoveTo) seg;
                return new SvgPathSegMoveTo(moveTo.getX(), moveTo.getY());
            case lineTo:
                SvgPathSegLineTo lineTo = (SvgPathSegLineTo) seg;
                return new SvgPathSegLineTo(lineTo.getX(), lineTo.getY());
            case curveToCubic:
                SvgPathSegCurveToCubic cubic = (SvgPathSegCurveToCubic) seg;
                return new SvgPathSegCurveToCubic(cubic.getX(), cubic.getY(), cubic.getX1(), cubic.getY1(),
                        cubic.getX2(), cubic.getY2());
            case curveToQuadratic:
                SvgPathSegCurveToQuadratic quadratic = (SvgPathSegCurveToQuadratic) seg;
                return new SvgPathSegCurveToQuadratic(quadratic.getX(), quadratic.getY(), quadratic.getX1(),
                        quadratic.getY1());
            case arcTo:
                SvgPathSegArcTo arcTo = (SvgPathSegArcTo) seg;
                return new SvgPathSegArcTo(arcTo.getX(), arcTo.getY(), arcTo.getRx(), arcTo.getRy(),
                        arcTo.getXAxisRotation(), arcTo.isLargeArcFlag(), arcTo.isSweepFlag());
            case close:
                return new SvgPathSegClose();
            default:
                return null;
        }
    }

    public List<SvgPathSeg> getSegments() {
        return segments;
    }

    public void setSegments(List<SvgPathSeg> segments) {
        this.segments = segments;
    }

    public void addSegment(SvgPathSeg segment) {
        // The path is not rebuilt here; generatePath does that.
        segments.add(segment);
    }

    /**
     * @return the last segment, or null when there is none
     */
    public SvgPathSeg getLastSegment() {
        int size = segments.size();
        if (size > 0) {
            return segments.get(size - 1);
        }
        return null;
    }

    /**
     * A closed path is closed after all its segments, on the next generatePath.
     */
    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public SvgArrowLineElement toArrow() {
        SvgArrowLineElement element = new SvgArrowLineElement();
        element.copyWithElement(this);
        return element;
    }

    @Override
    public Type getType() {
        return Type.svgPath;
    }

    @Override
    public String tagGenerate() {
        StringBuffer outString = new StringBuffer();
        outString.append("<path d=\"");
        for (SvgPathSeg seg : segments) {
            // Segment strings are cached, and their setters do not refresh them.
            seg.generateSvgString();
            outString.append(seg.toSvgString());
        }
        if (closed) {
            outString.append("Z");
        }
        outString.append("\" ");
        outString.append(svgAttributes());
        outString.append(" />");
        return outString.toString();
    }

    @Override
    public String svgAttributes() {
        String strokeColorString = "none";
        Integer strokeColor = getStrokeColor();
        if (strokeColor != null) {
            strokeColorString = String.format(Locale.US, "rgb(%d,%d,%d)", Color.red(strokeColor),
                    Color.green(strokeColor), Color.blue(strokeColor));
        }
        String fillColorString = "none";
        Integer fillColor = getFillColor();
        if (fillColor != null) {
            fillColorString = String.format(Locale.US, "rgb(%d,%d,%d)", Color.red(fillColor),
                    Color.green(fillColor), Color.blue(fillColor));
        }
        return String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fillColorString,
                strokeColorString,
                getStrokeAlpha().intValue() * 1.0 / 255,
                (int) getStrokeWidth(),
                getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt",
                "round",
                (int) getStrokeWidth());
    }

    @Override
    public void generatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }
        for (SvgPathSeg seg : segments) {
            switch (seg.getType()) {
                case moveTo:
                    SvgPathSegMoveTo moveTo = (SvgPathSegMoveTo) seg;
                    path.moveTo(moveTo.getX(), moveTo.getY());
                    break;
                case lineTo:
                    SvgPathSegLineTo lineTo = (SvgPathSegLineTo) seg;
                    path.lineTo(lineTo.getX(), lineTo.getY());
                    break;
                case curveToCubic:
                    SvgPathSegCurveToCubic cubic = (SvgPathSegCurveToCubic) seg;
                    path.cubicTo(cubic.getX1(), cubic.getY1(), cubic.getX2(), cubic.getY2(), cubic.getX(),
                            cubic.getY());
                    break;
                case curveToQuadratic:
                    SvgPathSegCurveToQuadratic quadratic = (SvgPathSegCurveToQuadratic) seg;
                    path.quadTo(quadratic.getX1(), quadratic.getY1(), quadratic.getX(), quadratic.getY());
                    break;
                case arcTo:
                    SvgPathSegArcTo arcTo = (SvgPathSegArcTo) seg;
                    path.lineTo(arcTo.getX(), arcTo.getY());
                    break;
                case close:
                    path.close();
                    break;
                default:
                    break;
            }
        }
        if (closed) {
            path.close();
        }
        setPath(path);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!canDraw())
            return;
        if (path == null) {
            generatePath();
        }
        // Fill is drawn first so the stroke sits on top.
        Paint fillPaint = getFillPaint();
        if (fillPaint != null) {
            canvas.drawPath(path, fillPaint);
        }
        Paint paint = getStrokePaint();
        if (paint != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void translate(float deltaX, float deltaY) {
        for (SvgPathSeg seg : segments) {
            switch (seg.getType()) {
                case moveTo:
                    SvgPathSegMoveTo moveTo = (SvgPathSegMoveTo) seg;
                    moveTo.setX(moveTo.getX() + deltaX);
                    moveTo.setY(moveTo.getY() + deltaY);
                    break;
                case lineTo:
                    SvgPathSegLineTo lineTo = (SvgPathSegLineTo) seg;
                    lineTo.setX(lineTo.getX() + deltaX);
                    lineTo.setY(lineTo.getY() + deltaY);
                    break;
                case curveToCubic:
                    SvgPathSegCurveToCubic cubic = (SvgPathSegCurveToCubic) seg;
                    cubic.setX(cubic.getX() + deltaX);
                    cubic.setY(cubic.getY() + deltaY);
                    cubic.setX1(cubic.getX1() + deltaX);
                    cubic.setY1(cubic.getY1() + deltaY);
                    cubic.setX2(cubic.getX2() + deltaX);
                    cubic.setY2(cubic.getY2() + deltaY);
                    break;
                case curveToQuadratic:
                    SvgPathSegCurveToQuadratic quadratic = (SvgPathSegCurveToQuadratic) seg;
                    quadratic.setX(quadratic.getX() + deltaX);
                    quadratic.setY(quadratic.getY() + deltaY);
                    quadratic.setX1(quadratic.getX1() + deltaX);
                    quadratic.setY1(quadratic.getY1() + deltaY);
                    break;
                case arcTo:
                    SvgPathSegArcTo arcTo = (SvgPathSegArcTo) seg;
                    arcTo.setX(arcTo.getX() + deltaX);
                    arcTo.setY(arcTo.getY() + deltaY);
                    break;
                default:
                    break;
            }
        }
        generatePath();
    }

    @Override
    public void scale(float factor) {
        super.scale(factor);
        // Coordinates are multiplied, so the scaling is about the origin.
        for (SvgPathSeg seg : segments) {
            switch (seg.getType()) {
                case moveTo:
                    SvgPathSegMoveTo moveTo = (SvgPathSegMoveTo) seg;
                    moveTo.setX(moveTo.getX() * factor);
                    moveTo.setY(moveTo.getY() * factor);
                    break;
                case lineTo:
                    SvgPathSegLineTo lineTo = (SvgPathSegLineTo) seg;
                    lineTo.setX(lineTo.getX() * factor);
                    lineTo.setY(lineTo.getY() * factor);
                    break;
                case curveToCubic:
                    SvgPathSegCurveToCubic cubic = (SvgPathSegCurveToCubic) seg;
                    cubic.setX(cubic.getX() * factor);
                    cubic.setY(cubic.getY() * factor);
                    cubic.setX1(cubic.getX1() * factor);
                    cubic.setY1(cubic.getY1() * factor);
                    cubic.setX2(cubic.getX2() * factor);
                    cubic.setY2(cubic.getY2() * factor);
                    break;
                case curveToQuadratic:
                    SvgPathSegCurveToQuadratic quadratic = (SvgPathSegCurveToQuadratic) seg;
                    quadratic.setX(quadratic.getX() * factor);
                    quadratic.setY(quadratic.getY() * factor);
                    quadratic.setX1(quadratic.getX1() * factor);
                    quadratic.setY1(quadratic.getY1() * factor);
                    break;
                case arcTo:
                    SvgPathSegArcTo arcTo = (SvgPathSegArcTo) seg;
                    arcTo.setX(arcTo.getX() * factor);
                    arcTo.setY(arcTo.getY() * factor);
                    break;
                default:
                    break;
            }
        }
        generatePath();
    }

    /**
     * Resizes the path by one of the eight box handles: the handle moves the edges of rect it
     * controls by dx/dy, then every point is mapped from rect onto the moved box. An axis of rect
     * with no extent is not scaled. Other touch phases leave the path as it is.
     */
    @Override
    public void dragAdjustByOffset(RectF rect, float dx, float dy, DetailTouchPhase touchPhase) {
        RectF to = new RectF(rect);
        switch (touchPhase) {
            case TouchUpperLeftHandle:
                to.left += dx;
                to.top += dy;
                break;
            case TouchUpperMiddleHandle:
                to.top += dy;
                break;
            case TouchUpperRightHandle:
                to.right += dx;
                to.top += dy;
                break;
            case TouchMiddleLeftHandle:
                to.left += dx;
                break;
            case TouchMiddleRightHandle:
                to.right += dx;
                break;
            case TouchLowerLeftHandle:
                to.left += dx;
                to.bottom += dy;
                break;
            case TouchLowerMiddleHandle:
                to.bottom += dy;
                break;
            case TouchLowerRightHandle:
                to.right += dx;
                to.bottom += dy;
                break;
            default:
                return;
        }
        float sx = rect.width() != 0 ? to.width() / rect.width() : 1f;
        float sy = rect.height() != 0 ? to.height() / rect.height() : 1f;
        for (SvgPathSeg seg : segments) {
            switch (seg.getType()) {
                case moveTo:
                    SvgPathSegMoveTo moveTo = (SvgPathSegMoveTo) seg;
                    moveTo.setX(to.left + (moveTo.getX() - rect.left) * sx);
                    moveTo.setY(to.top + (moveTo.getY() - rect.top) * sy);
                    break;
                case lineTo:
                    SvgPathSegLineTo lineTo = (SvgPathSegLineTo) seg;
                    lineTo.setX(to.left + (lineTo.getX() - rect.left) * sx);
                    lineTo.setY(to.top + (lineTo.getY() - rect.top) * sy);
                    break;
                case curveToCubic:
                    SvgPathSegCurveToCubic cubic = (SvgPathSegCurveToCubic) seg;
                    cubic.setX(to.left + (cubic.getX() - rect.left) * sx);
                    cubic.setY(to.top + (cubic.getY() - rect.top) * sy);
                    cubic.setX1(to.left + (cubic.getX1() - rect.left) * sx);
                    cubic.setY1(to.top + (cubic.getY1() - rect.top) * sy);
                    cubic.setX2(to.left + (cubic.getX2() - rect.left) * sx);
                    cubic.setY2(to.top + (cubic.getY2() - rect.top) * sy);
                    break;
                case curveToQuadratic:
                    SvgPathSegCurveToQuadratic quadratic = (SvgPathSegCurveToQuadratic) seg;
                    quadratic.setX(to.left + (quadratic.getX() - rect.left) * sx);
                    quadratic.setY(to.top + (quadratic.getY() - rect.top) * sy);
                    quadratic.setX1(to.left + (quadratic.getX1() - rect.left) * sx);
                    quadratic.setY1(to.top + (quadratic.getY1() - rect.top) * sy);
                    break;
                case arcTo:
                    SvgPathSegArcTo arcTo = (SvgPathSegArcTo) seg;
                    arcTo.setX(to.left + (arcTo.getX() - rect.left) * sx);
                    arcTo.setY(to.top + (arcTo.getY() - rect.top) * sy);
                    break;
                default:
                    break;
            }
        }
        generatePath();
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        // Paths come from pen strokes.
        return ShapeDrawStyle.Points;
    }
}
