package com.am.svg.parser;

import com.am.svg.SvgAudioElement;

import org.xmlpull.v1.XmlPullParser;

/**
 * The <i>SvgAudioParser</i> class.
 */
public class SvgAudioParser extends SvgParserBase {


    /**
     * The method parses the audio element.
     *
     * @param parser
     *            the SVG document node to be parsing.
     * @param retval
     *            the SVG audio element.
     */
    public static void parse(final XmlPullParser parser,
            final SvgAudioElement retval) {
        // parse default attrs
        SvgElementParser.parse(parser, retval);

        // A missing audio-level becomes 0; a value that is not a number throws
        // NumberFormatException out of this method.
        retval.setAudioLevel(getFloatAttrOpt(parser, "audio-level"));

        // xlink:href takes precedence over href; when neither is present the href is never set.
        if (getStringAttr(parser, "xlink:href") != null) {
            retval.setHref(getStringAttr(parser, "xlink:href"));
        } else if (getStringAttr(parser, "href") != null) {
            retval.setHref(getStringAttr(parser, "href"));
        }

        retval.setAudioType(getStringAttr(parser, "type"));
    }
}
