/*
 * Holds a text annotation as font name, text, integer bounds and alignment, weight and style
 * strings, kept in step with an attached SVG textarea element. setShape copies that element's
 * values into the fields, and setText and setBounds push new values back into the element when one
 * is attached. toSvg emits the attached element's own tag, or otherwise builds a textArea tag from
 * the fields, with getSvgStyle supplying the style attribute.
 */
package com.belrazo.binder.annot;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.am.svg.SvgElement;
import com.am.svg.SVGTextareaElement;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Text annotation. When an SVGTextareaElement shape is attached, the setters forward to it and toSvg uses the
 * shape's XML; otherwise the fields here are the source for toSvg.
 */
public class TextAnnotation extends BaseShape {
    private String fontName;
    private String text;
    private Rect bounds;

    public String textAlign = "start";	// Alignment: start, middle, end, inherit.
    public String fontWeight = "normal";	// Weight: normal, bold, bolder, lighter, number(x1x0).
    public String fontStyle = "normal";	// Style: normal, italic, oblique, inherit.

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public String getFontName() {
        return fontName;
    }

    public void setText(String text) {
        this.text = text;
        // Text reaches the SVGTextareaElement only when a shape is attached; otherwise it lives only in this
        // field.
        if (shape != null) {
            ((SVGTextareaElement) shape).setContents(text);
        }
    }

    public String getText() {
        return text;
    }

    /**
     * When a shape is attached, the new bounds is dereferenced, so null is only accepted while no
     * shape is attached.
     */
    public void setBounds(Rect bounds) {
        this.bounds = bounds;
        if (shape != null) {
            SVGTextareaElement textShape = (SVGTextareaElement) shape;
            textShape.setX(this.bounds.left);
            textShape.setY(this.bounds.top);
            textShape.setHeight(this.bounds.height());
            textShape.setWidth(this.bounds.width());
        }
    }

    public Rect getBounds3() {
        return bounds;
    }

    @Override
    public RectF getBounds() {
		// The first child shape's bounds take priority over the stored Rect. With neither, an
		// empty RectF is returned.
		if (getShapes().size() > 0) {
			return getShapes().get(0).getBounds();
		} else if (bounds == null) {
			return new RectF();
		} else {
			return new RectF(bounds);
		}
	}

    @Override
    public void applyAttributes(Hashtable<String, Object> attrs) {
        super.applyAttributes(attrs);
        Object temp;
        // Values are cast directly, so font color and weight must be Integer and font name a
        // String. The weight becomes the stroke width, which getSvgStyle writes as font-size.
        if ((temp = attrs.get("kBinderAnnotFontColorKey")) != null) {
            setStrokeColor((Integer) temp);
        }
        if ((temp = attrs.get("kBinderAnnotFontWeightKey")) != null) {
            setStrokeWidth((float) ((Integer) temp).intValue());
        }
        if ((temp = attrs.get("kBinderAnnotFontNameKey")) != null) {
            setFontName((String) temp);
        }
    }

    @Override
	public void setShape(SvgElement shape) {
		super.setShape(shape);
		// Any other element type is stored by the base class but leaves these fields untouched.
		if (!(shape instanceof SVGTextareaElement)) {
			return;
		}
		SVGTextareaElement textShape = (SVGTextareaElement) shape;
		this.text = textShape.getContents();
        this.fontName = textShape.getFontname();
		setStrokeColor(textShape.getStrokeColor());
		setStrokeWidth(textShape.getWeight());
		this.textAlign = textShape.getAlign();
        // Each coordinate is truncated separately, so x=10.7, y=5, width=20.9, height=8 gives
        // Rect(10, 5, 30, 13).
        this.bounds = new Rect((int)textShape.getX(), (int)textShape.getY(),
                (int) textShape.getWidth() + (int) textShape.getX(), (int) textShape.getHeight() + (int) textShape.getY());
        this.fontStyle = textShape.getFontStyle();
	}

    @Override
       public String getSvgStyle() {
        StringBuffer buffer = new StringBuffer();
        // Fill takes the stroke color and stroke is none. Opacity is divided by 255, so 128 prints
        // as 0.501961, and font-size is the stroke width truncated to an int.
        buffer.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;font-family:%s;font-weight:%s;font-style:%s;font-size:%d;text-align:%s\"", DrawUtils.toRgbString(getStrokeColor()), "none", getOpacity()/255.f , getFontName(), fontWeight, fontStyle, (int)getStrokeWidth(), textAlign));
        return buffer.toString();
	}

	@Override
	public boolean isTextual() {
	    return true;
	}

    @Override
	public String toSvg() {
		if (shape != null) {
            return shape.tagGenerate();
        }
        // A missing bounds is replaced in the field itself by an empty Rect, giving the tag zero
        // position and size.
        if (bounds == null) {
            bounds = new Rect();
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(String.format(Locale.US, "<textArea x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" ", bounds.left, bounds.top, bounds.right - bounds.left, bounds.bottom - bounds.top));
        buffer.append(getSvgStyle());
        buffer.append(">");
        if (!TextUtils.isEmpty(text)) {
            // Text is XML-escaped so markup characters cannot break the tag. Null or empty text
            // leaves the element empty.
            buffer.append(org.apache.commons.lang3.StringEscapeUtils.escapeXml(text));
        }
        buffer.append("</textArea>");

		return buffer.toString();
	}

	@Override
	public boolean isBigEnough() {
	    return text != null && text.length() > 0;
	}

	@Override
	public ShapeType getType() {
		return ShapeType.Text;
	}

    @Override
	public void drawShape(Canvas canvas) {
		ArrayList<SvgElement> shapes = this.getShapes();
		if(shapes != null && shapes.size() > 0) {
			for(SvgElement shape : shapes) {
				// Selection is cleared only for the draw call and then restored. The shape is
				// drawn without its selected look while the caller's selection state survives.
				boolean isSelected = shape.isSelected();
				shape.setSelected(false);
				shape.draw(canvas);
				shape.setSelected(isSelected);
			}
		}
	}
}
