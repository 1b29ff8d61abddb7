/*
 * Holds a closed shape given as an ordered list of vertices, and turns it into an Android Path
 * that joins them with straight edges and closes back to the first vertex. Vertices come from
 * addPoint or from a deep copy of another polygon. translate and scale move the vertices and
 * rebuild the path at once, while draw builds the path lazily if it is still missing. The path is
 * drawn with the fill paint first and then the stroke paint.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;

public class SvgPolygonElement extends SvgElement {
    private ArrayList<PointF> points = new ArrayList<PointF>();

    @Override
    public Object clone() throws CloneNotSupportedException {
        SvgPolygonElement clone = null;
        clone = (SvgPolygonElement) super.clone();

        return clone;
    }

    @Override
    public void copyWithElement(SvgElement obj) {
        super.copyWithElement(obj);
        SvgPolygonElement src = (SvgPolygonElement) obj;
        // New PointF objects are made for each vertex, so moving this polygon leaves the source
        // untouched.
        points = new ArrayList<PointF>(src.getPoints().size());
        for (PointF point : src.getPoints()) {
            points.add(new PointF(point.x, point.y));
        }
    }

    public void addPoint(float x, float y) {
        // Does not rebuild the path; generatePath must run before the new vertex shows when a path
        // already exists.
        points.add(new PointF(x, y));
    }

    public List<PointF> getPoints() {
        return points;
    }

    @Override
    public Type getType() {

        return Type.svgPolygon;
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
            // rewind empties the existing Path so the old outline is not kept alongside the new
            // one.
            path.rewind();
        }
        boolean isFist = true;
        for (PointF p : getPoints()) {
            // The first vertex starts the contour and each later one adds a straight edge to it.
            if (isFist) {
                path.moveTo(p.x, p.y);
                isFist = false;
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        // close adds the edge from the last vertex back to the first, so three points (0,0),
        // (10,0), (0,10) form a full triangle.
        path.close();
        setPath(path);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!canDraw())
            return;

        if (path == null) {
            generatePath();
        }
        if (path != null) {
            // Fill goes first so the stroke is painted over it and the outline stays visible.
            Paint fillPaint = getFillPaint();
            if (fillPaint != null) {
                canvas.drawPath(path, fillPaint);
            }

            Paint paint = getStrokePaint();
            if (paint != null) {
                canvas.drawPath(path, paint);
            }
        }
    }

    @Override
    public void translate(float deltaX, float deltaY) {
        for (PointF point : points) {
            point.x += deltaX;
            point.y += deltaY;
        }
        // The path is rebuilt from the moved vertices so the next draw reflects them.
        generatePath();
    }

    @Override
    public void scale(float toBieSize) {
        super.scale(toBieSize);
        for (PointF point : points) {
            point.x *= toBieSize;
            // Vertices scale about the origin, so (5, 8) with factor 3 becomes (15, 24).
            point.y *= toBieSize;
        }
        generatePath();
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }
}
