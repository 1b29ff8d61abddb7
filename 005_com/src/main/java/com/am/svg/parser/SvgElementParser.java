/*
 * Reads the attributes that SVG elements share and stores them on the given element; the element
 * parsers here call it before reading their own attributes. It sets id and style, derives stroke
 * alpha, width and cap from the element's style sheet, then copies the remaining attributes into a
 * map. Each stage sits in its own try block, so a failure in one does not stop the other.
 */
package com.am.svg.parser;

import android.graphics.Paint;

import com.am.svg.SvgElement;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * The <i>SvgElementParser</i> class.
 */
public class SvgElementParser extends SvgParserBase {
     private static final String TAG = "SvgElementParser";

    /**
     * Parses SVG element attributes.
     *
     * @param parser   SVG document node to be parsing.
     * @param retval   the SVG base element.
     */
    public static void parse(final XmlPullParser parser, final SvgElement retval) {
        String id = getStringAttr(parser, "id");
        String style = getStringAttr(parser, "style");

        retval.setId(id);
        retval.setStyle(style);

        // A null style sheet skips all stroke handling.
        SvgElement.StyleSheet styleSheet = retval.getStyles();

        if (styleSheet != null) {
            try {
                // parse opacity svg style
                String strokeOpacityStyle = styleSheet.getStyle("stroke-opacity");

                // The literal text ${stroke-opacity} is skipped and leaves the alpha unchanged;
                // 0.5 is stored as (int) 127.5 = 127.
                if ((strokeOpacityStyle != null) && !strokeOpacityStyle.equals("${stroke-opacity}")) {
                    float strokeAlpha = Float.parseFloat(strokeOpacityStyle);

                    retval.setStrokeAlpha((int) (strokeAlpha * 255.0f));
                }

                // parse stroke width style
                String strokeWidth = styleSheet.getStyle("stroke-width");

                if (strokeWidth != null) {
                    // removed units
                    strokeWidth = strokeWidth.toLowerCase().replaceAll("px", "");
                    // "2.5PX" lowercases to "2.5px", loses "px" and is stored as 2; a missing
                    // width stores 0.
                    retval.setStrokeWidth((int) Float.parseFloat(strokeWidth));
                } else {
                    retval.setStrokeWidth(0);
                }

                String strokeColor = styleSheet.getStyle("stroke");

                if (strokeColor != null) {
                    strokeColor = strokeColor.toLowerCase();

                    // Checked after the width, so stroke:none forces 0 even when stroke-width was
                    // set.
                    if (strokeColor.equals("none")) {
                        retval.setStrokeWidth(0);
                    }
                }


                String storkeLinecap = styleSheet.getStyle("stroke-linecap");

                if (storkeLinecap != null) {
                    if (storkeLinecap.equalsIgnoreCase("round")) {
                        retval.setStrokeCap(Paint.Cap.ROUND);
                    } else if (storkeLinecap.equalsIgnoreCase("butt")) {
                        retval.setStrokeCap(Paint.Cap.BUTT);
                    }
                }

            } catch (Exception e) {
               // A parse failure ends this block at that point, so a bad opacity also skips width,
               // stroke and cap.
               Log.e(TAG, "Error when parse svg", e);
            }
        }

        try {
            int attrCount = parser.getAttributeCount();
            Map<String, String> otherAttributes = new HashMap<String, String>();

            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);

                if (attrName != null) {
                    // id and style are excluded case-insensitively; a repeated name keeps the
                    // later value.
                    if (!attrName.equalsIgnoreCase("id") &&
                        !attrName.equalsIgnoreCase("style")) {
                        String attrValue = parser.getAttributeValue(i);

                        otherAttributes.put(attrName, attrValue);
                    }
                }
            }

            // Stored only if the loop completes without an exception.
            retval.setOtherAttributes(otherAttributes);
        } catch (Exception e) {
            // extra attributes are optional; failures are ignored
        }
    }
}
