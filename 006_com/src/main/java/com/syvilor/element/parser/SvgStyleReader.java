/*
 * Copies the current tag's id, style string and remaining attributes onto an SvgElement, then
 * derives alpha, stroke width and line cap from the element's parsed style.
 */
package com.syvilor.element.parser;

import android.graphics.Paint;

import com.syvilor.element.SvgElement;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class SvgStyleReader extends AttributeReader {
	private static final String TAG = SvgStyleReader.class.getSimpleName();

	public static void applyStyle(XmlPullParser parser, SvgElement element) {
		String id = getAttribute(parser, "id");
		String style = getAttribute(parser, "style");

		element.setElementId(id);
		element.setStyle(style);

		SvgElement.Style styleObj = element.getStyle();

		try {
			if (styleObj != null) {
				// stroke-opacity 0.5 gives alpha (int)(0.5*255) = 127; the literal
				// "${stroke-opacity}" is skipped.
				String fill = styleObj.getStyleValue("stroke-opacity");
				if (fill != null && !fill.equals("${stroke-opacity}")) {
					float f = Float.parseFloat(fill);
					int alpha = (int) (f * 255f);
					element.setAlpha(alpha);
				}

				String strokeWidtStr = styleObj.getStyleValue("stroke-width");
				if (strokeWidtStr != null) {
					// "2PX" and "2px" both become 2, "2.9px" truncates to 2, and a missing
					// stroke-width sets 0.
					strokeWidtStr = strokeWidtStr.toLowerCase().replaceAll("px", "");
					float strokeWidth = Float.parseFloat(strokeWidtStr);
					element.setStrokeWidth((int) strokeWidth);
				} else {
					element.setStrokeWidth(0);
				}

				String stroke = styleObj.getStyleValue("stroke");
				// Checked after the width, so stroke:none forces 0 whatever stroke-width said.
				if (stroke != null && stroke.toLowerCase().equals("none")) {
					element.setStrokeWidth(0);
				}

				String strokeLinecap = styleObj.getStyleValue("stroke-linecap");
				if (strokeLinecap != null) {
					// Any other linecap value leaves the cap unchanged.
					if (strokeLinecap.equalsIgnoreCase("round")) {
						element.setStrokeCap(Paint.Cap.ROUND);
					} else if (strokeLinecap.equalsIgnoreCase("butt")) {
						element.setStrokeCap(Paint.Cap.BUTT);
					}
				}
			}
		} catch (Exception e) {
			// A malformed number skips the remaining style settings, but the attribute copy below
			// still runs.
			Log.e(TAG, "Error when parse svg", e);
		}

		try {
			int attrCount = parser.getAttributeCount();
			Map<String, String> attrs = new HashMap<String, String>();
			for (int i = 0; i < attrCount; i++) {
				String attrName = parser.getAttributeName(i);
				// id and style are skipped in any letter case, since they were stored above.
				if (attrName != null && !attrName.equalsIgnoreCase("id") && !attrName.equalsIgnoreCase("style")) {
					attrs.put(attrName, parser.getAttributeValue(i));
				}
			}
			element.setAttributes(attrs);
		} catch (Exception e) {
			// extra attributes are optional; failures are ignored
		}
	}
}
