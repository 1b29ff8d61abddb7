/*
 * Reads a polygon element's common attributes, then feeds its points attribute to a Batik points
 * parser whose handler appends each coordinate pair to the element in document order.
 */
package com.am.svg.parser;

import com.am.svg.SvgPolygonElement;

import org.apache.batik.parser.ParseException;
import org.apache.batik.parser.PointsHandler;
import org.apache.batik.parser.PointsParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * The <i>SvgPolygonParser</i> class.
 */
public class SvgPolygonParser extends SvgParserBase {
    /**
     * The method parses the polygon element.
     *
     * @param parser
     *            the XML document element to be parsing.
     * @param retval
     *            the SVG polygon element.
     */
    public static void parse(final XmlPullParser parser,
            final SvgPolygonElement retval) {
        // parse default attrs
        SvgElementParser.parse(parser, retval);

        String pointData = getStringAttr(parser, "points");
        PointsParser pointsParser = new PointsParser();
        PointCollector pointCollector = new PointCollector(retval);
        pointsParser.setPointsHandler(pointCollector);
        // Callbacks arrive in order, so "0,0 10,0 10,10" adds three points in that sequence.
        pointsParser.parse(pointData);
    }

    /**
     * Holds only the target polygon; the start and end callbacks do nothing, so each point goes
     * straight onto it without buffering.
     */
    private static class PointCollector implements PointsHandler {
        private SvgPolygonElement polygon;

        public PointCollector(SvgPolygonElement poly) {
            this.polygon = poly;
        }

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
