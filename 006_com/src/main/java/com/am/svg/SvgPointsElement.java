package com.am.svg;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.util.GraphicsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to present the series points that are joined together
 */
public class SvgPointsElement extends SvgPathElement {

    public List<PointF> mPoints = new ArrayList<>();

    /*!
	 * Copy the info of another SvgElement to this one
	 * \param another : The Svg Element to copy
	 */
    public void copyWithElement(SvgElement another){
        super.copyWithElement(another);
        // The points are copied one by one, so moving points on either element leaves the other
        // unchanged.
        mPoints = new ArrayList<>();
        for (PointF p: ((SvgPointsElement)another).mPoints) {
            mPoints.add(new PointF(p.x, p.y));
        }
    }

    /*!
    * generate or regenerate a path object based on the variables of this class
    */
    public void generatePath(){
        if (null != path) {
            path.reset();
        } else {
            path = new Path();
        }
        path.reset();
        // segments is rebuilt entirely from mPoints on each call, and an empty mPoints leaves it
        // empty.
        segments.clear();

        PointF firstPoint = null;

        int count = mPoints.size();

        if (count >= 1) {
            firstPoint = mPoints.get(0);
        }

        // A single point becomes a move and a line to the same spot, so a lone tap still produces
        // a segment.
        if (mPoints.size() == 1) {
            SvgPathSegMoveTo moveto = new SvgPathSegMoveTo(firstPoint.x, firstPoint.y);
            SvgPathSegLineTo lineto = new SvgPathSegLineTo(firstPoint.x, firstPoint.y);
            moveto.generateSvgString();
            lineto.generateSvgString();
            segments.add(moveto);
            segments.add(lineto);
        } else if (mPoints.size() == 2) {
            PointF firstPoint1 = mPoints.get(0);
            SvgPathSegMoveTo start = new SvgPathSegMoveTo(firstPoint1.x, firstPoint1.y);
            PointF endPoint = mPoints.get(1);
            SvgPathSegLineTo end = new SvgPathSegLineTo(endPoint.x, endPoint.y);
            start.generateSvgString();
            end.generateSvgString();
            segments.add(start);
            segments.add(end);
        } else if (mPoints.size() > 2) {
            PointF newPoint = firstPoint;
            PointF oldPoint = firstPoint;
            SvgPathSegMoveTo moveTo = new  SvgPathSegMoveTo(firstPoint.x, firstPoint.y);
            segments.add(moveTo);
            // Each curve is built from the previous point and the midpoint between it and the
            // current point. For example, (0,0),(10,0),(10,10) give curves with (0,0),(5,0) and
            // then (10,0),(10,5).
            for(int index = 1; index < count; index++) {
                oldPoint = newPoint;
                newPoint = mPoints.get(index);
                PointF midPnt = GraphicsUtil.midPoint(newPoint, oldPoint);
                SvgPathSegCurveToQuadratic curve = new SvgPathSegCurveToQuadratic(midPnt.x, midPnt.y, oldPoint.x, oldPoint.y);
                curve.generateSvgString();
                segments.add(curve);
            }
        }

        super.generatePath();
    }

    /*!
    * add a point to the points object
    * \param x : The x-axis coordinate of the point to add
    * \param y : The y-axis coordinate of the point to add
*/
    public void addPoint(float x, float y) {
        // Every added point rebuilds all segments from the start.
        mPoints.add(new PointF(x, y));
        generatePath();
    }

    /*!
    * Scale the element according to given ratio
    */
    public void scale(float ratio) {
        super.scale(ratio);
        for (PointF p : mPoints) {
            p.x *= ratio;
            p.y *= ratio;
        }
        generatePath();
    }

    /*!
    * \ param x :  The x-coordinate delta of the pan operation
    * \ param y : The y-coordinate delta of the pan operation
    */
    public void translate(float x, float y) {
        for (PointF p : mPoints) {
            p.x += x;
            p.y += y;
        }
        generatePath();
    }

    /**
     * This element supplies no fill paint.
     */
    @Override
    Paint getFillPaint() {
        return null;
    }
}
