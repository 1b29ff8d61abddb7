/*
 * Models a rectangular text box with position, size, font settings and text, writes it as an SVG
 * textArea tag and paints it on an Android Canvas. draw first calls applyTextPaint to set up the
 * TextPaint from the font fields and colors, then wraps the text with StaticLayout inside the box,
 * stroking the outline before the fill. move and scale change the geometry, rebuild the rectangle
 * path and copy the new geometry into the placeholder element that reset stores in shader.
 * toTagData and fromTagData convert the style to and from a TextTagData.
 */
package com.syvilor.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.model.TextTagData;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class TextElement2 extends SvgElement {

	float x;

	float y;

	float width;

	float height;

	String fontName = null;

	String align = null;
	private String fontWeight = null;
	private String fontStyle = null;

	/**
	 * Zero or less means unset, in which case getFontSize reports 13.
	 */
	private float fontSize;

	String contents = null;

	protected Paint backgroundPaint;

	protected Paint strokePaint;

	protected TextPaint textPaint;

	private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

	/**
	 * Set by applyTextPaint when a stroke color and a positive stroke width are both present; draw
	 * then paints an outline pass.
	 */
	private boolean hasStroke;

	/**
	 * When true, draw moves the text down to center its measured bounds within height.
	 */
	private boolean verticalCenter = false;

	/**
	 * Corner radius of the grey rounded background rectangle.
	 */
	protected int cornerRadius = 20;

	protected boolean autoWidth = false;// auto grow text width as the text grow

	/**
	 * When true, draw shortens text wider than the box and ends it with an ellipsis.
	 */
	protected boolean clipText = false;

	@Override
	public Object clone() throws CloneNotSupportedException {

		return super.clone();
	}

	@Override
	public final void copyFrom(final SvgElement another) {

		super.copyFrom(another);
		// another must be a TextElement2, or the cast throws ClassCastException. Only geometry,
		// font fields, contents and verticalCenter are copied; the paints and the other flags keep
		// this element's own values.
		final TextElement2 tmp = (TextElement2) another;
		x = tmp.x;
		y = tmp.y;
		width = tmp.width;
		height = tmp.height;

		fontName = tmp.fontName;
		align = tmp.align;
		fontWeight = tmp.fontWeight;
		fontStyle = tmp.fontStyle;
		fontSize = tmp.fontSize;
		contents = tmp.contents;

		verticalCenter = tmp.verticalCenter;
	}

	@Override
	public final ElementType getType() {

		return ElementType.svgText;
	}

	public final float getX() {

		return x;
	}

	public final void setX(final float value) {

		x = value;
	}

	public final float getY() {

		return y;
	}

	public final void setY(final float value) {

		y = value;
	}

	public final float getHeight() {

		return height;
	}

	public void setHeight(final float value) {

		height = value;
	}

	public void setWidth(final float value) {

		width = value;
	}

	public final void setFontName(final String name) {

		fontName = name;

	}

	public final void setAlign(final String value) {

		// A null value is stored as "start". "start", "center" and "right" must match exactly
		// while "end" ignores case; any other value keeps the previous alignment, though align
		// still holds the new string.
		align = value;
		if (align == null) {
			align = "start";
		}
		if (align == null) {
			alignment = Layout.Alignment.ALIGN_NORMAL;
		} else if (align.equals("start")) {
			alignment = Layout.Alignment.ALIGN_NORMAL;
		} else if (align.equals("center")) {
			alignment = Layout.Alignment.ALIGN_CENTER;
		} else if (align.equals("right")) {
			alignment = Layout.Alignment.ALIGN_OPPOSITE;
		} else if (align.equalsIgnoreCase("end")) {
			alignment = Layout.Alignment.ALIGN_OPPOSITE;
		}

	}

	public final void setFontStyle(final String style) {

		fontStyle = style;
	}

	public final void setFontWeight(final String weight) {

		fontWeight = weight;
	}

	public final float getFontSize() {

		// 13 is reported while unset, whereas setFontSize replaces a zero or negative size with
		// 20.
		if (fontSize <= 0) {
			return 13;
		}
		return fontSize;
	}

	public final void setFontSize(final float weight) {

		fontSize = weight;
		if (fontSize <= 0) {
			fontSize = 20;
		}
	}

	public final String getContents() {

		return contents;
	}

	public void setContents(String text) {

		contents = text;
	}

	@Override
	public final String getStyleString() {

		final StringBuffer buffer = new StringBuffer();

		String strokeStr = "none";
		// The stroke is written only with a positive width and a color that is not
		// Integer.MIN_VALUE, which is treated as no color. Fill always has a value because
		// getFillColor defaults to black, and the font size is truncated to an int.
		if (getStrokeWidth() > 0 && getStrokeColor() != null && getStrokeColor().intValue() != Integer.MIN_VALUE) {
			strokeStr = Style.toRgbString(getStrokeColor());
		}

		buffer.append(String.format(
				Locale.US,
				"style=\"fill:%s;stroke:%s;stroke-width:%s;stroke-opacity:%f;font-family:%s;font-weight:%s;font-style:%s;font-size:%d;text-align:%s\"",
				Style.toRgbString(getFillColor()),
				strokeStr,
				getStrokeWidth() + "px",
				getAlpha() / 255.0f,
				emptyIfNull(fontName),
				emptyIfNull(fontWeight),
				emptyIfNull(fontStyle),
				(int) getFontSize(),
				emptyIfNull(align)));

		return buffer.toString();
	}

	private static String emptyIfNull(final String s) {

		if (s == null) {
			return "";
		}
		return s;
	}

	@Override
	public final String getAttributeString() {

		if (attributes == null) {
			return "";
		}

		if (attributes.size() == 0) {
			return "";
		}

		// The geometry keys are removed from the element's own map, permanently, because toSvg
		// writes the geometry itself.
		attributes.remove("x");
		attributes.remove("y");
		attributes.remove("width");
		attributes.remove("height");

		if (attributes.size() == 0) {
			return "";
		}

		// The first entry gets a leading space and every entry a trailing one, so entries a=1 and
		// b=2 give ' a="1" b="2" '. Each value is cast to String, so a non-string value throws.
		Boolean bFirstOne = true;
		final StringBuffer buffer = new StringBuffer();
		final Iterator iter = attributes.entrySet().iterator();
		while (iter.hasNext()) {
			final Map.Entry entry = (Map.Entry) iter.next();
			final Object key = entry.getKey();
			final Object value = entry.getValue();

			if (bFirstOne) {
				bFirstOne = false;
				buffer.append(String.format(Locale.US, " %s=\"%s\" ", key, (String) value));
			} else {
				buffer.append(String.format(Locale.US, "%s=\"%s\" ", key, (String) value));
			}
		}

		return buffer.toString();
	}

	@Override
	public final String toSvg() {

		StringBuffer buffer = new StringBuffer();
		// Geometry is truncated to ints, so an x of 10.7 is written as 10.
		buffer.append(String.format(Locale.US, "<textArea x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" ", (int) x, (int) y, (int) width, (int) height));
		buffer.append(getStyleString());

		final String otherAttirbutes = getAttributeString();
		if (otherAttirbutes.length() > 0) {
			buffer.append(" ");
			buffer.append(otherAttirbutes);
		}

		buffer.append(">");
		// Contents are XML-escaped so characters such as < and & cannot break the tag.
		if (!TextUtils.isEmpty(contents)) {
			buffer.append(StringEscapeUtils.escapeXml(contents));
		}
		buffer.append("</textArea>");

		return buffer.toString();
	}

	@Override
	public final void updatePath() {

		// An existing Path is reused through rewind; the rectangle spans x to x+width and y to
		// y+height.
		if (path == null) {
			path = new Path();
		} else {
			path.rewind();
		}
		path.addRect(x, y, x + width, y + height, Path.Direction.CCW);
		setPath(path);

	}

	public final boolean isBold() {

		// The test ignores case, so the "bold" that fromTagData writes also counts.
		return "Bold".equalsIgnoreCase(fontWeight);
	}

	public final boolean isItalic() {

		return "italic".equalsIgnoreCase(fontStyle);
	}

	@Override
	public void draw(final Canvas canvas) {

		// The paint is set up before the visibility test, so hasStroke and the typeface are
		// current even when nothing is drawn.
		applyTextPaint();
		if (!isVisible()) {
			return;
		}
		if (width <= 0) {
			return;
		}

		if (TextUtils.isEmpty(contents)) {
			return;
		}

		if (path == null) {
			updatePath();
		}

		if (path.isEmpty()) {
			return;
		}

		final Rect boundRect = new Rect();
		textPaint.getTextBounds(contents, 0, contents.length(), boundRect);
		float measuredWidth = textPaint.measureText(contents);
		float yTranslate = y;
		// For a height of 100 and text bounds 20 high, the text starts 40 below y.
		if (verticalCenter) {
			yTranslate += (height - boundRect.height()) / 2.0f;
		}
		float textWidth = width;
		// With autoWidth the layout width is the measured text width plus 5, and width is ignored.
		if (autoWidth) {
			textWidth = measuredWidth + 5.0f;
		}

		// shorten the text with an ellipsis until it fits
		String drawContent = contents;
		// Drops one character at a time from the end and appends "...", measuring again each time;
		// if nothing fits, the loop ends at len 0 with just "...". With autoWidth the layout is
		// already wider than the text, so no clipping happens.
		if (clipText && measuredWidth > textWidth) {
			int len = drawContent.length();
			while (measuredWidth > textWidth && len > 0) {
				len--;
				drawContent = contents.substring(0, len) + "...";
				measuredWidth = textPaint.measureText(drawContent);
			}
		}

		// The outline pass runs first so the fill drawn after it lies on top.
		if (hasStroke) {
			textPaint.setStyle(Paint.Style.STROKE);
			textPaint.setStrokeWidth(getStrokeWidth());
			textPaint.setColor(getStrokeColor());
			final StaticLayout layout = new StaticLayout(drawContent, textPaint, (int) textWidth, alignment, 1.0f, 0.0f, true);
			canvas.save();
			canvas.translate(x, yTranslate);
			layout.draw(canvas);
			canvas.restore();

		}

		canvas.save();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(getFillColor());
		// StaticLayout wraps drawContent at textWidth truncated to an int; the canvas is
		// translated so layout coordinates start at the box's top-left corner.
		final StaticLayout layout = new StaticLayout(drawContent, textPaint, (int) textWidth, alignment, 1.0f, 0.0f, true);
		canvas.translate(x, yTranslate);
		layout.draw(canvas);
		canvas.restore();
	}

	protected final void applyTextPaint() {

		if (textPaint == null) {
			textPaint = new TextPaint();
		}

		// Both bold and italic give BOLD_ITALIC; otherwise whichever one is set, or NORMAL.
		int style = Typeface.NORMAL;
		if (isBold() && isItalic()) {
			style = Typeface.BOLD_ITALIC;
		} else if (isBold()) {
			style = Typeface.BOLD;
		} else if (isItalic()) {
			style = Typeface.ITALIC;
		}

		hasStroke = false;

		Integer textColor = null;
		if ((textColor = getFillColor()) == null) {
			textColor = getStrokeColor();
		}
		if (textColor != null) {
			textPaint.setColor(textColor.intValue());
		}

		if (getStrokeColor() != null && getStrokeWidth() > 0) {
			hasStroke = true;
		}

		// With a named font, bold and italic are also imitated with fake bold text and a -0.25
		// skew; the default font uses the style alone.
		if (fontName == null || fontName.equals("")) {
			textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
		} else {
			final Typeface typeface = Typeface.create(fontName, style);
			textPaint.setTypeface(typeface);
			textPaint.setFakeBoldText(isBold());
			textPaint.setTextSkewX(isItalic() ? -0.25f : 0f);
		}

		textPaint.setTextSize(getFontSize());
		textPaint.setAntiAlias(true);

	}

	@Override
	public void move(final float dx, final float dy) {

		// The path is rebuilt and the placeholder moved along so both follow the new position.
		x += dx;
		y += dy;
		updatePath();

		syncSignElement();
	}

	@Override
	public final void scale(final float factor) {

		super.scale(factor);
		// The font size scales with the box, so a factor of 2 turns a size of 13 into 26; an unset
		// size of 0 stays 0 and still reads as 13.
		x *= factor;
		y *= factor;
		width *= factor;
		height *= factor;
		fontSize *= factor;

		updatePath();

		syncSignElement();
	}

	protected Paint getBackgroundPaint() {

		// Created once, so the stroke width is read only at creation and later changes do not
		// reach it; the color is grey at alpha 64 of 255.
		if (backgroundPaint == null) {
			backgroundPaint = new Paint();
			backgroundPaint.setAntiAlias(true);
			backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			backgroundPaint.setStrokeWidth(getStrokeWidth());
			backgroundPaint.setColor(Color.GRAY);
			backgroundPaint.setAlpha(64);
		}
		return backgroundPaint;
	}

	@Override
	protected Paint createStrokePaint() {

		return strokePaint;
	}

	@Override
	public void drawWithHandles(final Canvas canvas) {

		// The background is painted first so the text lies over it.
		canvas.drawRoundRect(getBounds(), cornerRadius, cornerRadius, getBackgroundPaint());
		draw(canvas);

	}

	// Rebuilds the path and draws the background rectangle of this element
	public final void drawBackground(final Canvas canvas) {

		this.updatePath();
		canvas.drawRoundRect(getBounds(), cornerRadius, cornerRadius, getBackgroundPaint());
	}

	@Override
	public boolean isSelectable() {

		// Null or empty contents make the element unselectable.
		if (TextUtils.isEmpty(contents)) {
			return false;
		}
		return true;
	}

	@Override
	public AnnotationType getAnnotationType() {

		return AnnotationType.Text;
	}

	public final Typeface getTypeface() {

		// Builds a new TextTagData on every call to obtain the typeface from the current style.
		return toTagData().getTypeface();
	}

	public final void setVerticalCenter(final boolean value) {

		this.verticalCenter = value;
	}

	public final TextTagData toTagData() {

		final TextTagData textTagData = new TextTagData();
		textTagData.fontColor = getFillColor();
		textTagData.outlineColor = getStrokeColor();
		textTagData.isFontBold = isBold();
		textTagData.isFontItalic = isItalic();
		textTagData.fontName = this.fontName;
		textTagData.fontSize = getFontSize();
		// A null align is reported as "center" here, though setAlign stores null as "start".
		textTagData.align = (this.align == null) ? "center" : this.align;
		textTagData.strokeWidth = getStrokeWidth();
		return textTagData;
	}

	public final void fromTagData(final TextTagData textTagData) {

		setFillColor(textTagData.fontColor);
		// Integer.MIN_VALUE is treated like null, meaning no outline.
		if (textTagData.outlineColor == null || textTagData.outlineColor.intValue() == Integer.MIN_VALUE) {
			setStrokeColor(null);
		} else {
			setStrokeColor(textTagData.outlineColor);
		}
		// Written in lower case; isBold and isItalic ignore case, so these values round-trip.
		this.fontWeight = (textTagData.isFontBold ? "bold" : "normal");
		this.fontStyle = (textTagData.isFontItalic ? "italic" : "normal");
		setFontSize(textTagData.fontSize);
		this.fontName = textTagData.fontName;
		setAlign(textTagData.align);
		setStrokeWidth(textTagData.strokeWidth);
	}

	@Override
	public final Integer getFillColor() {

		// Never returns null: an unset fill reads as black.
		return super.getFillColor() == null ? Color.BLACK : super.getFillColor();
	}

	public final Highlight2 toSignDateElement() {

		// Both converters create a new element and fill it through its copyFrom with this element.
		final Highlight2 signDateElement = new Highlight2();
		signDateElement.copyFrom(this);
		return signDateElement;
	}

	public final TextElement toSignTextElement() {

		final TextElement signTextElement = new TextElement();
		signTextElement.copyFrom(this);
		return signTextElement;
	}

	// builds a grey placeholder element over this element's area
	@Override
	public final void reset() {

		final SelectionHandle svgSignElement = new SelectionHandle(this);
		svgSignElement.disableHandles(false);
		((TextElement2) svgSignElement).verticalCenter = false;

		// Geometry and font size are copied so the placeholder covers the same area; alignment is
		// fixed to start.
		svgSignElement.setFontSize(this.fontSize);
		svgSignElement.setX(this.x);
		svgSignElement.setY(this.y);
		svgSignElement.setWidth(this.width);
		svgSignElement.setHeight(this.height);
		svgSignElement.setAlign("start");

		//reset size
		svgSignElement.updatePath();

		svgSignElement.setFillColor(Color.parseColor("#646466"));
		svgSignElement.setStrokeWidth(0);

		// For orders 80 and 90 the placeholder's contents are cleared; any other order leaves
		// whatever contents it already has.
		switch (getOrder()) {
			case 80:
				AnnotationManager.getInstance();
				svgSignElement.setContents(null);
				break;
			case 90:
				AnnotationManager.getInstance();
				svgSignElement.setContents(null);
				break;
			default:
				break;
		}

		// Stored in shader, where syncSignElement finds it after move and scale.
		this.shader = svgSignElement;
	}

	// keeps the placeholder element in step with this element's geometry
	private void syncSignElement() {

		// Does nothing until reset has stored a placeholder; only geometry and font size are
		// synced, not colors or contents.
		if (this.shader != null) {
			final SelectionHandle svgSignElement = (SelectionHandle) this.shader;
			svgSignElement.setX(this.x);
			svgSignElement.setY(this.y);
			svgSignElement.setWidth(this.width);
			svgSignElement.setHeight(this.height);
			svgSignElement.setFontSize(this.fontSize);
		}
	}
}
