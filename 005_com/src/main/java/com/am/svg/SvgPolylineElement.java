/*
 * Holds an open chain of points and turns it into an Android Path that connects them in order with
 * straight segments, without closing the ends. Points come from addPoint or from a deep copy of
 * another polyline. draw builds the path on first use and then paints it with the fill paint and
 * the stroke paint, each only if present. translate shifts every point and rebuilds the path.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;

public class SvgPolylineElement extends SvgElement {
    private ArrayList<PointF> points = new ArrayList<PointF>();

    @Override
    public Object clone() throws CloneNotSupportedException {
        SvgPolylineElement clone = null;
        clone = (SvgPolylineElement) super.clone();
        return clone;
    }

    @Override
    public void copyWithElement(SvgElement obj) {
        super.copyWithElement(obj);
        SvgPolylineElement src = (SvgPolylineElement) obj;
        // Each point is copied into a new PointF, so this polyline and the source never share
        // coordinates.
        points = new ArrayList<PointF>();
        for (PointF p : src.getPoints()) {
            points.add(new PointF(p.x, p.y));
        }
    }

    public void addPoint(float x, float y) {
        // Only records the point; the path keeps its old shape until generatePath runs.
        points.add(new PointF(x, y));
    }

    public List<PointF> getPoints() {
        return points;
    }

    @Override
    public Type getType() {
        return Type.svgPolyline;
    }

    @Override
    public String tagGenerate() {
        return null;
    }

    @Override
    public void generatePath() {
        if (path == null) {
            path = new Path();
        } else {
            // rewind clears the earlier contour so repeated rebuilds do not accumulate segments.
            path.rewind();
        }
        boolean isFirst = true;
        for (PointF p : getPoints()) {
            // The first point begins the contour and every later one adds a straight segment, so n
            // points give n-1 segments.
            if (isFirst) {
                path.moveTo(p.x, p.y);
                isFirst = false;
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        // No close call, so the last point is not joined back to the first.
        setPath(path);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!canDraw())
            return;
        // The path is built lazily on first draw, covering points added before any rebuild.
        if (path == null) {
            generatePath();
        }

        // Fill is painted before stroke, so the line sits on top of any fill.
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
        for (PointF point : points) {
            point.x += deltaX;
            point.y += deltaY;
        }
        generatePath();
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }
}
