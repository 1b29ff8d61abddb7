/*
 * Turns an SVG string into an ElementList in one pass over pull-parser events. Each recognised
 * start tag other than svg builds one element and applies id, style and leftover attributes
 * through SvgStyleReader. It then fills in any geometry from attributes, reading missing numbers
 * as 0, attaches the element and calls updatePath. Path d and points strings are handed, along
 * with a handler bound to the new element, to fresh i or k objects. Group transforms go through
 * applyTransform, while image transforms are read inline. Unrecognised tags create nothing, but
 * their children are still visited.
 */
package com.syvilor.element.parser;

import android.graphics.PointF;

import com.syvilor.element.AudioElement;
import com.syvilor.element.CircleElement;
import com.syvilor.element.ElementList;
import com.syvilor.element.GroupElement;
import com.syvilor.element.ImageElement2;
import com.syvilor.element.PolygonShape;
import com.syvilor.element.PolylineShape;
import com.syvilor.element.RectShape;
import com.syvilor.element.SvgEllipse;
import com.syvilor.element.SvgElement;
import com.syvilor.element.SvgLine;
import com.syvilor.element.SvgPath;
import com.syvilor.element.TextElement2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.a.b.i;
import org.apache.a.b.k;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Builds an ElementList from SVG markup. Elements outside any g are added at top level, and the
 * others are attached to the innermost group still open.
 */
public class SvgParser extends AttributeReader {
	/**
	 * Style comes first, then the transform attribute: spaces are removed and it is split at each
	 * ')', so "scale(2) rotate(30,5,5)" yields "scale(2" and "rotate(30,5,5". Only scale and
	 * rotate are read, and a scale keeps just its first factor.
	 */
	public static void applyTransform(XmlPullParser parser, GroupElement group) {
		SvgStyleReader.applyStyle(parser, group);

		String transform = getAttribute(parser, "transform");
		if (transform != null) {
			transform = transform.replace(" ", "");

			String[] transformParam = transform.split("\\)");
			for (String singleTransform : transformParam) {
				if (singleTransform.startsWith("transform(")) {
					// translations are not applied to groups
					continue;
				}
				if (singleTransform.startsWith("scale(")) {
					singleTransform = singleTransform.replace("scale(", "");
					singleTransform = singleTransform.replace(")", "");
					String[] scaleParam = singleTransform.split(",");
					if (scaleParam.length > 0) {
						// A non-numeric value throws NumberFormatException out of parse.
						group.setScale(Float.parseFloat(scaleParam[0]));
					} else {
						group.setScale(0);
					}
				} else if (singleTransform.startsWith("rotate")) {
					singleTransform = singleTransform.replace("rotate(", "");
					singleTransform = singleTransform.replace(")", "");

					String[] rotateParam = singleTransform.split(",");
					if (rotateParam.length > 0) {
						group.setRotateAngle(Float.parseFloat(rotateParam[0]));
					} else {
						group.setRotateAngle(0);
					}
					// A centre needs both values after the angle and is truncated to whole
					// numbers: rotate(30,5.7,2.2) gives (5,2); with fewer values it is (0,0).
					if (rotateParam.length >= 3) {
						PointF p = new PointF((int) Float.parseFloat(rotateParam[1]), (int) Float.parseFloat(rotateParam[2]));
						group.setCenter(p);
					} else {
						group.setCenter(new PointF(0, 0));
					}
				}
			}
		}
	}

	public static ElementList parse(String xml) throws XmlPullParserException, IOException {
		// The text is encoded as UTF-8, and the parser is told the same encoding below.
		return parseStream(new ByteArrayInputStream(xml.getBytes("UTF8")));
	}

