/*
 * Reads a path element's common attributes and its d attribute, turning each path command into an
 * absolute segment on the element. A Batik path parser walks the path data and calls back into a
 * handler that keeps the current point and the start of the current subpath. Relative commands are
 * resolved against the current point, and smooth curves derive their first control point from the
 * last segment already added. Each segment is built with its end point first, followed by any
 * control points or arc settings.
 */
package com.am.svg.parser;

import com.am.svg.SvgPathElement;
import com.am.svg.SvgPathSeg;
import com.am.svg.SvgPathSegArcTo;
import com.am.svg.SvgPathSegCurveToCubic;
import com.am.svg.SvgPathSegCurveToQuadratic;
import com.am.svg.SvgPathSegLineTo;
import com.am.svg.SvgPathSegMoveTo;

import org.apache.batik.parser.ParseException;
import org.apache.batik.parser.PathHandler;
import org.apache.batik.parser.PathParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * The <i>SvgPathParser</i> class.
 */
public class SvgPathParser extends SvgParserBase {

    /**
     * The method parses the path element.
     *
     * @param parser
     *            the XML document element to be parsing.
     * @param retval
     *            the SVG path element.
     */
    public static void parse(final XmlPullParser parser,
            final SvgPathElement retval) {
        // parse default attrs
        SvgElementParser.parse(parser, retval);

        String pathData = getStringAttr(parser, "d");
        PathDataHandler pathHandler = new PathDataHandler(retval);
        PathParser pathParser = new PathParser();
        pathParser.setPathHandler(pathHandler);
        // Commands reach the handler in document order, so the current point each callback reads
        // is the end of the previous command.
        pathParser.parse(pathData);
    }

    /**
     * Converts callbacks to segments; its only state is the current point and the subpath start,
     * both beginning at (0,0) because unset floats are zero.
     */
    private static class PathDataHandler implements PathHandler {
        private SvgPathElement element;
        private float currentX;
        private float currentY;
        /** Start point of the current subpath, restored by close path. */
        private float startX;
        private float startY;

        public PathDataHandler(SvgPathElement element) {
            this.currentX = 0;
            this.currentY = 0;
            this.element = element;
        }

        /**
         * Absolute commands replace the current point; relative ones go through translatePosition
         * and add to it.
         */
        private void setPosition(float x, float y) {
            currentX = x;
            currentY = y;
        }

        private void translatePosition(float dx, float dy) {
            currentX += dx;
            currentY += dy;
        }

        @Override
        public void startPath() throws ParseException {
        }

        @Override
        public void endPath() throws ParseException {
        }

        @Override
        public void movetoRel(float x, float y) throws ParseException {
            translatePosition(x, y);
            // The new current point also becomes the subpath start, so a later Z returns here; m
            // 5,5 from (10,10) stores a move to (15,15).
            startX = currentX;
            startY = currentY;
            element.addSegment(new SvgPathSegMoveTo(currentX, currentY));
        }

        @Override
        public void movetoAbs(float x, float y) throws ParseException {
            setPosition(x, y);
            startX = currentX;
            startY = currentY;
            element.addSegment(new SvgPathSegMoveTo(currentX, currentY));
        }

        @Override
        public void closePath() throws ParseException {
           // Only flags the whole path as closed. No segment is added; the current point returns
           // to the subpath start, so a relative command after Z continues from there.
           element.setClosed(true);
           setPosition(startX, startY);
        }

        @Override
        public void linetoRel(float x, float y) throws ParseException {
            translatePosition(x, y);
            element.addSegment(new SvgPathSegLineTo(currentX, currentY));
        }

        @Override
        public void linetoAbs(float x, float y) throws ParseException {
            setPosition(x, y);
            element.addSegment(new SvgPathSegLineTo(x, y));
        }

        @Override
        public void linetoHorizontalRel(float x) throws ParseException {
            translatePosition(x, 0);
            element.addSegment(new SvgPathSegLineTo(currentX, currentY));
        }

        @Override
        public void linetoHorizontalAbs(float x) throws ParseException {
            // Only x changes and y carries over from the current point, so H 40 at (10,20) adds a
            // line to (40,20).
            float y = currentY;
            setPosition(x, y);
            element.addSegment(new SvgPathSegLineTo(x, y));
        }

        @Override
        public void linetoVerticalRel(float y) throws ParseException {
            translatePosition(0, y);
            element.addSegment(new SvgPathSegLineTo(currentX, currentY));
        }

        @Override
        public void linetoVerticalAbs(float y) throws ParseException {
            // Likewise V keeps x: V 5 at (10,20) adds a line to (10,5).
            float x = currentX;
            setPosition(x, y);
            element.addSegment(new SvgPathSegLineTo(currentX, currentY));
        }

        @Override
        public void curvetoCubicRel(float x1, float y1, float x2, float y2,
                float x, float y) throws ParseException {
            // Control points are offsets from the start point, so they are computed before the
            // current point moves: at (10,10), c 5,0 15,10 20,20 gives controls (15,10) and
            // (25,20) and end (30,30).
            float curX1 = currentX + x1;
            float curY1 = currentY + y1;
            float curX2 = currentX + x2;
            float curY2 = currentY + y2;

            translatePosition(x, y);

            // Segment argument order is end point, then the first and second control points.
            element.addSegment(new SvgPathSegCurveToCubic(currentX, currentY,
                    curX1, curY1, curX2, curY2));
        }

        @Override
        public void curvetoCubicAbs(float x1, float y1, float x2, float y2,
                float x, float y) throws ParseException {
            setPosition(x, y);

            element.addSegment(new SvgPathSegCurveToCubic(currentX, currentY,
                    x1, y1, x2, y2));
        }

