/*
 * Reads an image element's common attributes, position, size, link and transform. Transform
 * entries are applied in order to the values already read: a translation adds to x and y, a
 * rotation stores an angle and a centre taken from the box as it stands, and scaleTo entries are
 * passed over.
 */
package com.am.svg.parser;

import android.graphics.PointF;

import com.am.svg.SvgImageElement;

import org.xmlpull.v1.XmlPullParser;

/**
 * The <i>SvgImageParser</i> class.
 */
public class SvgImageParser extends SvgParserBase {


    /**
     * The method parses the image element.
     *
     * @param parser
     *            the SVG document node to be parsing.
     * @param retval
     *            the SVG image element.
     */
    public static void parse(final XmlPullParser parser,
            final SvgImageElement retval) {
        // parse default attrs
        SvgElementParser.parse(parser, retval);

        retval.setX(getFloatAttrOpt(parser, "x"));

        retval.setY(getFloatAttrOpt(parser, "y"));

        retval.setWidth(getFloatAttrOpt(parser, "width"));

        retval.setHeight(getFloatAttrOpt(parser, "height"));

        retval.setHref(getStringAttr(parser, "xlink:href"));

        // xlink:href takes precedence; plain href is read only when it is absent.
        if (retval.getHref() == null) {
            retval.setHref(getStringAttr(parser, "href"));
        }

        retval.setLocalLink(getStringAttr(parser, "localLink"));

        String transformData = getStringAttr(parser, "transform");

        if (transformData != null) {
            transformData = transformData.replace(" ", "");

            // Spaces are removed and the text is split at each closing bracket, giving one entry
            // per function.
            String[] transforms = transformData.split("\\)");

            for (int i = 0, n = transforms.length; i < n; i++) {
                String transform = transforms[i];

                if (transform.startsWith("transform(")) {
                    String[] translatePoints = transform.replace("transform(", "")
                            .replace(")", "").split(",");

                    if (translatePoints.length == 2) {
                        // Offsets must be whole numbers for Integer.parseInt; transform(10,20) on
                        // x=5, y=5 gives x=15, y=25.
                        retval.setX(retval.getX() + Integer.parseInt(translatePoints[0]));
                        retval.setY(retval.getY() + Integer.parseInt(translatePoints[1]));
                    } else if (translatePoints.length == 1) {
                        retval.setX(retval.getX() + Integer.parseInt(translatePoints[0]));
                    }
                } else if (!transform.startsWith("scaleTo(")) {
                    if (transform.startsWith("rotate")) {
                        String[] rotatePoints = transform.replace("rotate(", "").replace(")", "")
                                .split(",");

                        // The centre uses the box as it stands at this entry, so a translation
                        // listed before the rotation moves it: x=0, width=40 and an earlier
                        // transform(10) give centre x 30.
                        retval.setCenterPt(new PointF(retval.getX() + retval.getWidth() / 2, retval.getY() + retval.getHeight() / 2));

                        if (rotatePoints.length >= 1) {
                            // The angle is truncated, so rotate(45.9) stores 45.
                            retval.setRotation((int) Float.parseFloat(rotatePoints[0]));
                        }
                    }
                }
            }
        }
    }
}
