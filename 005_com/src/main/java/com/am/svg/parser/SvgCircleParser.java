package com.am.svg.parser;

import com.am.svg.SvgCircleElement;

import org.xmlpull.v1.XmlPullParser;

/**
 * The <i>SvgCircleParser</i> class.
 */
public class SvgCircleParser extends SvgParserBase {

    /**
     * The method parses the circle element.
     *
     * @param parser
     *            the XML document element to be parsing.
     * @param retval
     *            the SVG circle element.
     */
    public static void parse(final XmlPullParser parser,
            final SvgCircleElement retval) {
        // parse default attrs
        SvgElementParser.parse(parser, retval);

        // Each missing coordinate or radius becomes 0, so a circle without r gets radius 0; a
        // value that is not a number throws NumberFormatException.
        retval.setCx(getFloatAttrOpt(parser, "cx"));
        retval.setCy(getFloatAttrOpt(parser, "cy"));
        retval.setR(getFloatAttrOpt(parser, "r"));
    }
}
