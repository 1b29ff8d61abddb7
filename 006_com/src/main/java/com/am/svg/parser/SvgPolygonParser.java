/*
 * Reads the shared attributes, then hands the points attribute to Batik's PointsParser. Its
 * handler appends each reported coordinate pair to the polygon in document order.
 */
package com.am.svg.parser;

import com.am.svg.SvgPolygonElement;

import org.apache.batik.parser.ParseException;
import org.apache.batik.parser.PointsHandler;
import org.apache.batik.parser.PointsParser;
import org.xmlpull.v1.XmlPullParser;

public class SvgPolygonParser extends SvgParserBase {
    public static void parse(XmlPullParser pullParser, SvgPolygonElement element) {
        SvgElementParser.parse(pullParser, element);
        String pointsString = getStringAttr(pullParser, "points");
        PointsHandler pointHandler = new PolygonPointsHandler(element);
        PointsParser pointsParser = new PointsParser();
        pointsParser.setPointsHandler(pointHandler);
        // parse declares no checked exception, so a malformed list raises Batik's unchecked
        // ParseException to the caller, after the pairs read so far have been added.
        pointsParser.parse(pointsString);
    }

    private static class PolygonPointsHandler implements PointsHandler {

        private SvgPolygonElement polygon;

        public PolygonPointsHandler(SvgPolygonElement element) {
            this.polygon = element;
        }

        /**
         * The start and end callbacks do nothing, so no closing point is added; only pairs passed
         * to point reach the polygon.
         */
        @Override
        public void startPoints() throws ParseException {
        }

        @Override
        public void point(float x, float y) throws ParseException {
            polygon.addPoint(x, y);
        }

        @Override
        public void endPoints() throws ParseException {
        }

    }
}
