package com.am.svg.parser;

import com.am.svg.SvgEllipseElement;

import org.xmlpull.v1.XmlPullParser;

/**
 * The <i>SvgEllipseParser</i> class.
 */
public class SvgEllipseParser extends SvgParserBase {
    /**
     * The method parses the ellipse element.
     *
     * @param parser
     *            the XML document element to be parsing.
     * @param retval
     *            the SVG ellipse element.
     */
    public static void parse(final XmlPullParser parser,
            final SvgEllipseElement retval) {
        // parse default attrs
        SvgElementParser.parse(parser, retval);

        // Missing cx, cy, rx or ry become 0; a value that is not a number throws
        // NumberFormatException to the caller.
        retval.setCx(getFloatAttrOpt(parser, "cx"));
        retval.setCy(getFloatAttrOpt(parser, "cy"));
        retval.setRx(getFloatAttrOpt(parser, "rx"));
        retval.setRy(getFloatAttrOpt(parser, "ry"));
    }
}
