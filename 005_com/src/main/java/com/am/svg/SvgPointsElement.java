/*
 * Keeps a list of freehand points and turns them into path segments, then lets the parent class
 * build the drawable path from those segments. One point gives a move plus a line to the same
 * spot, two points give a move and a line, and three or more give a move followed by one quadratic
 * segment per later point. addPoint, scale and translate change the points in place and rebuild at
 * once. No fill paint is supplied, so the shape is only stroked.
 */
package com.am.svg;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.util.GraphicsUtil;

import java.util.ArrayList;
import java.util.List;

public class SvgPointsElement extends SvgPathElement {
    /**
     * Public and mutable; scale and translate edit these PointF objects directly, so outside
     * holders of an entry see the change.
     */
    public List<PointF> mPoints = new ArrayList<PointF>();

    @Override
    public void copyWithElement(SvgElement obj) {
        super.copyWithElement(obj);
        // A fresh list of new PointF objects, so later edits to the copy never move the source's
        // points.
        mPoints = new ArrayList<PointF>();
        SvgPointsElement src = (SvgPointsElement) obj;
        for (PointF point : src.mPoints) {
            mPoints.add(new PointF(point.x, point.y));
        }
    }

    @Override
    protected Paint getFillPaint() {
        return null;
    }

    @Override
    public void generatePath() {

        if (path != null) {
            path.reset();
        } else {
            path = new Path();
        }
        path.reset();
        // Segments are rebuilt from scratch on every call; without clearing, each addPoint would
        // stack another full set of segments.
        segments.clear();

        // Add points into segments -start
        PointF lastPoint = null;
        int size = mPoints.size();
        if (size >= 1) {
            lastPoint = mPoints.get(0);
        }

        if (mPoints.size() == 1) {
            // With one point, the line goes back to the same spot, giving a zero-length segment
            // for the single tap.
            SvgPathSegMoveTo moveTo = new SvgPathSegMoveTo(lastPoint.x, lastPoint.y);
            SvgPathSegLineTo lineTo = new SvgPathSegLineTo(lastPoint.x, lastPoint.y);
            moveTo.generateSvgString();
            lineTo.generateSvgString();
            segments.add(moveTo);
            segments.add(lineTo);
        } else if (mPoints.size() == 2) {
            PointF p = mPoints.get(0);
            SvgPathSeg moveTo = new SvgPathSegMoveTo(p.x, p.y);
            p = mPoints.get(1);
            SvgPathSeg lineTo = new SvgPathSegLineTo(p.x, p.y);
            segments.add(moveTo);
            segments.add(lineTo);
        } else if (mPoints.size() > 2) {
            SvgPathSeg moveTo = new SvgPathSegMoveTo(lastPoint.x, lastPoint.y);
            segments.add(moveTo);
            for (int i = 1; i < size; i++) {
                PointF p = mPoints.get(i);
                // Each step pairs the current point with the previous one and uses the value
                // GraphicsUtil.midPoint returns for them as the first pair of curve coordinates.
                PointF midP = GraphicsUtil.midPoint(p, lastPoint);
                SvgPathSegCurveToQuadratic curveToQuadratic = new SvgPathSegCurveToQuadratic(
                        midP.x, midP.y, lastPoint.x, lastPoint.y);
                curveToQuadratic.generateSvgString();
                segments.add(curveToQuadratic);

                // Advancing lastPoint makes the next iteration pair neighbours, so n points
                // produce n-1 curve segments.
                lastPoint = p;
            }
        }

        // Add points into segments -end

        super.generatePath();
    }

    public void addPoint(float x, float y) {
        mPoints.add(new PointF(x, y));
        generatePath();
    }

    @Override
    public void scale(float toBieSize) {
        super.scale(toBieSize);
        for (PointF point : mPoints) {
            // Scaling is about the origin, so (10, 20) with factor 2 becomes (20, 40).
            point.x *= toBieSize;
            point.y *= toBieSize;
        }

        generatePath();
    }

    @Override
    public void translate(float deltaX, float deltaY) {
        for (PointF point : mPoints) {
            point.x += deltaX;
            point.y += deltaY;
        }
        generatePath();
    }
}
