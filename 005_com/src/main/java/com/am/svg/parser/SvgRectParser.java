/*
 * Fills an SVG rect element from the current tag: shared element attributes first, then position,
 * size and corner radii, copying a single positive radius to the other axis.
 */
package com.am.svg.parser;

import com.am.svg.SvgRectElement;

import org.xmlpull.v1.XmlPullParser;

public class SvgRectParser extends SvgParserBase {

    public static void parse(XmlPullParser parser, SvgRectElement rectElement) {
        SvgElementParser.parse(parser, rectElement);
        rectElement.setX(getFloatAttrOpt(parser, "x"));
        rectElement.setY(getFloatAttrOpt(parser, "y"));
        rectElement.setWidth(getFloatAttrOpt(parser, "width"));
        rectElement.setHeight(getFloatAttrOpt(parser, "height"));
        rectElement.setRx(getFloatAttrOpt(parser, "rx"));
        rectElement.setRy(getFloatAttrOpt(parser, "ry"));
        // With rx 0 and ry 4, rx becomes 4; with both 0, corners stay square.
        if (rectElement.getRx() == 0 && rectElement.getRy() > 0)
            rectElement.setRx(rectElement.getRy());
        if (rectElement.getRy() == 0 && rectElement.getRx() > 0)
            rectElement.setRy(rectElement.getRx());
    }

}
