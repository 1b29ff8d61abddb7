/*
 * Reads a g element's common attributes, then its transform attribute, keeping only scale and
 * rotation on the group. The transform text is split into one entry per function, and each entry
 * overwrites the matching group value, so with two scale entries the last one wins.
 */
package com.am.svg.parser;

import android.graphics.PointF;

import com.am.svg.SvgGroupElement;

import org.xmlpull.v1.XmlPullParser;

/**
 * The <i>SvgGroupParser</i> class.
 */
public class SvgGroupParser extends SvgParserBase {
    /**
     * The method parses the group element.
     *
     * @param parser
     *            the SVG document node to be parsing.
     * @param retval
     *            the SVG group element.
     */
    public static void parse(final XmlPullParser parser,
            final SvgGroupElement retval) {
        // parse default attrs
        SvgElementParser.parse(parser, retval);

        String transformData = getStringAttr(parser, "transform");

        if (transformData != null) {
            transformData = transformData.replace(" ", "");

            // With spaces removed, "scale(2) rotate(30,10,20)" splits into "scale(2" and
            // "rotate(30,10,20".
            String[] transforms = transformData.split("\\)");

            for (int i = 0, n = transforms.length; i < n; i++) {
                String transform = transforms[i];

                if (transform.startsWith("transform(")) {
                    // translation is not applied to groups
                } else if (transform.startsWith("scale(")) {
                    String[] scalePoints = transform.replace("scale(", "")
                            .replace(")", "").split(",");

                    if (scalePoints.length >= 1) {
                        // Only the first number is used, so scale(2,3) sets 2.
                        retval.setScale(Float.parseFloat(scalePoints[0]));
                    } else {
                        retval.setScale(0);
                    }
                } else if (transform.startsWith("rotate")) {
                    String[] rotatePoints = transform.replace("rotate(", "").replace(")", "").split(",");

                    if (rotatePoints.length >= 1) {
                        retval.setRotation(Float.parseFloat(rotatePoints[0]));
                    } else {
                        retval.setRotation(0);
                    }

                    if (rotatePoints.length >= 3) {
                        // The first value is the angle; the second and third are truncated to
                        // whole numbers for the centre, so rotate(30,10.7,20) gives the centre
                        // (10,20).
                        retval.setCenterPt(new PointF((int) Float.parseFloat(rotatePoints[1]), (int) Float.parseFloat(rotatePoints[2])));
                    } else {
                        // With only an angle, the centre is (0,0).
                        retval.setCenterPt(new PointF(0, 0));
                    }
                }
            }
        }
    }
}
