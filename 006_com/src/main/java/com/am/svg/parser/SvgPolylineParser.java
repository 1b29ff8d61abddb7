/*
 * Follows the same flow as the polygon parser: shared attributes first, then each pair reported by
 * Batik's PointsParser is appended to the polyline through addPoint in document order.
 */
package com.am.svg.parser;

import com.am.svg.SvgPolylineElement;

import org.apache.batik.parser.ParseException;
import org.apache.batik.parser.PointsHandler;
import org.apache.batik.parser.PointsParser;
import org.xmlpull.v1.XmlPullParser;

public class SvgPolylineParser extends SvgParserBase {
    public static void parse(XmlPullParser pullParser, SvgPolylineElement element) {
        SvgElementParser.parse(pullParser, element);
        String pointsString = getStringAttr(pullParser, "points");
        PointsHandler pointHandler = new PolylinePointsHandler(element);
        PointsParser pointsParser = new PointsParser();
        pointsParser.setPointsHandler(pointHandler);
        // Points are added one at a time while parsing runs, and addPoint does not rebuild the
        // path. The path is built from them when draw first finds none, or when generatePath is
        // called.
        pointsParser.parse(pointsString);
    }

    private static class PolylinePointsHandler implements PointsHandler {

        private SvgPolylineElement polyline;

        public PolylinePointsHandler(SvgPolylineElement element) {
            this.polyline = element;
        }

        @Override
        public void startPoints() throws ParseException {
        }

        @Override
        public void point(float x, float y) throws ParseException {
            // Coordinates are stored exactly as reported, with no offset or conversion applied.
            polyline.addPoint(x, y);
        }

        @Override
        public void endPoints() throws ParseException {
        }

    }
}
