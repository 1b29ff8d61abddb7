/*
 * Static helpers that read a no-namespace attribute of the parser's current tag, either raw or as
 * a float.
 */
package com.syvilor.element.parser;

import org.xmlpull.v1.XmlPullParser;

public class AttributeReader {
	protected static String getAttribute(XmlPullParser parser, String name) {
		return parser.getAttributeValue(null, name);
	}

	protected static float getFloatAttribute(XmlPullParser parser, String name) {
		return Float.valueOf(getAttribute(parser, name));
	}

	protected static float getFloatAttributeOrZero(XmlPullParser parser, String name) {
		String value = getAttribute(parser, name);
		// A missing attribute gives 0, but a present non-numeric value still throws.
		if (value == null) {
			return 0;
		} else {
			return Float.valueOf(value);
		}
	}
}
