/*
 * Models an SVG ellipse by its centre and two radii, turning them into an oval Path that drawing
 * and bounds both depend on. updatePath rebuilds that Path and passes it to setPath, which
 * refreshes the inherited bounds. draw builds the Path lazily on first use, while translate2
 * shifts the centre and rebuilds it at once. toSvg writes an ellipse tag with the geometry
 * followed by the inline style from getStyleString.
 */
package com.syvilor.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Locale;

public class SvgEllipse extends SvgElement {
    private float centerX;
    private float centerY;
    private float radiusX;
    private float radiusY;

    @Override
    public void copyFrom(SvgElement e) {
        super.copyFrom(e);
        // The cast throws ClassCastException when e is not an SvgEllipse, and by then the base
        // fields have already been copied.
        SvgEllipse src = (SvgEllipse)e;
        centerX = src.centerX;
        centerY = src.centerY;
        radiusX = src.radiusX;
        radiusY = src.radiusY;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float cx) {
        centerX = cx;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float cy) {
        centerY = cy;
    }

    public float getRadiusX() {
        return radiusX;
    }

    public void setRadiusX(float rx) {
        radiusX = rx;
    }

    public float getRadiusY() {
        return radiusY;
    }

    public void setRadiusY(float ry) {
        radiusY = ry;
    }

    @Override
    public ElementType getType() {
        return ElementType.svgEllipse;
    }

    @Override
    public String getStyleString() {
        StringBuffer styleBuffer = new StringBuffer();
        String stroke = "none";
        Integer strokeColor = getStroke();
        if (strokeColor != null) {
            int r = Color.red(strokeColor);
            int g = Color.green(strokeColor);
            int b = Color.blue(strokeColor);
            stroke = String.format("rgb(%d,%d,%d)", r, g, b);
        }
        String fill = "none";
        if (getFill() != null) {
            int r = Color.red(getFill());
            int g = Color.green(getFill());
            int b = Color.blue(getFill());
            fill = String.format("rgb(%d,%d,%d)", r, g, b);
        }
        // Opacity 0 to 255 becomes a 0 to 1 stroke-opacity, so 128 prints as 0.501961 in the US
        // locale; the stroke width is truncated to an int and reused as the miter limit.
        styleBuffer.append(String.format(Locale.US,
                "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fill,
                stroke,
                getOpacity() * 1.0 / 255,
                (int)getStrokeWidth(),
                getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt",
                "round", // We do not use miter join.
                (int)getStrokeWidth()));
        return styleBuffer.toString();
    }

    @Override
    public String toSvg() {
        StringBuffer svgBuffer = new StringBuffer();
        svgBuffer.append("<ellipse ");
        // %.0f rounds to whole numbers, so a centre x of 10.6 is written as 11.
        svgBuffer.append(String.format("cx=\"%.0f\" cy=\"%.0f\" ", centerX, centerY));
        svgBuffer.append(String.format("rx=\"%.0f\" ry=\"%.0f\" ", radiusX, radiusY));
        svgBuffer.append(getStyleString());

        svgBuffer.append(" />");
        return svgBuffer.toString();
    }

    @Override
    public void updatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        // For centre (50,40), rx 30 and ry 10, the oval sits in left 20, top 30, right 80, bottom
        // 50.
        RectF rect = new RectF();
        rect.top = getCenterY() - getRadiusY();
        rect.bottom = getCenterY() + getRadiusY();
        rect.left = getCenterX() - getRadiusX();
        rect.right = getCenterX() + getRadiusX();
        
        this.path.addOval(rect, Path.Direction.CCW);
        // setPath recomputes bounds, and because path is now set, computeBounds does not call back
        // into updatePath.
        setPath(path);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!shouldDraw()) return;
        if (path == null) updatePath();
        Paint paint;
        // Fill is drawn before stroke so the outline lies on top; either paint is null when its
        // color is unset, and that pass is skipped.
        paint = createFillPaint();
        if(paint != null) canvas.drawPath(this.path, paint);
        paint = createStrokePaint();
        if(paint != null) canvas.drawPath(this.path, paint);
    }

    @Override
    public void translate2(float dx, float dy) {
        centerX += dx;
        centerY += dy;
        updatePath();
    }

}
