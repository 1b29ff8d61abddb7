package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;

public class SvgPolygonElement extends SvgElement {

    private static final long serialVersionUID = -2660023587439191700L;

    private ArrayList<PointF> points = new ArrayList<>();

    public SvgPolygonElement() {
        super();
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /*!
    * Copy the info of another given SvgElement in this one
    * \param another : The SvgElement to copy info
    */
    public void copyWithElement(SvgElement another){
        super.copyWithElement(another);

        SvgPolygonElement tmp = (SvgPolygonElement) (another);

        // The points are copied one by one, so later edits do not reach the source polygon.
        points = new ArrayList<>(tmp.getPoints().size());
        for (PointF pointF : tmp.getPoints()) {
            points.add(new PointF(pointF.x, pointF.y));
        }
    }

    /*!
    * Add a point with the give x-y coordinates to the object
    * @param x The x-axis coordinate of the point to add
    * @param y The y-axis coordinate of the point to add
    */
    public void addPoint(float x, float y) {
        // Adding a point does not rebuild the path. generatePath must be called for it to show.
        points.add(new PointF(x, y));
    }

    /*!
    * Get all the points of the polygon
    * @return points
    */
    public List<PointF> getPoints() {
        // This is the live list. Changes made through it alter the polygon without rebuilding the
        // path.
        return points;
    }

    public Type getType() {
        return SvgElement.Type.svgPolygon;
    }

    public String tagGenerate() {
        // Polygons produce no SVG tag
        return null;
    }

    public void generatePath() {
        if (null == path) {
            path = new Path();
        } else {
            path.rewind();
        }

        boolean isFirst = true;
        for (PointF point : getPoints()) {
            if (isFirst) {
                path.moveTo(point.x, point.y);
                isFirst = false;
            } else {
                path.lineTo(point.x, point.y);
            }
        }

        // Closing joins the last point back to the first.
        path.close();

        setPath(path);
    }

    public void draw(Canvas canvas) {
        if (!canDraw()) {
            return;
        }

        // The path is built here only when none exists, so after addPoint an existing path stays
        // as it was.
        if (null == path) {
            generatePath();
        }

        if (path != null) {
            Paint fillPaint = getFillPaint();
            // The fill is drawn before the stroke, so the outline lies on top.
            if (fillPaint != null) {
                canvas.drawPath(path, fillPaint);
            }

            Paint strokePaint = getStrokePaint();
            if (strokePaint != null) {
                canvas.drawPath(path, strokePaint);
            }
        }
    }

    public void translate(float deltaX, float deltaY) {
        for (PointF point : points) {
            point.x += deltaX;
            point.y += deltaY;
        }

        generatePath();
    }

    public void scale(float ratio) {
        super.scale(ratio);
        for (PointF point : points) {
            point.x *= ratio;
            point.y *= ratio;
        }

        generatePath();
    }

    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }
}
