/*
 * Builds and keeps up to date a filled arrow outline as a closed path from a tail point
 * (mFirstPoint) to a tip point (mLastPoint). generatePath derives three widths from the distance
 * between the points, places offset points through getPolygonPoints, get_t_Point and
 * getAnotherPointOnArc, then rebuilds the inherited segments list. translate, scale and moveHandle
 * change the two points and then call generatePath, so the segments follow from the points.
 * copyWithElement can recover both points from another arrow or from a path laid out the way
 * generatePath writes it.
 */
package com.am.svg;

import android.graphics.Color;
import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.util.GraphicsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SvgArrowLineElement extends SvgPathElement {
    /**
     * Divisors applied to the arrow length for body, tail and neck width; the matching maxima cap
     * each result and WIDTH_MIN is the shared floor.
     */
    static final int LENTH_WIDTH_RATIO = 15;
    static final int START_POINT_LENTH_WIDTH_RATIO = 30;
    static final int END_POINT_LENTH_WIDTH_RATIO = 8;
    static final int WIDTH_MAX = 10;
    static final int WIDTH_MIN = 2;
    static final int START_POINT_WIDTH_MAX = 6;
    static final int END_POINT_WIDTH_MAX = 25;
    public PointF mFirstPoint;
    public PointF mLastPoint;

    /**
     * Writes the two points swide/2 away from P1 on either side of the line P1→CP: outpu along the
     * direction rotated +90° (−y, x), outpd along −90°. Example: P1=(0,0), CP=(10,0), swide=4
     * gives outpu=(0,2) and outpd=(0,−2). Points closer than 0.0001 put both outputs on P1 and
     * return false, which avoids dividing by a near-zero mod; generatePath ignores the result.
     */
    private boolean getPolygonPoints(PointF P1, PointF CP, float swide, PointF outpu, PointF outpd) {
        swide = swide / 2;
        PointF V1 = new PointF();
        PointF V2 = new PointF();
        PointF V3 = new PointF();

        V1.x = CP.x - P1.x;
        V1.y = CP.y - P1.y;

        // Up
        V2.x = -V1.y;
        V2.y = V1.x;

        // Down
        V3.x = V1.y;
        V3.y = -V1.x;

        // length used to normalize the perpendicular vectors
        float mod = GraphicsUtil.distanceBetweenPoints(P1, CP);
        if (mod <= 0.0001) {
            outpu.x = P1.x;
            outpu.y = P1.y;
            outpd.x = P1.x;
            outpd.y = P1.y;
            return false;
        }

        // Get out points!
        outpu.x = P1.x + swide / mod * V2.x;
        outpu.y = P1.y + swide / mod * V2.y;
        outpd.x = P1.x + swide / mod * V3.x;
        outpd.y = P1.y + swide / mod * V3.y;

        return true;
    }

    /**
     * Returns a point beyond centerPoint, on the side away from p3, at half the p1–p2 distance.
     * Because p1 and p2 straddle the line at right angles, their |Δy|/2 and |Δx|/2 give the x and
     * y offsets along the line, and each sign is chosen to move away from p3. Example:
     * centerPoint=(0,0), p3=(100,0), p1=(0,2), p2=(0,−2) gives (−2,0).
     */
    private PointF getAnotherPointOnArc(PointF p1, PointF p2, PointF centerPoint, PointF p3) {
        PointF ret = new PointF();

        float fabs_x = 0;
        float fabs_y = 0;

        fabs_x = Math.abs((p2.y - p1.y) / 2);
        fabs_y = Math.abs((p2.x - p1.x) / 2);

        if ((centerPoint.x - p3.x) > 0) {
            ret.x = centerPoint.x + fabs_x;
        } else {
            ret.x = centerPoint.x - fabs_x;
        }

        if ((centerPoint.y - p3.y) > 0) {
            ret.y = centerPoint.y + fabs_y;
        } else {
            ret.y = centerPoint.y - fabs_y;
        }

        return ret;
    }

    /**
     * Linear interpolation from p1 at t=0 to p2 at t=1; any t outside [0,1], including NaN from a
     * zero-length arrow, gives the midpoint instead.
     */
    private PointF get_t_Point(PointF p1, PointF p2, float t) {
        PointF ret = new PointF();

        if (!(t >= 0.0 && t <= 1.0)) {
            ret = GraphicsUtil.midPoint(p1, p2);
        } else {
            ret.x = (1.0f - t) * p1.x + t * p2.x;
            ret.y = (1.0f - t) * p1.y + t * p2.y;
        }

        return ret;
    }

    @Override
    public void generatePath() {
        if (mFirstPoint != null && mLastPoint != null) {
            segments.clear();
        } else {
            return;
        }

        float ration_h = 6.0f;
        float ration_v = 6.0f;
        float ration_a = 5.0f;

        PointF p1 = new PointF();
        PointF p2 = new PointF();
        PointF p3 = new PointF();
        PointF p4 = new PointF();
        PointF p5 = new PointF();
        PointF p6 = new PointF();
        PointF p7 = new PointF();
        PointF p8 = new PointF();

        PointF p9 = new PointF();
        PointF p10 = new PointF();
        PointF p11 = new PointF();
        float t;
        float width;

        float arrow_length = GraphicsUtil.distanceBetweenPoints(mFirstPoint, mLastPoint);
        // Example: a 120-unit arrow gives body width 8, tail width 4 and neck width 15; a 30-unit
        // arrow gives 2, 2 and 3.75.
        width = arrow_length / LENTH_WIDTH_RATIO;
        if (width < WIDTH_MIN) {
            width = WIDTH_MIN;
        } else if (width > WIDTH_MAX) {
            width = WIDTH_MAX;
        }

        float startPointWidth = arrow_length / START_POINT_LENTH_WIDTH_RATIO;
        if (startPointWidth < WIDTH_MIN) {
            startPointWidth = WIDTH_MIN;
        } else if (startPointWidth > START_POINT_WIDTH_MAX) {
            startPointWidth = START_POINT_WIDTH_MAX;
        }

        float endPointWidth = arrow_length / END_POINT_LENTH_WIDTH_RATIO;
        if (endPointWidth < WIDTH_MIN) {
            endPointWidth = WIDTH_MIN;
        } else if (endPointWidth > END_POINT_WIDTH_MAX) {
            endPointWidth = END_POINT_WIDTH_MAX;
        }

        // If the head would be longer than the arrow, all three ratios shrink by one factor so the
        // head length equals the arrow length. Example: length 10 with width 2 gives 0.833, so
        // ration_h becomes 5 and the head spans 10.
        if (ration_h * width > arrow_length) {
            float shrink_rate = (float) (arrow_length / width / ration_h);
            ration_h *= shrink_rate;
            ration_v *= shrink_rate;
            ration_a *= shrink_rate;
        }

        getPolygonPoints(mFirstPoint, mLastPoint, startPointWidth, p1, p2);

        // p8, the neck, sits ration_a * width back from the tip, with p6 and p3 on either side of
        // it at endPointWidth. For length 120 and width 8, t=40/120 places it 40 units back.
        t = ration_a * width / arrow_length;
        p8 = get_t_Point(mLastPoint, mFirstPoint, t);

        getPolygonPoints(p8, mLastPoint, endPointWidth, p6, p3);

        // p7 lies ration_h * width back, behind p8 because ration_h exceeds ration_a even after
        // shrinking, so the barbs p5 and p4 sweep back toward the tail. Length 120: 48 units back,
        // 48 wide.
        t = ration_h * width / arrow_length;
        p7 = get_t_Point(mLastPoint, mFirstPoint, t);
        getPolygonPoints(p7, mLastPoint, ration_v * width, p5, p4);

        // p10 and p11 are p9 shifted by the same offsets as p1 and p2; the two cubic segments use
        // them to round the tail.
        p9 = getAnotherPointOnArc(p1, p2, mFirstPoint, mLastPoint);
        p10.x = (float) (p9.x - mFirstPoint.x + p1.x);
        p10.y = (float) (p9.y - mFirstPoint.y + p1.y);

        p11.x = (float) (p9.x - mFirstPoint.x + p2.x);
        p11.y = (float) (p9.y - mFirstPoint.y + p2.y);

        // Outline order: p1, rounded tail to p2, neck p3, barb p4, tip, barb p5, neck p6, close.
        // copyWithElement expects the tip to be the third line after the curves.
        SvgPathSegMoveTo moveTo = new SvgPathSegMoveTo(p1.x, p1.y);
        segments.add(moveTo);

        segments.add(new SvgPathSegCurveToCubic(p9.x, p9.y, p10.x, p10.y, (p9.x + p10.x) / 2, (p9.y + p10.y) / 2));
        segments.add(new SvgPathSegCurveToCubic(p2.x, p2.y, (p9.x + p11.x) / 2, (p9.y + p11.y) / 2, p11.x, p11.y));

        segments.add(new SvgPathSegLineTo(p3.x, p3.y));
        segments.add(new SvgPathSegLineTo(p4.x, p4.y));
        segments.add(new SvgPathSegLineTo(mLastPoint.x, mLastPoint.y));
        segments.add(new SvgPathSegLineTo(p5.x, p5.y));
        segments.add(new SvgPathSegLineTo(p6.x, p6.y));

        segments.add(new SvgPathSegClose());
        setSegments(segments);

        super.generatePath();
    }

    @Override
    public void copyWithElement(SvgElement another) {
        super.copyWithElement(another);

        if (another instanceof SvgArrowLineElement) {
            mFirstPoint = new PointF(((SvgArrowLineElement) another).mFirstPoint.x, ((SvgArrowLineElement) another).mFirstPoint.y);
            mLastPoint = new PointF(((SvgArrowLineElement) another).mLastPoint.x, ((SvgArrowLineElement) another).mLastPoint.y);
        } else if (another instanceof SvgPathElement) {
            // Reads a path in generatePath's layout: the move-to sets a start, each cubic averages
            // mFirstPoint with that segment's (x1, y1) and resets the line count, and the third
            // line after it becomes mLastPoint only while mLastPoint is null.
            SvgPathElement pathElement = (SvgPathElement) another;
            int count = 0;
            for (int i = 0; i < pathElement.getSegments().size(); i++) {
                SvgPathSeg seg = pathElement.getSegments().get(i);
                SvgPathSeg.Type type = seg.getType();
                if (type == SvgPathSeg.Type.moveTo) {
                    SvgPathSegMoveTo move = (SvgPathSegMoveTo) seg;
                    mFirstPoint = new PointF(move.getX(), move.getY());
                } else if (type == SvgPathSeg.Type.lineTo) {
                    SvgPathSegLineTo line = (SvgPathSegLineTo) seg;
                    count++;
                    if (3 == count) {
                        if (mLastPoint == null) {
                            mLastPoint = new PointF(line.getX(), line.getY());
                        }
                        continue;
                    }
                } else if (type == SvgPathSeg.Type.curveToCubic) {
                    SvgPathSegCurveToCubic cubicCurve = (SvgPathSegCurveToCubic) seg;
                    PointF secondPoint = new PointF(cubicCurve.getX1(), cubicCurve.getY1());
                    mFirstPoint.set((mFirstPoint.x + secondPoint.x) / 2, (mFirstPoint.y + secondPoint.y) / 2);
                    count = 0;
                }
            }
        }
    }

    @Override public void translate(float x, float y) {
        mFirstPoint.x += x;
        mFirstPoint.y += y;

        mLastPoint.x += x;
        mLastPoint.y += y;

        generatePath();
    }

    @Override public void scale(float factor) {
        super.scale(factor);
        mFirstPoint.x *= factor;
        mFirstPoint.y *= factor;

        mLastPoint.x *= factor;
        mLastPoint.y *= factor;

        generatePath();
    }

    /**
     * These are the live point objects, which is what lets moveHandle match mSelectedHandle
     * against them.
     */
    @Override public List<PointF> getHandles() {
        List<PointF> handles = new ArrayList<PointF>(2);
        handles.add(mFirstPoint);
        handles.add(mLastPoint);

        return handles;
    }

    @Override public void moveHandle(float toX, float toY) {
        // PointF equality compares coordinates, so when both points coincide the tail is the one
        // that moves.
        if (mSelectedHandle.equals(mFirstPoint)) {
            mFirstPoint.x = toX;
            mFirstPoint.y = toY;
            generatePath();
        } else if (mSelectedHandle.equals(mLastPoint)) {
            mLastPoint.x = toX;
            mLastPoint.y = toY;
            generatePath();
        }
    }

    /**
     * Only the RGB channels of each color are written. Opacity is getStrokeAlpha scaled to 0–1, so
     * 128 gives 0.501961. The stroke width is truncated to an int for both stroke-width and
     * stroke-miterlimit.
     */
    @Override public String svgAttributes() {
        StringBuffer buffer = new StringBuffer();
        Integer color = getStrokeColor();

        String strokeColor = null;
        if (color != null) {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);

            strokeColor = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        } else {
            strokeColor = "none";
        }

        String fillColor = "none";
        if (getFillColor() != null) {
            int red = Color.red(getFillColor());
            int green = Color.green(getFillColor());
            int blue = Color.blue(getFillColor());

            fillColor = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        }

        buffer.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fillColor,
                strokeColor,
                getStrokeAlpha() * 1.0 / 255,
                (int) getStrokeWidth(),
                "butt",
                "miter",
                (int) getStrokeWidth()));
        return buffer.toString();
    }

    @Override public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.ArrowLine;
    }

    @Override public int getElementType() {
        return 10;
    }
}
