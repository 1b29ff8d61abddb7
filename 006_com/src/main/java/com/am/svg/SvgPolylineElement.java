/*
 * Keeps an ordered list of points and turns it into an Android Path of straight segments: the
 * first point starts the path and each later point adds a line from the one before it. draw builds
 * the path on first use, then paints it with the fill paint and after that the stroke paint,
 * skipping either one when it is null. translate moves every point and rebuilds the path. addPoint
 * only appends, so a path already cached stays stale until generatePath runs again.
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

    private static final long serialVersionUID = 8885662727095382095L;

    /**
     * This is the live list that getPoints returns, so edits made through that list change the
     * element without rebuilding its path.
     */
    private ArrayList<PointF> points;

    public SvgPolylineElement() {
        super();
        points = new ArrayList<PointF>();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return (SvgElement) super.clone();
    }

    @Override
    public void copyWithElement(SvgElement another) {
        super.copyWithElement(another);
        SvgPolylineElement tmp = (SvgPolylineElement) another;
        // Builds a new list of new PointF objects, so translating one element later never moves
        // the other element's points.
        points = new ArrayList<PointF>();
        for (PointF p : tmp.getPoints()) {
            points.add(new PointF(p.x, p.y));
        }
    }

    public void addPoint(float x, float y) {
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
            // rewind clears the reused path so that segments from an earlier build do not remain.
            path.rewind();
        }
        // An empty list leaves the path empty, and a single point produces only a move.
        boolean isFirst = true;
        for (PointF position : this.getPoints()) {
            if (isFirst) {
                path.moveTo(position.x, position.y);
                isFirst = false;
            } else {
                path.lineTo(position.x, position.y);
            }
        }

        setPath(path);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!canDraw())
            return;

        if (path == null)
            generatePath();

        Paint paint = getFillPaint();
        if (paint != null)
            canvas.drawPath(path, paint);

        paint = getStrokePaint();
        if (paint != null)
            canvas.drawPath(path, paint);
    }

    @Override
    public void translate(float dx, float dy) {
        for (PointF point : points) {
            point.x += dx;
            point.y += dy;
        }
        generatePath();
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }
}
