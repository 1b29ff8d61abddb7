/*
 * Text area element: a box at x, y with width and height, plus font and alignment settings and the
 * text itself. toXml writes a textArea tag whose style comes from getStyle, followed by leftover
 * attributes and the text. draw wraps the text to the box width with StaticLayout, drawing an
 * optional stroke pass under a fill pass. translate moves the box and rebuilds the rectangular
 * path.
 */
package com.syvilor.elements;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;

public class SvgText extends SvgElement {

    /**
     * x and y are the box's top-left corner; width is the wrap width in draw, while height is used
     * only for the path and the XML.
     */
    float x, y, width, height;

    String fontFamily = null; // font-family

    String textAlign = null; // text-align: start, center, right, end

    String fontWeight = null; // font-weight: Bold

    String fontStyle = null; // font-style: italic

    float fontSize; // font-size

    String text = null;

    @Override
    public void copyFrom(SvgElement elem) {
        super.copyFrom(elem);
        // Cast means elem must be an SvgText.
        SvgText node = (SvgText) elem;
        x = node.x;
        y = node.y;
        width = node.width;
        height = node.height;
        fontFamily = node.fontFamily;
        textAlign = node.textAlign;
        fontWeight = node.fontWeight;
        fontStyle = node.fontStyle;
        fontSize = node.fontSize;
        text = node.text;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public SvgElementType getType() {
        return SvgElementType.svgText;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float h) {
        this.height = h;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float w) {
        this.width = w;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String familyName) {
        this.fontFamily = familyName;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String text) {
        this.textAlign = text;
        // Null becomes "start"; a field never set stays null, which draw also treats as start.
        if (this.textAlign == null)
            this.textAlign = "start";
    }

    public void setFontStyle(String style) {
        this.fontStyle = style;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public void setFontWeight(String weight) {
        this.fontWeight = weight;
    }

    public String getFontWeight() {
        return fontWeight;
    }

    public float getFontSize() {
        // Non-positive sizes read as 13, but setFontSize maps them to 20, so 13 appears only while
        // the size was never set: a fresh object gives 13, setFontSize(-1) gives 20.
        if (fontSize <= 0)
            return 13;
        else
            return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
        if (this.fontSize <= 0)
            this.fontSize = 20;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getStyle() {

        StringBuffer buf = new StringBuffer();

        String strokeColor = "none";
        // Stroke colour is written only when there is both a width and a colour; otherwise "none".
        if (getStrokeWidth() > 0 && getColor() != null)
            strokeColor = SvgColorUtil.toColorString(getColor());

        // Fill falls back to the stroke colour when no fill is set.
        String fillColor = SvgColorUtil.toColorString(getFillColor() != null ? getFillColor() : getColor());
        // Alpha 0–255 maps to 0–1, for example 128 gives 0.501961 under %f; Locale.US keeps the
        // decimal point a dot.
        float opacityFill = getAlpha().intValue() / 255.0F;
        // Font size is truncated for %d, so 14.7 is written as 14.
        buf.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;font-family:%s;font-weight:%s;font-style:%s;font-size:%d;text-align:%s\"",
                fillColor, strokeColor, opacityFill, getFontFamily(), getFontWeight(), getFontStyle(),
                (int) getFontSize(), getTextAlign()));

        return buf.toString();
    }

    @Override
    public String getExtraAttributes() {
        //exclude all known attributes
        if (attributes == null || attributes.size() == 0) {
            return "";
        } else {
            // Removes these keys from the attributes map itself, because toXml writes x, y, width
            // and height explicitly.
            attributes.remove("x");
            attributes.remove("y");
            attributes.remove("width");
            attributes.remove("height");
            if (attributes.size() == 0) {
                return "";
            }
        }
        Boolean bFirst = true;
        StringBuffer buf = new StringBuffer();
        for (Map.Entry entry : attributes.entrySet()) {
            Object key = entry.getKey();
            String value = (String) entry.getValue();
            if (bFirst) {
                bFirst = false;
                buf.append(String.format(" %s=\"%s\" ", key, value));
            } else {
                buf.append(String.format("%s=\"%s\" ", key, value));
            }
        }

        return buf.toString();
    }

    @Override
    public String toXml() {
        StringBuffer buf = new StringBuffer();

        // Box values are truncated to whole numbers, so 10.9 becomes 10.
        buf.append(String.format("<textArea x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" ", (int) x,
                (int) y, (int) width, (int) height));

        buf.append(this.getStyle());
        String extraString = this.getExtraAttributes();
        if (extraString.length() > 0) {
            buf.append(" ").append(extraString);
        }
        buf.append(">");

        String text = this.getText();
        // Null or empty text gives an empty element body.
        if (!TextUtils.isEmpty(text)) {
            buf.append(org.a.b.b.c.a(text));
        }
        buf.append("</textArea>");
        return buf.toString();
    }

    @Override
    public void updatePath() {
        if (null == shapePath)
            shapePath = new Path();
        else
            shapePath.rewind();
        // Path is the text box rectangle.
        shapePath.addRect(x, y, x + width, y + height, Path.Direction.CCW);
        this.applyPath(shapePath);
    }

    public boolean isBold() {
        // Case-insensitive match on "bold" only, so a numeric weight such as "700" is not bold.
        return "Bold".equalsIgnoreCase(this.fontWeight);
    }

    public boolean isItalic() {
        return "italic".equalsIgnoreCase(this.fontStyle);
    }

    @Override
    public void draw(Canvas canvas) {

        if (!this.isVisible()) {
            return;
        }

        // Nothing is drawn without a positive wrap width or any text.
        if (this.width <= 0)
            return;

        if (TextUtils.isEmpty(this.text)) {
            return;
        }

        if (this.shapePath == null)
            this.updatePath();
        // updatePath has just assigned the path, so only an empty rectangle is rejected here.
        if (this.shapePath.isEmpty())
            return;

        int style = Typeface.NORMAL;
        if (isBold() && isItalic())
            style = Typeface.BOLD_ITALIC;
        else if (isBold()) {
            style = Typeface.BOLD;
        } else if (isItalic()) {
            style = Typeface.ITALIC;
        }

        TextPaint textPaint = new TextPaint();

        boolean nStrokeWidth = false;

        // fill color
        Integer fillColor = getFillColor();
        if (fillColor == null)
            fillColor = getColor();

        if (fillColor != null)
            textPaint.setColor(fillColor);
        // A stroke pass is added only when a stroke colour exists and the width is positive.
        if (getColor() != null && getStrokeWidth() > 0)
            nStrokeWidth = true;

        // font family
        if (this.fontFamily != null && !this.fontFamily.equals("")) {
            // With a named family, bold and italic are also simulated by fake bold and a -0.25
            // skew; without one, Typeface.DEFAULT is used and the bold and italic style is not
            // applied.
            textPaint.setTypeface(Typeface.create(this.fontFamily, style));
            textPaint.setFakeBoldText(this.isBold());
            final float TEXT_SKEW_X_NATIVE = -0.25f;
            textPaint.setTextSkewX(isItalic() ? TEXT_SKEW_X_NATIVE : 0);

        } else {
            textPaint.setTypeface(Typeface.DEFAULT);
        }

        textPaint.setTextSize(getFontSize());
        textPaint.setAntiAlias(true);

        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        // "start", "center" and "right" are matched case-sensitively and "end" case-insensitively;
        // any other value stays ALIGN_NORMAL.
        if(textAlign == null)
            alignment = Layout.Alignment.ALIGN_NORMAL;
        else if (textAlign.equals("start"))
            alignment = Layout.Alignment.ALIGN_NORMAL;
        else if (textAlign.equals("center"))
            alignment = Layout.Alignment.ALIGN_CENTER;
        else if (textAlign.equals("right"))
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        else if(textAlign.equalsIgnoreCase("end"))
            alignment = Layout.Alignment.ALIGN_OPPOSITE;


        float tmpBoxWidth = this.width;
        // Outline pass, drawn first in the stroke colour so the fill pass lands on top; both
        // layouts share one width, so lines break the same way.
        if (nStrokeWidth) {
            textPaint.setStyle(Paint.Style.STROKE);

            textPaint.setStrokeWidth(this.getStrokeWidth());
            textPaint.setColor(this.getColor());

            // Width is truncated to int for the layout, so 120.9 wraps at 120 pixels.
            StaticLayout layout = new StaticLayout(text, textPaint, (int) tmpBoxWidth, alignment, 1.0F, 0.0F, true);
            canvas.save();
            // Shifts the origin to the box's top-left; save and restore keep the caller's canvas
            // transform intact.
            canvas.translate(this.x, this.y);
            layout.draw(canvas);
            canvas.restore();
        }

        canvas.save();

        textPaint.setStyle(Paint.Style.FILL);
        // Colour is reset because the stroke pass changed it to the stroke colour.
        if (fillColor != null)
            textPaint.setColor(fillColor);

        StaticLayout layoutFill = new StaticLayout
                (
                        text, textPaint,
                        (int) tmpBoxWidth,
                        alignment,
                        1.0F,
                        0.0F,
                        true //boolean includepad
                );

        canvas.translate(this.x, this.y);
        layoutFill.draw(canvas);
        canvas.restore();
    }

    @Override
    public void translate(float dx, float dy) {
        this.x += dx;
        this.y += dy;
        // Rebuilt so the path follows the moved box.
        updatePath();
    }
}
