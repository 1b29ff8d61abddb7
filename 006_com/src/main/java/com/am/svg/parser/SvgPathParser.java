/*
 * Turns an SVG path's d attribute into segments on an SvgPathElement. Batik's PathParser reads the
 * string and calls the handler once per command, and the handler converts each command to absolute
 * coordinates before appending a segment. The handler tracks the current point in lastX and lastY,
 * which relative commands offset and absolute ones replace, plus the start of the current subpath
 * for close path. Smooth curves derive their first control point from the segment appended just
 * before.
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

public class SvgPathParser extends SvgParserBase {
    public static void parse(XmlPullParser pullParser, SvgPathElement pathElement) {
        // Shared attributes are read first, so id, style and stroke settings are set even if the
        // path data then fails.
        SvgElementParser.parse(pullParser, pathElement);
        String pathString = getStringAttr(pullParser, "d");
        PathDataHanlder pathHandler = new PathDataHanlder(pathElement);
        PathParser pathParser = new PathParser();
        pathParser.setPathHandler(pathHandler);
        // parse declares no checked exception, so Batik's ParseException is unchecked. On
        // malformed data it reaches the caller, and the segments appended before the error stay in
        // place.
        pathParser.parse(pathString);
    }

    private static class PathDataHanlder implements PathHandler {

        /**
         * Each drawing command appends one segment here, and smooth commands read the last segment
         * back.
         */
        private SvgPathElement pathElement;

        /**
         * The current point starts at the origin, so a leading relative move acts as an absolute
         * one.
         */
        private float lastX = 0f;
        private float lastY = 0f;
        /** Start point of the current subpath, restored by close path. */
        private float startX = 0f;
        private float startY = 0f;

        public PathDataHanlder(SvgPathElement pathElement) {
            this.pathElement = pathElement;
        }

        @Override
        public void startPath() throws ParseException {
        }

        @Override
        public void endPath() throws ParseException {
        }

        @Override
        public void movetoRel(float x, float y) throws ParseException {
            setLastPositionRel(x, y);
            // Every move starts a new subpath, so its end point becomes the point that close path
            // returns to.
            startX = lastX;
            startY = lastY;
            SvgPathSeg pathSeg = new SvgPathSegMoveTo(lastX, lastY);
            pathElement.addSegment(pathSeg);
        }

        @Override
        public void movetoAbs(float x, float y) throws ParseException {
            setLastPositionAbs(x, y);
            startX = lastX;
            startY = lastY;
            SvgPathSeg pathSeg = new SvgPathSegMoveTo(lastX, lastY);
            pathElement.addSegment(pathSeg);
        }

        /**
         * No segment is added for close path. The closed flag belongs to the whole element, so
         * closing any one subpath marks all of it closed.
         */
        @Override
        public void closePath() throws ParseException {
            // Only flags the element as closed; the current point returns to the subpath start,
            // so relative commands after it continue from there.
            pathElement.setClosed(true);
            setLastPositionAbs(startX, startY);
        }

        @Override
        public void linetoRel(float x, float y) throws ParseException {
            // Example: from 10,10, the command l 5,-5 moves the current point to 15,5, and the
            // segment gets that absolute end.
            setLastPositionRel(x, y);
            SvgPathSeg pathSeg = new SvgPathSegLineTo(lastX, lastY);
            pathElement.addSegment(pathSeg);
        }

        @Override
        public void linetoAbs(float x, float y) throws ParseException {
            setLastPositionAbs(x, y);
            // x and y equal lastX and lastY here, so the segment holds the absolute end just as in
            // the relative form.
            SvgPathSeg pathSeg = new SvgPathSegLineTo(x, y);
            pathElement.addSegment(pathSeg);
        }

        @Override
        public void linetoHorizontalRel(float x) throws ParseException {
            setLastPositionRel(x, 0);
            SvgPathSeg pathSeg = new SvgPathSegLineTo(lastX, lastY);
            pathElement.addSegment(pathSeg);
        }

        @Override
        public void linetoHorizontalAbs(float x) throws ParseException {
            // The horizontal line keeps the current y; the vertical forms below keep the current
            // x.
            setLastPositionAbs(x, lastY);
            SvgPathSeg pathSeg = new SvgPathSegLineTo(x, lastY);
            pathElement.addSegment(pathSeg);
        }

        @Override
        public void linetoVerticalRel(float y) throws ParseException {
            setLastPositionRel(0, y);
            SvgPathSeg pathSeg = new SvgPathSegLineTo(lastX, lastY);
            pathElement.addSegment(pathSeg);
        }

        @Override
        public void linetoVerticalAbs(float y) throws ParseException {
            setLastPositionAbs(lastX, y);
            SvgPathSeg pathSeg = new SvgPathSegLineTo(lastX, lastY);
            pathElement.addSegment(pathSeg);
        }

        @Override
        public void curvetoCubicRel(float x1, float y1, float x2, float y2, float x, float y)
                throws ParseException {
            // Relative control points are offsets from the start point, so they are resolved
            // before the current point moves. Example: from 0,0, c 10,0 20,10 30,10 gives controls
            // 10,0 and 20,10 and an end at 30,10.
            float absX1 = lastX + x1;
            float absY1 = lastY + y1;
            float absX2 = lastX + x2;
            float absY2 = lastY + y2;

            setLastPositionRel(x, y);

            // Arguments go as end point, then first control, then second control.
            SvgPathSeg pathSeg = new SvgPathSegCurveToCubic(lastX, lastY, absX1, absY1, absX2, absY2);
            pathElement.addSegment(pathSeg);
        }

        @Override
        public void curvetoCubicAbs(float x1, float y1, float x2, float y2, float x, float y)
                throws ParseException {
            setLastPositionAbs(x, y);

            SvgPathSeg pathSeg = new SvgPathSegCurveToCubic(lastX, lastY, x1, y1, x2, y2);
            pathElement.addSegment(pathSeg);
        }

        @Override
        public void curvetoCubicSmoothRel(float x2, float y2, float x, float y) throws ParseException {
            // The first control point mirrors the previous cubic segment's second control point
            // about the current point. After any other segment type, or none, it is the current
            // point itself. Example: a previous second control at 20,10 and a current point at
            // 30,10 give 40,10.
            SvgPathSeg segment = pathElement.getLastSegment();
            float absX1 = lastX;
            float absY1 = lastY;
            // The second control is also an offset from the start point, so it too is computed
            // before the move.
            float absX2 = lastX + x2;
            float absY2 = lastY + y2;

            if (segment != null && segment.getType() == SvgPathSeg.Type.curveToCubic) {
                SvgPathSegCurveToCubic curvetoCubicSeg = (SvgPathSegCurveToCubic) segment;
                absX1 = 2 * lastX - curvetoCubicSeg.getX2();
                absY1 = 2 * lastY - curvetoCubicSeg.getY2();
            }

            setLastPositionRel(x, y);
            SvgPathSeg pathSeg = new SvgPathSegCurveToCubic(lastX, lastY, absX1, absY1, absX2,
                    absY2);
            pathElement.addSegment(pathSeg);
        }

        @Override
        public void curvetoCubicSmoothAbs(float x2, float y2, float x, float y) throws ParseException {
            SvgPathSeg segment = pathElement.getLastSegment();
            float x1 = lastX;
            float y1 = lastY;
            if (segment != null && segment.getType() == SvgPathSeg.Type.curveToCubic) {
                SvgPathSegCurveToCubic curvetoCubicSeg = (SvgPathSegCurveToCubic) segment;
                x1 = 2 * lastX - curvetoCubicSeg.getX2();
                y1 = 2 * lastY - curvetoCubicSeg.getY2();
            }

            setLastPositionAbs(x, y);

            // Here x2 and y2 are already absolute and are used as given.
            SvgPathSeg pathSeg = new SvgPathSegCurveToCubic(lastX, lastY, x1, y1, x2, y2);
            pathElement.addSegment(pathSeg);
        }

        @Override
        public void curvetoQuadraticRel(float x1, float y1, float x, float y) throws ParseException {
            // The control point is an offset from the start point, so it is resolved before the
            // move.
            float absX1 = lastX + x1;
            float absY1 = lastY + y1;

            setLastPositionRel(x, y);

            SvgPathSeg pathSeg = new SvgPathSegCurveToQuadratic(lastX, lastY, absX1, absY1);
            pathElement.addSegment(pathSeg);

        }

        @Override
        public void curvetoQuadraticAbs(float x1, float y1, float x, float y) throws ParseException {
            setLastPositionAbs(x, y);

            SvgPathSeg pathSeg = new SvgPathSegCurveToQuadratic(lastX, lastY, x1, y1);
            pathElement.addSegment(pathSeg);
        }

        @Override
        public void curvetoQuadraticSmoothRel(float x, float y) throws ParseException {
            // The control point mirrors the previous quadratic segment's control point about the
            // current point. When the previous segment is of another type or absent, it is the
            // current point. Example: a previous control at 5,0 and a current point at 10,5 give
            // 15,10.
            SvgPathSeg segment = pathElement.getLastSegment();
            float absX1 = lastX;
            float absY1 = lastY;

            if (segment != null && segment.getType() == SvgPathSeg.Type.curveToQuadratic) {
                SvgPathSegCurveToQuadratic curvetoQuadraticSeg = (SvgPathSegCurveToQuadratic) segment;
                absX1 = 2 * lastX - curvetoQuadraticSeg.getX1();
                absY1 = 2 * lastY - curvetoQuadraticSeg.getY1();
            }

            setLastPositionRel(x, y);
            SvgPathSeg pathSeg = new SvgPathSegCurveToQuadratic(lastX, lastY, absX1, absY1);
            pathElement.addSegment(pathSeg);
        }

        @Override
        public void curvetoQuadraticSmoothAbs(float x, float y) throws ParseException {
            // Uses the same reflection as the relative form; only the end point is taken as
            // absolute.
            SvgPathSeg segment = pathElement.getLastSegment();
            float absX1 = lastX;
            float absY1 = lastY;

            if (segment != null && segment.getType() == SvgPathSeg.Type.curveToQuadratic) {
                SvgPathSegCurveToQuadratic curvetoQuadraticSeg = (SvgPathSegCurveToQuadratic) segment;
                absX1 = 2 * lastX - curvetoQuadraticSeg.getX1();
                absY1 = 2 * lastY - curvetoQuadraticSeg.getY1();
            }

            setLastPositionAbs(x, y);
            SvgPathSeg pathSeg = new SvgPathSegCurveToQuadratic(lastX, lastY, absX1, absY1);
            pathElement.addSegment(pathSeg);
        }

        @Override
        public void arcRel(float rx, float ry, float xAxisRotation, boolean largeArcFlag,
                boolean sweepFlag, float x, float y) throws ParseException {
            // Radii, rotation and both flags pass through unchanged; only the end point is made
            // absolute.
            setLastPositionRel(x, y);
            SvgPathSeg pathSeg = new SvgPathSegArcTo(lastX, lastY, rx, ry, xAxisRotation,
                    largeArcFlag, sweepFlag);
            pathElement.addSegment(pathSeg);
        }

        @Override
        public void arcAbs(float rx, float ry, float xAxisRotation, boolean largeArcFlag,
                boolean sweepFlag, float x, float y) throws ParseException {
            setLastPositionAbs(x, y);
            SvgPathSeg pathSeg = new SvgPathSegArcTo(lastX, lastY, rx, ry, xAxisRotation,
                    largeArcFlag, sweepFlag);
            pathElement.addSegment(pathSeg);
        }

        private void setLastPositionAbs(float x, float y) {
            lastX = x;
            lastY = y;
        }

        /**
         * Every relative command ends its position update here, so one call both resolves the end
         * point and advances the current point.
         */
        private void setLastPositionRel(float offestX, float offestY) {
            lastX += offestX;
            lastY += offestY;
        }

    }

}
