/*
 * Builds an SvgImage from SVG text in one forward pass of an XML pull parser. At each start tag of
 * a known shape it creates the matching element and hands the parser, still positioned on that
 * tag, to the element's parser class. It then attaches the element to the image root or to the
 * innermost open g and calls finishParser. g start and end tags push and pop a stack of open
 * groups, so the group nesting mirrors the document. The svg tag supplies the image size; text,
 * comments and other events only advance the parser.
 */
package com.am.svg.parser;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgAudioElement;
import com.am.svg.SvgCircleElement;
import com.am.svg.SvgEllipseElement;
import com.am.svg.SvgGroupElement;
import com.am.svg.SvgImage;
import com.am.svg.SvgImageElement;
import com.am.svg.SvgLineElement;
import com.am.svg.SvgPathElement;
import com.am.svg.SvgPolygonElement;
import com.am.svg.SvgPolylineElement;
import com.am.svg.SvgRectElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The <i>SvgParser</i> class.
 */
public class SvgParser extends SvgParserBase {
    /**
     * Encodes the string as UTF-8 bytes and reuses the stream overload, which decodes with the
     * same charset.
     */
    public static SvgImage parse(final String data) throws XmlPullParserException, IOException {
        return SvgParser.parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The method parses the SVG input stream.
     * 
     * @param is
     *            the SVG file as input stream.
     * @return the SVG image.
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static SvgImage parse(final InputStream is)
            throws XmlPullParserException, IOException {
        SvgImage svg = new SvgImage();
        // A new pull parser is created on each call, so no parser state is shared between
        // documents.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();

        parser.setInput(is, "utf-8");

        // The loop handles one event per pass and then advances, ending at END_DOCUMENT.
        int eventType = parser.getEventType();
        // This changes when a g starts or ends, so every element goes into the innermost group
        // that is still open.
        SvgGroupElement currentGroup = null;
        // Stack of g elements that have started but not ended; its top is always currentGroup, and
        // currentGroup is null when it is empty.
        ArrayList<SvgGroupElement> openGroups = new ArrayList<>();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                String tag = parser.getName();

                // A nested svg tag overwrites the size read from an earlier one.
                if ("svg".equals(tag)) {
                    // Both attributes are required: getFloatAttr has no default, so a missing
                    // width or height makes Float.valueOf throw and parsing stops.
                    svg.setWidth(getFloatAttr(parser, "width"));
                    svg.setHeight(getFloatAttr(parser, "height"));
                } else if ("path".equals(tag)) {
                    SvgPathElement path = new SvgPathElement();
                    // Each shape branch follows the same order: parse attributes, attach to the
                    // root or the current group, set the parent, then call finishParser.
                    SvgPathParser.parse(parser, path);

                    if (currentGroup == null) {
                        svg.addElement(path);
                    } else {
                        // Appends to the list returned by getChildrens, which the g branch
                        // replaced with a fresh list when the group opened.
                        currentGroup.getChildrens().add(path);
                        path.setParent(currentGroup);
                    }

                    path.finishParser();

                } else if ("rect".equals(tag)) {
                    SvgRectElement rect = new SvgRectElement();
                    SvgRectParser.parse(parser, rect);

                    if (currentGroup == null) {
                        svg.addElement(rect);
                    } else {
                        currentGroup.getChildrens().add(rect);
                        rect.setParent(currentGroup);
                    }

                    rect.finishParser();
                } else if ("circle".equals(tag)) {
                    SvgCircleElement circle = new SvgCircleElement();

                    SvgCircleParser.parse(parser, circle);

                    if (currentGroup == null) {
                        svg.addElement(circle);
                    } else {
                        currentGroup.getChildrens().add(circle);
                        circle.setParent(currentGroup);
                    }

                    circle.finishParser();
                } else if ("ellipse".equals(tag)) {
                    SvgEllipseElement ellipse = new SvgEllipseElement();

                    SvgEllipseParser.parse(parser, ellipse);

                    if (currentGroup == null) {
                        svg.addElement(ellipse);
                    } else {
                        currentGroup.getChildrens().add(ellipse);
                        ellipse.setParent(currentGroup);
                    }

                    ellipse.finishParser();
                } else if ("line".equals(tag)) {
                    SvgLineElement line = new SvgLineElement();
                    SvgLineParser.parse(parser, line);

                    if (currentGroup == null) {
                        svg.addElement(line);
                    } else {
                        currentGroup.getChildrens().add(line);
                        line.setParent(currentGroup);
                    }

                    line.finishParser();
                } else if ("polyline".equals(tag)) {
                    SvgPolylineElement polyline = new SvgPolylineElement();

                    SvgPolylineParser.parse(parser, polyline);

                    if (currentGroup == null) {
                        svg.addElement(polyline);
                    } else {
                        currentGroup.getChildrens().add(polyline);
                        polyline.setParent(currentGroup);
                    }

                    polyline.finishParser();
                } else if ("polygon".equals(tag)) {
                    SvgPolygonElement polygon = new SvgPolygonElement();
                    SvgPolygonParser.parse(parser, polygon);
                    if (currentGroup == null) {
                        svg.addElement(polygon);
                    } else {
                        currentGroup.getChildrens().add(polygon);
                        polygon.setParent(currentGroup);
                    }
                    polygon.finishParser();
                } else if ("textArea".equals(tag)) {
                    // Tag matching is case-sensitive, so only the exact name textArea is read.
                    SVGTextareaElement textArea = new SVGTextareaElement();
                    SvgTextElementParser.parse(parser, textArea);
                    if (currentGroup == null) {
                        svg.addElement(textArea);
                    } else {
                        currentGroup.getChildrens().add(textArea);
                        textArea.setParent(currentGroup);
                    }
                    textArea.finishParser();
                } else if ("image".equals(tag)) {
                    SvgImageElement svgImage = new SvgImageElement();

                    SvgImageParser.parse(parser, svgImage);

                    if (currentGroup == null) {
                        svg.addElement(svgImage);
                    } else {
                        currentGroup.getChildrens().add(svgImage);
                        svgImage.setParent(currentGroup);
                    }

                    svgImage.finishParser();
                } else if ("audio".equals(tag)) {
                    SvgAudioElement svgAudio = new SvgAudioElement();

                    SvgAudioParser.parse(parser, svgAudio);

                    // For audio, finishParser runs before the element is attached and given a
                    // parent.
                    svgAudio.finishParser();

                    if (currentGroup == null) {
                        svg.addElement(svgAudio);
                    } else {
                        currentGroup.getChildrens().add(svgAudio);
                        svgAudio.setParent(currentGroup);
                    }
                } else if ("g".equals(tag)) {
                    SvgGroupElement group = new SvgGroupElement();
                    // The group is parsed and attached to its enclosing group before it becomes
                    // current, so nested groups form a tree.
                    SvgGroupParser.parse(parser, group);
                    if (currentGroup == null) {
                        svg.addElement(group);
                    } else {
                        currentGroup.getChildrens().add(group);
                        group.setParent(currentGroup);
                    }

                    // following elements are added to this group
                    currentGroup = group;
                    openGroups.add(group);
                    // The children list is reset before finishParser; later elements fill it until
                    // the matching end tag.
                    currentGroup.setChildens(new ArrayList<>());
                    currentGroup.finishParser();
                }
                break;
            case XmlPullParser.END_TAG:
                // Only g end tags change the nesting, and one arriving with an empty stack is
                // ignored. After a pop, the enclosing group, or the root when none is left,
                // receives the next elements.
                if ("g".equals(parser.getName()) && !openGroups.isEmpty()) {
                    openGroups.remove(openGroups.size() - 1);
                    currentGroup = openGroups.isEmpty() ? null : openGroups.get(openGroups.size() - 1);
                }
                break;
            default:
                break;
            }
            // Text, comments and end tags other than g only advance the parser.
            eventType = parser.next();
        }
        // Unknown tags add nothing, though known tags inside them are still read at the enclosing
        // level.
        return svg;
    }
}
