/*
 * Models an arrow by its two endpoints, mFirstPoint as the tail and mLastPoint as the tip, and
 * rebuilds a closed outline of path segments from them whenever they change. generatePath sets
 * widths from the distance between the endpoints. It places edge points across the line with
 * computeOffsetPoints, picks spots back from the tip with interpolatePoint and finds a tail point
 * with computeArrowHead. translate, scale and moveHandle change the endpoints in place and then
 * call generatePath. copyWithElement can also recover the endpoints from a plain path laid out the
 * way generatePath writes it.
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
     * Both endpoints must be non-null for generatePath and translate to do anything. They are
     * changed in place, so the objects returned by getHandles stay current.
     */
    public PointF mFirstPoint;
    public PointF mLastPoint;

    // 根据起始点计算一段线的两个边点，值预留出宽长
    private boolean computeOffsetPoints(PointF start, PointF end, float width, PointF pt1, PointF pt2) {
        // Moves start along the two perpendiculars of start→end: vec2 turns the direction one way
        // by 90°, vec3 the other way, and scaling by halfWidth/dis gives them length halfWidth.
        // Example: start (0,0), end (10,0), width 4 gives offset 0.2, pt1 (0,2) and pt2 (0,-2).
        // The caller allocates pt1 and pt2, and the results are written into them.
        float halfWidth = (float) (width / 2.0);
        PointF vec1 = new PointF(end.x - start.x, end.y - start.y);
        PointF vec2 = new PointF(-vec1.y, vec1.x);
        PointF vec3 = new PointF(vec1.y, -vec1.x);

        float dis = GraphicsUtil.distanceBetweenPoints(start, end);
        // A segment of near-zero length has no direction, so both points fall onto start and false
        // is returned.
        if (dis <= 0.0001) {
            pt1.x = start.x;
            pt1.y = start.y;
            pt2.x = start.x;
            pt2.y = start.y;
            return false;
        } else {
            float offset = halfWidth / dis;
            pt1.x = start.x + offset * vec2.x;
            pt1.y = start.y + offset * vec2.y;

            pt2.x = start.x + offset * vec3.x;
            pt2.y = start.y + offset * vec3.y;
            return true;
        }
    }

    /**
     * Returns a point behind startPt, on the side away from endPt. Because the left/right pair
     * lies across the line, half its y-difference equals the x-step along the line, and half its
     * x-difference equals the y-step. Each axis moves in the direction of startPt minus endPt.
     * Example: left (0,2), right (0,-2), start (0,0), end (10,0) gives offsetX 2, offsetY 0 and a
     * head at (-2,0).
     */
    private PointF computeArrowHead(PointF leftPt1, PointF rightPt1, PointF startPt, PointF endPt) {
        PointF headPt = new PointF();
        float offsetX = Math.abs((rightPt1.y - leftPt1.y) / 2.0F);
        float offsetY = Math.abs((rightPt1.x - leftPt1.x) / 2.0F);
        if (startPt.x - endPt.x > 0) {
            headPt.x = startPt.x + offsetX;
        } else {
            headPt.x = startPt.x - offsetX;
        }

        if (startPt.y - endPt.y > 0) {
            headPt.y = startPt.y + offsetY;
        } else {
            headPt.y = startPt.y - offsetY;
        }
        return headPt;
    }

    /**
     * dis is a fraction from startPt (0) to endPt (1). Any value outside 0..1 falls back to the
     * midpoint, and so does NaN, which a zero-length line produces, because both comparisons are
     * false.
     */
    private PointF interpolatePoint(PointF startPt, PointF endPt, float dis) {
        PointF resPt = new PointF();
        if (dis >= 0 && dis <= 1) {
            resPt.x = (1 - dis) * startPt.x + dis * endPt.x;
            resPt.y = (1 - dis) * startPt.y + dis * endPt.y;
        } else {
            resPt = GraphicsUtil.midPoint(startPt, endPt);
        }
        return resPt;
    }

    @Override
    public void generatePath() {
        if (mFirstPoint == null || mLastPoint == null) return;

        float maxArrowLength = 6;
        float maxMainLineWidth = maxArrowLength;
        float mainLineWidth = maxMainLineWidth;
        float arrowHeadOffset = 5.0f;
        float arrowHeadWidth = maxMainLineWidth;
        segments.clear();

        PointF startLeftPt = new PointF();
        PointF startRightPt = new PointF();

        PointF arrowLeftPt2 = new PointF();
        PointF arrowRightPt2 = new PointF();

        PointF arrowLeftPt3 = new PointF();
        PointF arrowRightPt3 = new PointF();

        PointF arrowHeadPt = new PointF();

        PointF pointForArrowHeadLeft = new PointF();
        PointF pointForArrowHeadRight = new PointF();
        PointF offsetpoint1 = new PointF();
        PointF offsetpoint2 = new PointF();

        // Sizes grow with the line length but are clamped. Example: dist 150 gives arrowLength 10,
        // arrowHeadWidth2 5 and arrowHeadWidth3 18.75, while dist 10 gives 2, 2 and 2.
        float dist = GraphicsUtil.distanceBetweenPoints(mFirstPoint, mLastPoint);
        float minLength = 2;
        float maxLength = 10;
        float arrowLength = Math.min(maxLength, Math.max(minLength, dist / 15.0f));
        float arrowHeadWidth2 = Math.min(6, Math.max(2, dist / 30.f));

        float arrowHeadWidth3 = Math.min(25, Math.max(2, dist / 8.f));

        // Shrink the arrow head proportionally when the line is too short for it
        if (arrowLength * maxArrowLength > dist) {
            // ratio makes mainLineWidth * arrowLength equal dist, which puts the second
            // interpolated point exactly on mFirstPoint. Example: dist 10 and arrowLength 2 give
            // ratio 0.833, mainLineWidth 5 and arrowHeadOffset 4.17. Without shrinking, 6 *
            // arrowLength ≤ dist keeps both fractions within 0..1.
            float ratio = dist / arrowLength / maxArrowLength;
            mainLineWidth = ratio * maxArrowLength;
            arrowHeadOffset = ratio * arrowHeadOffset;
            arrowHeadWidth = mainLineWidth;
        }
        //Get the two points of the line segment of the starting point according to the width
        computeOffsetPoints(mFirstPoint, mLastPoint, arrowHeadWidth2, startLeftPt, startRightPt);
        //Finding the Second Points of the Tail in Main Lines
        PointF subPt = interpolatePoint(mLastPoint, mFirstPoint, arrowHeadOffset * arrowLength / dist);
        // This subPt lies arrowHeadOffset * arrowLength back from the tip, which is 50 units
        // (fraction 0.333) for dist 150, and its edge points are 18.75 apart there.
        computeOffsetPoints(subPt, mLastPoint, arrowHeadWidth3, arrowLeftPt2, arrowRightPt2);
        //Get the third point of the main line and the foot of the arrowhead based on the width
        subPt = interpolatePoint(mLastPoint, mFirstPoint, mainLineWidth * arrowLength / dist);
        // This subPt lies mainLineWidth * arrowLength back, 60 units for dist 150, and its edge
        // points are arrowHeadWidth * arrowLength apart, also 60. So arrowLeftPt3 and
        // arrowRightPt3 sit farther back and wider than the Pt2 pair.
        computeOffsetPoints(subPt, mLastPoint, arrowHeadWidth * arrowLength, arrowLeftPt3, arrowRightPt3);
        //Based on the two points of the tail, get the point of the arrowhead
        arrowHeadPt = computeArrowHead(startLeftPt, startRightPt, mFirstPoint, mLastPoint);
        //Add offset points with the same vector as the head and tail
        pointForArrowHeadLeft.x = arrowHeadPt.x - mFirstPoint.x + startLeftPt.x;
        pointForArrowHeadLeft.y = arrowHeadPt.y - mFirstPoint.y + startLeftPt.y;
        // offsetpoint1 and offsetpoint2 are the tail edge points moved by the same vector that
        // takes mFirstPoint to arrowHeadPt.
        offsetpoint1 = pointForArrowHeadLeft;

        pointForArrowHeadRight.x = arrowHeadPt.x - mFirstPoint.x + startRightPt.x;
        pointForArrowHeadRight.y = arrowHeadPt.y - mFirstPoint.y + startRightPt.y;
        offsetpoint2 = pointForArrowHeadRight;

        // The outline starts at the left tail point. Two cubic segments join it through
        // arrowHeadPt to the right tail point, using offsetpoint1, offsetpoint2 and their
        // midpoints with arrowHeadPt. Straight lines then run through the Pt2 and Pt3 points to
        // the tip and back before the path closes.
        SvgPathSegMoveTo svgMoveTo = new SvgPathSegMoveTo(startLeftPt.x, startLeftPt.y);//Start
        segments.add(svgMoveTo);
        segments.add(new SvgPathSegCurveToCubic(arrowHeadPt.x, arrowHeadPt.y,
                offsetpoint1.x, offsetpoint1.y,
                (arrowHeadPt.x + offsetpoint1.x) / 2, (arrowHeadPt.y + offsetpoint1.y) / 2));
        segments.add(new SvgPathSegCurveToCubic(startRightPt.x, startRightPt.y,
                (arrowHeadPt.x + offsetpoint2.x) / 2, (arrowHeadPt.y + offsetpoint2.y) / 2,
                offsetpoint2.x, offsetpoint2.y));
        segments.add(new SvgPathSegLineTo(arrowRightPt2.x, arrowRightPt2.y));
        segments.add(new SvgPathSegLineTo(arrowRightPt3.x, arrowRightPt3.y));
        segments.add(new SvgPathSegLineTo(mLastPoint.x, mLastPoint.y));
        segments.add(new SvgPathSegLineTo(arrowLeftPt3.x, arrowLeftPt3.y));
        segments.add(new SvgPathSegLineTo(arrowLeftPt2.x, arrowLeftPt2.y));
        segments.add(new SvgPathSegClose());

        // segments is the inherited list and was cleared above, so repeated calls do not pile up
        // segments. It is passed to setSegments before the inherited generatePath runs.
        setSegments(segments);
        super.generatePath();            
    }

    @Override
    public void copyWithElement(SvgElement element) {
        super.copyWithElement(element);

        // From another arrow, the endpoints are copied into new PointF objects so the two elements
        // never share them. If the source lacks either point, the current endpoints are kept.
        if (element instanceof SvgArrowLineElement) {
            SvgArrowLineElement svg = (SvgArrowLineElement) element;
            if (svg.mFirstPoint == null || svg.mLastPoint == null) return;
            mFirstPoint = new PointF(svg.mFirstPoint.x, svg.mFirstPoint.y);
            mLastPoint = new PointF(svg.mLastPoint.x, svg.mLastPoint.y);
        } else if (element instanceof SvgPathElement) {
            SvgPathElement svg = (SvgPathElement) element;
            int moveToSegments = 0;
            for (int i = 0; i < svg.getSegments().size(); i++) {
                SvgPathSeg s = svg.getSegments().get(i);
                SvgPathSeg.Type type = s.getType();
                if (type == SvgPathSeg.Type.moveTo) {
                    SvgPathSegMoveTo moveTo = (SvgPathSegMoveTo) s;
                    mFirstPoint = new PointF(moveTo.getX(), moveTo.getY());
                } else if (type == SvgPathSeg.Type.lineTo) {
                    SvgPathSegLineTo ln = (SvgPathSegLineTo) s;
                    moveToSegments++;
                    if (moveToSegments == 3 && mLastPoint == null) {
                        mLastPoint = new PointF(ln.getX(), ln.getY());
                    }
                } else if (type == SvgPathSeg.Type.curveToCubic) {
                    SvgPathSegCurveToCubic curve = (SvgPathSegCurveToCubic) s;
                    PointF vec = new PointF(curve.getX1(), curve.getY1());
                    mFirstPoint.set((mFirstPoint.x + vec.x) / 2f, (mFirstPoint.y + vec.y) / 2f);
                    moveToSegments = 0;
                }
            }
        }
    }

    @Override
    public void translate(float x, float y) {
    	// Both endpoints move by the same amount and the outline is rebuilt; nothing happens if
    	// either endpoint is missing.
    	if (mFirstPoint == null || mLastPoint == null) {
            return;
        }
        mFirstPoint.x += x;
        mFirstPoint.y += y;
        mLastPoint.x += x;
        mLastPoint.y += y;
        generatePath();
    }

    @Override
    public void scale(float scale) {
        // The inherited scaling always runs, even when missing endpoints cause the rest to be
        // skipped.
        super.scale(scale);
        if (mFirstPoint == null || mLastPoint == null) {
            return;
        }
        mFirstPoint.x *= scale;
        mFirstPoint.y *= scale;
        mLastPoint.x *= scale;
        mLastPoint.y *= scale;
        generatePath();
    }

    @Override
    public List<PointF> getHandles() {

        // Returns the endpoint objects themselves rather than copies, so moveHandle can recognise
        // the selected one.
        List<PointF> handles = new ArrayList<PointF>(2);
        handles.add(mFirstPoint);
        handles.add(mLastPoint);
        return handles;
    }

    @Override
    public void moveHandle(float x, float y) {
        // mSelectedHandle must already be set. It is matched by value, so if both endpoints
        // coincide the first one moves, and a handle matching neither endpoint changes nothing.
        if (mSelectedHandle.equals(mFirstPoint)) {
            mFirstPoint.x = x;
            mFirstPoint.y = y;
            generatePath();
        } else if (mSelectedHandle.equals(mLastPoint)) {
            mLastPoint.x = x;
            mLastPoint.y = y;
            generatePath();
        }
    }

    @Override
    public String svgAttributes() {
        StringBuffer sb = new StringBuffer();

        // Colours are written as rgb() without their alpha, and a null colour is written as none.
        String strokeColorHex = "none";
        Integer stroke = getStrokeColor();
        if (stroke != null) {
            int strokeRed = Color.red(stroke);
            int strokeGreen = Color.green(stroke);
            int strokeBlue = Color.blue(stroke);
            strokeColorHex = String.format(Locale.US, "rgb(%d,%d,%d)", strokeRed,
                    strokeGreen, strokeBlue);
        }


        String fillColorHex = "none";
        if (getFillColor() != null) {
            int fillRed = Color.red(getFillColor());
            int fillGreen = Color.green(getFillColor());
            int fillBlue = Color.blue(getFillColor());
            fillColorHex = String
                    .format(Locale.US, "rgb(%d,%d,%d)", fillRed, fillGreen, fillBlue);
        }

        // Opacity maps 0..255 onto 0..1; for example, 128 is written as 0.501961, since %f prints
        // six decimals with Locale.US.
        double alpha = getStrokeAlpha() * 1.0 / 255.0;

        // Stroke width and miter limit are both the stroke width cut to an int, so 2.7 becomes 2.
        sb.append(String.format(Locale.US,
                "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;"
                        + "stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fillColorHex, strokeColorHex, alpha, (int) getStrokeWidth(), "butt", "miter",
                (int) getStrokeWidth()));

        return sb.toString();
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.ArrowLine;
    }

    @Override
    public int getElementType() {
        return 10;
    }

}
