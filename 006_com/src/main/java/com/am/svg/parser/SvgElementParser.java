/*
 * Copies the attributes not tied to geometry from the current XmlPullParser tag into an
 * SvgElement. It stores id and style first, then takes stroke opacity, width and cap from the
 * element's style sheet, then collects every other attribute into a map. The path, polygon and
 * polyline parsers in this package call it before reading their own geometry.
 */
package com.am.svg.parser;

import android.graphics.Paint;

import com.am.svg.SvgElement;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class SvgElementParser extends SvgParserBase {

    private static Logger logger = LoggerFactory.getLogger(SvgElementParser.class);

    public static void parse(XmlPullParser pullParser, SvgElement element) {
        String id = getStringAttr(pullParser, "id");
        String style = getStringAttr(pullParser, "style");

        element.setId(id);
        element.setStyle(style);

        // The style sheet is read after setStyle. One try block covers all three keys, so a bad
        // stroke-opacity also leaves width and cap unset.
        SvgElement.StyleSheet styleSheet = element.getStyles();
        try {
            if (styleSheet != null) {
                String styleStr = styleSheet.getStyle("stroke-opacity");
                if (styleStr != null && !styleStr.equals("${stroke-opacity}")) {
                    float value = Float.parseFloat(styleStr);
                    // Opacity 0.5 gives 127, because the product 127.5 is truncated.
                    element.setStrokeAlpha((int) (value * 255f));
                }

                styleStr = styleSheet.getStyle("stroke-width");
                if (styleStr != null) {
                    // The px suffix is removed in any letter case and the number is truncated, so
                    // "2.5PX" becomes 2.
                    int value = (int) (Float.parseFloat(styleStr.toLowerCase().replaceAll("px", "")));
                    element.setStrokeWidth(value);
                }
                
                styleStr = styleSheet.getStyle("stroke-linecap");
                if (styleStr != null) {
                    // Values other than round and butt leave the cap as it was.
                    if (styleStr.equalsIgnoreCase("round")) {
                        element.setStrokeCap(Paint.Cap.ROUND);
                    } else if (styleStr.equalsIgnoreCase("butt")) {
                        element.setStrokeCap(Paint.Cap.BUTT);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error when parse svg", e);
        }

        try {
            int attrCnt = pullParser.getAttributeCount();
            Map<String, String> otherAttributes = new HashMap<String, String>();
            for (int i = 0; i < attrCnt; i++) {
                String attrName = pullParser.getAttributeName(i);
                // id and style are skipped in any letter case because they are already stored, so
                // an element with only those two gets an empty map.
                if (attrName == null || attrName.equalsIgnoreCase("id")
                        || attrName.equalsIgnoreCase("style"))
                    continue;
                String value = pullParser.getAttributeValue(i);
                otherAttributes.put(attrName, value);
            }

            if (otherAttributes != null)
                element.setOtherAttributes(otherAttributes);
            else
                element.setOtherAttributes(null);
        } catch (Exception e) {
            // extra attributes are optional; failures are ignored
        }

    }

}
