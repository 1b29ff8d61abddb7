/*
 * Static attribute readers shared by the element parsers; each looks up an attribute by name, with
 * no namespace, on the parser's current tag.
 */
package com.am.svg.parser;

import org.xmlpull.v1.XmlPullParser;

/**
 * The <i>SvgParserBase</i> class.
 */
public class SvgParserBase {
    protected static String getStringAttr(final XmlPullParser node,
            final String name) {
        return node.getAttributeValue(null, name);
    }

    protected static float getFloatAttr(final XmlPullParser atts,
            final String name) {
        // No default: a missing attribute throws instead of returning 0.
        return Float.valueOf(getStringAttr(atts, name));
    }

    protected static float getFloatAttrOpt(final XmlPullParser atts,
            final String name) {
        String val = getStringAttr(atts, name);

        // A missing attribute gives 0, but an empty value still throws from Float.valueOf.
        if (val == null) {
            return 0;
        } else {
            return Float.valueOf(val).floatValue();
        }
    }

    protected static int getIntAttrOpt(final XmlPullParser atts,
            final String name) {
        String val = getStringAttr(atts, name);

        // An absent or empty attribute reads as 0.
        if (val == null || val.length() == 0) {
            return 0;
        } else {
            return Integer.valueOf(val).intValue();
        }
    }

}
