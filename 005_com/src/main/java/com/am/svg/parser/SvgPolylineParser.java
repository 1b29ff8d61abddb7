/*
 * Reads an SVG polyline from an XML pull parser: it first hands the element to SvgElementParser,
 * then feeds the "points" attribute to Batik's PointsParser. The parser reports each coordinate
 * pair to a private handler, which appends it to the same polyline.
 */
package com.am.svg.parser;

import com.am.svg.SvgPolylineElement;

import org.apache.batik.parser.ParseException;
import org.apache.batik.parser.PointsHandler;
import org.apache.batik.parser.PointsParser;
import org.xmlpull.v1.XmlPullParser;

public class SvgPolylineParser extends SvgParserBase {
  public static void parse(XmlPullParser xpp, SvgPolylineElement polyline) {
    SvgElementParser.parse(xpp, polyline);
    String points = getStringAttr(xpp, "points");
    PointsHandler pointsHandler = new PolylinePointsHandler(polyline);
    PointsParser pointsParser = new PointsParser();
    pointsParser.setPointsHandler(pointsHandler);
    // Points reported before any parse error are already added to the polyline.
    pointsParser.parse(points);
  }

  private static class PolylinePointsHandler implements PointsHandler {
    private SvgPolylineElement polyline;

    public PolylinePointsHandler(SvgPolylineElement polyline) {
      this.polyline = polyline;
    }

    @Override
    public void startPoints() throws ParseException {

    }

    @Override
    public void point(float x, float y) throws ParseException {
      // Called once per pair, in attribute order; "10,20 30,40" gives addPoint(10,20) then
      // addPoint(30,40).
      polyline.addPoint(x, y);
    }

    @Override
    public void endPoints() throws ParseException {

    }
  }
}