        @Override
        public void curvetoCubicSmoothRel(float x2, float y2, float x, float y)
                throws ParseException {
            // Computed before moving, because the second control point is relative to the start
            // point.
            float curX2 = currentX + x2;
            float curY2 = currentY + y2;
            // Read before the new segment is added, so it is the previous command's segment.
            SvgPathSeg lastSeg = element.getLastSegment();
            float nx1;
            float ny1;

            // first control point is the reflection of the previous cubic's second one
            if (lastSeg == null
                    || lastSeg.getType() != com.am.svg.SvgPathSeg.Type.curveToCubic) {
                // After a move, line, arc or quadratic segment, or at the path start, the first
                // control point equals the current point.
                nx1 = currentX;
                ny1 = currentY;
            } else {
                SvgPathSegCurveToCubic lastSegCurve = (SvgPathSegCurveToCubic) lastSeg;
                // Reflection through the current point: at (30,30) with a previous second control
                // of (25,20), the new first control is (35,40).
                nx1 = currentX * 2 - lastSegCurve.getX2();
                ny1 = currentY * 2 - lastSegCurve.getY2();
            }

            translatePosition(x, y);

            element.addSegment(new SvgPathSegCurveToCubic(currentX, currentY,
                    nx1, ny1, curX2, curY2));
        }

        @Override
        public void curvetoCubicSmoothAbs(float x2, float y2, float x, float y)
                throws ParseException {
            SvgPathSeg lastSeg = element.getLastSegment();
            float nx1;
            float ny1;

            if (lastSeg == null
                    || lastSeg.getType() != com.am.svg.SvgPathSeg.Type.curveToCubic) {
                nx1 = currentX;
                ny1 = currentY;
            } else {
                SvgPathSegCurveToCubic lastSegCurve = (SvgPathSegCurveToCubic) lastSeg;

                nx1 = currentX * 2 - lastSegCurve.getX2();
                ny1 = currentY * 2 - lastSegCurve.getY2();
            }

            // The reflection above must use the old current point, so the position is updated only
            // afterwards.
            setPosition(x, y);

            element.addSegment(new SvgPathSegCurveToCubic(currentX, currentY,
                    nx1, ny1, x2, y2));
        }

        @Override
        public void curvetoQuadraticRel(float x1, float y1, float x, float y)
                throws ParseException {
            // The single control point is relative to the start point and is taken before moving.
            float curX1 = currentX + x1;
            float curY1 = currentY + y1;

            translatePosition(x, y);

            element.addSegment(new SvgPathSegCurveToQuadratic(currentX,
                    currentY, curX1, curY1));
        }

        @Override
        public void curvetoQuadraticAbs(float x1, float y1, float x, float y)
                throws ParseException {
            setPosition(x, y);

            element.addSegment(new SvgPathSegCurveToQuadratic(currentX,
                    currentY, x1, y1));
        }

        @Override
        public void curvetoQuadraticSmoothRel(float x, float y)
                throws ParseException {
            SvgPathSeg lastSeg = element.getLastSegment();
            float nx1;
            float ny1;

            // Reflects the previous quadratic's control point; because a smooth segment stores its
            // reflected control, a chain of T commands keeps reflecting. At (10,0) after a control
            // of (5,5), the new control is (15,-5).
            if (lastSeg == null ||
                lastSeg.getType() != com.am.svg.SvgPathSeg.Type.curveToQuadratic) {
                nx1 = currentX;
                ny1 = currentY;
            } else {
                SvgPathSegCurveToQuadratic lastSegQuad = (SvgPathSegCurveToQuadratic) lastSeg;

                nx1 = currentX * 2 - lastSegQuad.getX1();
                ny1 = currentY * 2 - lastSegQuad.getY1();
            }

            translatePosition(x, y);

            element.addSegment(new SvgPathSegCurveToQuadratic(currentX,
                    currentY, nx1, ny1));
        }

        @Override
        public void curvetoQuadraticSmoothAbs(float x, float y)
                throws ParseException {
            SvgPathSeg lastSeg = element.getLastSegment();
            float nx1;
            float ny1;

            // Same reflection rule as the relative form, taken against the current point before it
            // is replaced.
            if (lastSeg == null ||
                lastSeg.getType() != com.am.svg.SvgPathSeg.Type.curveToQuadratic) {
                nx1 = currentX;
                ny1 = currentY;
            } else {
                SvgPathSegCurveToQuadratic lastSegQuad = (SvgPathSegCurveToQuadratic) lastSeg;

                nx1 = currentX * 2 - lastSegQuad.getX1();
                ny1 = currentY * 2 - lastSegQuad.getY1();
            }

            setPosition(x, y);

            element.addSegment(new SvgPathSegCurveToQuadratic(currentX,
                    currentY, nx1, ny1));
        }

        @Override
        public void arcRel(float rx, float ry, float angle, boolean largeArc,
                boolean sweep, float x, float y) throws ParseException {
            // The arc's start point is not stored; the segment holds only the end point, radii,
            // rotation and the two flags.
            translatePosition(x, y);

            element.addSegment(new SvgPathSegArcTo(currentX, currentY, rx, ry,
                    angle, largeArc, sweep));
        }

        @Override
        public void arcAbs(float rx, float ry, float angle, boolean largeArc,
                boolean sweep, float x, float y) throws ParseException {
            setPosition(x, y);

            element.addSegment(new SvgPathSegArcTo(currentX, currentY, rx, ry,
                    angle, largeArc, sweep));
        }
    }
}