	private static ElementList parseStream(InputStream inputStream)
			throws XmlPullParserException, IOException {
		ElementList svgimage = new ElementList();
		// A new factory and parser are made on each call, so nothing is shared between calls.
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

		XmlPullParser parser = factory.newPullParser();
		parser.setInput(inputStream, "utf-8");
		int evtType = parser.getEventType();
		// rootGroup is the innermost open group, or null at top level; openGroups is the stack of
		// unclosed groups, whose last entry is always rootGroup.
		GroupElement rootGroup = null;
		ArrayList<GroupElement> openGroups = new ArrayList<GroupElement>();
		// Only start tags create elements. A g end tag returns to the enclosing group; every other
		// event just advances the parser.
		while (evtType != XmlPullParser.END_DOCUMENT) {
			if (evtType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("svg".equals(name)) {
					float width = getFloatAttribute(parser, "width");
					float height = getFloatAttribute(parser, "height");
				} else if ("path".equals(name)) {
					SvgPath path = new SvgPath();
					SvgStyleReader.applyStyle(parser, path);

					String d = getAttribute(parser, "d");
					PathSegmentHandler handler = new PathSegmentHandler(path);
					i parseDrawString = new i();
					parseDrawString.a(handler);
					parseDrawString.a(d);

					if (rootGroup == null) {
						// At top level the element goes straight into the list; inside a group it
						// joins the group's children and records that group as its parent.
						svgimage.addElement(path);
					} else {
						rootGroup.getChildren().add(path);
						path.setParent(rootGroup);
					}
					// Runs after style, geometry and parent are set, as it does for every element
					// except audio.
					path.updatePath();
				} else if ("rect".equals(name)) {
					RectShape rect = new RectShape();
					SvgStyleReader.applyStyle(parser, rect);

					// Absent attributes read as 0, so a rect without width has zero width.
					rect.setLeft(getFloatAttributeOrZero(parser, "x"));
					rect.setTop(getFloatAttributeOrZero(parser, "y"));
					rect.setWidth(getFloatAttributeOrZero(parser, "width"));
					rect.setHeight(getFloatAttributeOrZero(parser, "height"));
					rect.setCornerRx(getFloatAttributeOrZero(parser, "rx"));
					rect.setCornerRy(getFloatAttributeOrZero(parser, "ry"));

					// A missing corner radius copies the other: rx absent and ry=4 gives 4 and 4;
					// both 0 keeps square corners.
					if (rect.getCornerRx() == 0 && rect.getCornerRy() > 0) {
						rect.setCornerRx(rect.getCornerRy());
					}
					if (rect.getCornerRy() == 0 && rect.getCornerRx() > 0) {
						rect.setCornerRy(rect.getCornerRx());
					}
					if (rootGroup == null) {
						svgimage.addElement(rect);
					} else {
						rootGroup.getChildren().add(rect);
						rect.setParent(rootGroup);
					}
					rect.updatePath();
				} else if ("circle".equals(name)) {
					CircleElement circle = new CircleElement();
					SvgStyleReader.applyStyle(parser, circle);

					circle.setCenterX(getFloatAttributeOrZero(parser, "cx"));
					circle.setCenterY(getFloatAttributeOrZero(parser, "cy"));
					circle.setRadius(getFloatAttributeOrZero(parser, "r"));

					if (rootGroup == null) {
						svgimage.addElement(circle);
					} else {
						rootGroup.getChildren().add(circle);
						circle.setParent(rootGroup);
					}
					circle.updatePath();
				} else if ("ellipse".equals(name)) {
					SvgEllipse ellipse = new SvgEllipse();
					SvgStyleReader.applyStyle(parser, ellipse);

					ellipse.setCx(getFloatAttributeOrZero(parser, "cx"));
					ellipse.setCy(getFloatAttributeOrZero(parser, "cy"));
					ellipse.setRx(getFloatAttributeOrZero(parser, "rx"));
					ellipse.setRy(getFloatAttributeOrZero(parser, "ry"));

					if (rootGroup == null) {
						svgimage.addElement(ellipse);
					} else {
						rootGroup.getChildren().add(ellipse);
						ellipse.setParent(rootGroup);
					}
					ellipse.updatePath();
				} else if ("line".equals(name)) {
					SvgLine line = new SvgLine();
					SvgStyleReader.applyStyle(parser, line);

					line.setX1(getFloatAttributeOrZero(parser, "x1"));
					line.setY1(getFloatAttributeOrZero(parser, "y1"));
					line.setX2(getFloatAttributeOrZero(parser, "x2"));
					line.setY2(getFloatAttributeOrZero(parser, "y2"));

					if (rootGroup == null) {
						svgimage.addElement(line);
					} else {
						rootGroup.getChildren().add(line);
						line.setParent(rootGroup);
					}
					line.updatePath();
				} else if ("polyline".equals(name)) {
					PolylineShape polyline = new PolylineShape();
					SvgStyleReader.applyStyle(parser, polyline);

					String points = getAttribute(parser, "points");
					PolylinePointHandler handler = new PolylinePointHandler(polyline);
					k point = new k();
					point.a(handler);
					point.a(points);

					if (rootGroup == null) {
						svgimage.addElement(polyline);
					} else {
						rootGroup.getChildren().add(polyline);
						polyline.setParent(rootGroup);
					}
					polyline.updatePath();
				} else if ("polygon".equals(name)) {
					PolygonShape polygon = new PolygonShape();
					SvgStyleReader.applyStyle(parser, polygon);

					String points = getAttribute(parser, "points");
					PolygonPointHandler handler = new PolygonPointHandler(polygon);
					k point = new k();
					point.a(handler);
					point.a(points);
					if (rootGroup == null) {
						svgimage.addElement(polygon);
					} else {
						rootGroup.getChildren().add(polygon);
						polygon.setParent(rootGroup);
					}
					polygon.updatePath();
				} else if ("textArea".equals(name)) {
					TextElement2 text = new TextElement2();
					SvgStyleReader.applyStyle(parser, text);
					text.setX(getFloatAttributeOrZero(parser, "x"));
					text.setY(getFloatAttributeOrZero(parser, "y"));
					text.setWidth(getFloatAttributeOrZero(parser, "width"));
					text.setHeight(getFloatAttributeOrZero(parser, "height"));

					// Font settings come from the style set by applyStyle just above, not from
					// attributes.
					SvgElement.Style style = text.getStyle();
					text.setFontName(style.getStyleValue("font-family"));
					text.setFontWeight(style.getStyleValue("font-weight"));
					text.setAlign(style.getStyleValue("text-align"));
					text.setFontStyle(style.getStyleValue("font-style"));
					// "14px" becomes 14; a value such as "14.5" or "1em" fails parseInt and falls
					// back to 12; with no font-size the setter is not called.
					if (style.getStyleValue("font-size") != null) {
						String font = style.getStyleValue("font-size");
						if (font.endsWith("px")) {
							font = font.substring(0, font.length() - 2);
						}
						try {
							text.setFontSize(Integer.parseInt(font));
						} catch (NumberFormatException e) {
							text.setFontSize(12);
						}
					}
					text.setFillColor(style.getColor("fill"));
					text.setStrokeColor(style.getColor("stroke"));
					String contents = null;
					try {
						// nextText reads the text and leaves the parser on this element's end tag,
						// so the next() at the end of the loop moves past it; on failure contents
						// stays null.
						contents = parser.nextText();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					text.setContents(contents);
					if (rootGroup == null) {
						svgimage.addElement(text);
					} else {
						rootGroup.getChildren().add(text);
						text.setParent(rootGroup);
					}
					text.updatePath();
				} else if ("image".equals(name)) {
					ImageElement2 image = new ImageElement2();
					SvgStyleReader.applyStyle(parser, image);
					image.setX(getFloatAttributeOrZero(parser, "x"));
					image.setY(getFloatAttributeOrZero(parser, "y"));
					image.setWidth(getFloatAttributeOrZero(parser, "width"));
					image.setHeight(getFloatAttributeOrZero(parser, "height"));
					// xlink:href is preferred, and plain href is the fallback.
					image.setHref(getAttribute(parser, "xlink:href"));
					if (image.getHref() == null) {
						image.setHref(getAttribute(parser, "href"));
					}

					image.setLocalLink(getAttribute(parser, "localLink"));

					// Unlike groups, images honour transform(tx,ty): transform(10,5) on x=2, y=3
					// gives x=12, y=8, and a single value shifts only x. Offsets must be integers,
					// or parseInt throws.
					String transform = getAttribute(parser, "transform");
					if (transform != null) {
						transform = transform.replace(" ", "");

						String[] transformParam = transform.split("\\)");
						for (String singleTransform : transformParam) {
							if (singleTransform.startsWith("transform(")) {
								singleTransform = singleTransform.replace("transform(", "");
								singleTransform = singleTransform.replace(")", "");
								String[] transforms = singleTransform.split(",");
								if (transforms.length == 2) {
									image.setX(image.getX() + Integer.parseInt(transforms[0]));
									image.setY(image.getY() + Integer.parseInt(transforms[1]));
								} else if (transforms.length == 1) {
									image.setX(image.getX() + Integer.parseInt(transforms[0]));
								}
							} else if (!singleTransform.startsWith("scaleTo(") && singleTransform.startsWith("rotate")) {
								singleTransform = singleTransform.replace("rotate(", "");
								singleTransform = singleTransform.replace(")", "");
								String[] rotateParam = singleTransform.split(",");
								// The centre uses x and y after any earlier shift in the same
								// attribute: x=0 and width=100, then transform(10,0) rotate(45),
								// gives a centre x of 60.
								image.setCenter(new PointF(image.getX() + image.getWidth() / 2.0F,
										image.getY() + image.getHeight() / 2.0F));
								if (rotateParam.length > 0) {
									// The angle is truncated, so 45.9 becomes 45.
									image.setRotation((int) Float.parseFloat(rotateParam[0]));
								}
							}
						}
					}
					if (rootGroup == null) {
						svgimage.addElement(image);
					} else {
						rootGroup.getChildren().add(image);
						image.setParent(rootGroup);
					}
					image.updatePath();
				} else if ("audio".equals(name)) {
					AudioElement audio = new AudioElement();
					SvgStyleReader.applyStyle(parser, audio);
					// A missing audio-level gives volume 0.
					audio.setVolume(getFloatAttributeOrZero(parser, "audio-level"));

					if (getAttribute(parser, "xlink:href") != null) {
						audio.setLink(getAttribute(parser, "xlink:href"));
					} else if (getAttribute(parser, "href") != null) {
						audio.setLink(getAttribute(parser, "href"));
					}

					audio.setMimeType(getAttribute(parser, "type"));

					// Here updatePath runs before the element is attached, unlike the other tags.
					audio.updatePath();
					if (rootGroup == null) {
						svgimage.addElement(audio);
					} else {
						rootGroup.getChildren().add(audio);
						audio.setParent(rootGroup);
					}
				} else if ("g".equals(name)) {
					GroupElement group = new GroupElement();

					// Applies the group's style as well as its scale and rotation.
					applyTransform(parser, group);
					if (rootGroup == null) {
						svgimage.addElement(group);
					} else {
						rootGroup.getChildren().add(group);
						group.setParent(rootGroup);
					}
					// From here on, every element, including later groups, is added under this
					// group until it closes or another g opens.
					rootGroup = group;
					openGroups.add(group);
					// Children added while this group is innermost go into this new list.
					group.setChildren(new ArrayList<SvgElement>());
					group.updatePath();
				}
			} else if (evtType == XmlPullParser.END_TAG && "g".equals(parser.getName()) && !openGroups.isEmpty()) {
				// Pops the closed group and falls back to its enclosing open group, or to top
				// level; e.g. after <g A><g B></g>, rootGroup is A. A stray </g> with nothing open
				// is ignored by the isEmpty check.
				openGroups.remove(openGroups.size() - 1);
				rootGroup = openGroups.isEmpty() ? null : openGroups.get(openGroups.size() - 1);
			}
			// Every event advances here, including the end tag that a textArea's nextText stopped
			// on.
			evtType = parser.next();
		}
		return svgimage;
	}
}
