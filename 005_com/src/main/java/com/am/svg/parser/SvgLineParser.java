package com.am.svg.parser;

import com.am.svg.SvgLineElement;

import org.xmlpull.v1.XmlPullParser;

/**
 * The <i>SvgLineParser</i> class.
 */
public class SvgLineParser extends SvgParserBase {

    /**
     * The method parses the line element.
     *
     * @param parser
     *            the XML document element to be parsing.
     * @param retval
     *            the SVG line element.
     */
    public static void parse(final XmlPullParser parser,
            final SvgLineElement retval) {
        // parse default attrs
        SvgElementParser.parse(parser, retval);

        // Missing endpoint coordinates become 0, so a line given only x2 and y2 starts at the
        // origin; values that are not numbers throw.
        retval.setX1(getFloatAttrOpt(parser, "x1"));
        retval.setY1(getFloatAttrOpt(parser, "y1"));
        retval.setX2(getFloatAttrOpt(parser, "x2"));
        retval.setY2(getFloatAttrOpt(parser, "y2"));
    }
}
