/*
 * Ellipse element stored as a center (cx, cy) and radii (rx, ry). Each geometric change rewrites
 * those numbers, and moves and resizes then rebuild the Path through updatePath, which also
 * refreshes the cached bounds. It paints only its stroke, exports itself as an SVG ellipse tag
 * with a style attribute, and offers the four corners of its bounding box as handles. resize keeps
 * the corner opposite the selected handle fixed and moves the selected corner to the given point.
 */
package com.syvilor.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class models an SVG ellipse. The two radius (x,y) are also provided to help out
 * when working with this elements.
 */
@Keep
@SuppressWarnings("unused")
public final class SvgEllipse extends SvgElement {

    private float cx; // 椭圆的中心点
    private float cy;
    private float rx; // 两个半径
    private float ry;

    @Override
    public final void copyFrom(@NonNull SvgElement src) {
        super.copyFrom(src);
        // The cast requires src to be an SvgEllipse; clone reaches here through the base clone.
        SvgEllipse ss = (SvgEllipse) src;
        this.cx = ss.cx;
        this.cy = ss.cy;
        this.rx = ss.rx;
        this.ry = ss.ry;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // The base clone calls copyFrom above, so center and radii are copied too.
        return super.clone();
    }

    public final float getCx() {
        return cx;
    }

    public final void setCx(float cx) {
        this.cx = cx;
    }

    public final float getCy() {
        return cy;
    }

    public final void setCy(float cy) {
        this.cy = cy;
    }

    public final float getRx() {
        return rx;
    }

    public final void setRx(float rx) {
        this.rx = rx;
    }

    public final float getRy() {
        return ry;
    }

    public final void setRy(float ry) {
        this.ry = ry;
    }

    @Override
    public final ElementType getType() {
        return ElementType.svgEllipse;
    }

    //返回Style
    @Override
    public final String getStyleString() {
        // Colors that do not resolve are written as none.
        String fillns = "none";
        String strokens = "none";
        StringBuffer sb = new StringBuffer();
        Integer strokeColor = getStrokeColor();
        if (strokeColor != null) {
            int r = Color.red(strokeColor);
            int g = Color.green(strokeColor);
            int b = Color.blue(strokeColor);
            strokens = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }
        Integer fillColor = getFillColor();
        if (fillColor != null) {
            int r = Color.red(getFillColor());
            int g = Color.green(getFillColor());
            int b = Color.blue(getFillColor());
            fillns = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }
        //style="fill:black;fill-rule:evenodd;stroke:#cccccc;stroke-width:6.6518; stroke-linecap:round;stroke-linejoin:round;stroke-miterlimit:10;"
        String linejoin = "round";
        // Only ROUND maps to round; any other cap is written as butt. Opacity is alpha/255, so 255
        // gives 1.000000, and the width is truncated to an integer, so 2.7 is written as 2.
        String linecap = getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt";
        sb.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"", fillns, strokens, getAlpha() / 255., (int) getStrokeWidth(), linecap, linejoin, (int) getStrokeWidth()));
        return sb.toString();
    }

    //返回SvgTag
    @Keep
    @Override
    public final String toSvg() {
        StringBuffer sb = new StringBuffer();
        //<ellipse cx="238" cy="141" rx="189" ry="110" style='stroke:black; stroke-opacity:0.5; stroke-width:12; fill:none;'/>
        sb.append("<ellipse ");
        // %.0f rounds to whole numbers, so fractional geometry is not kept in the tag.
        sb.append(String.format(Locale.US, "cx=\"%.0f\" cy=\"%.0f\" ", cx, cy));
        sb.append(String.format(Locale.US, "rx=\"%.0f\" ry=\"%.0f\" ", rx, ry));
        sb.append(getStyleString());
        sb.append(" />");
        return sb.toString();
    }

    @Keep
    @Override
    public final void updatePath() {
        // rewind clears the existing Path in place; copies made by copyFrom share this object, so
        // the source sees the change too.
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }
        RectF rect = new RectF();
        rect.top = cy - ry;
        rect.bottom = cy + ry;
        rect.left = cx - rx;
        rect.right = cx + rx;
        path.addOval(rect, Path.Direction.CCW);
        // setPath recomputes the cached bounds from the new oval.
        setPath(path);//call the parent class method.
    }

    @Override
    public final void draw(@NonNull Canvas canvas) {
        // Hidden elements draw nothing; only the stroke is painted, and a null stroke color draws
        // nothing.
        if (!isVisible())
            return;
        if (path == null)
            updatePath();
        Paint paint = createStrokePaint();
        if (paint != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public final void scale(float factor) {
        // Stroke width scales in the base call, and center and radii are multiplied, so the
        // ellipse scales about the origin, not its center.
        super.scale(factor);
        cx *= factor;
        cy *= factor;
        rx *= factor;
        ry *= factor;
    }

    @Override
    public final void move(float dx, float dy) {
        cx += dx;
        cy += dy;
        updatePath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<PointF> getHandles() {
        // Corners in the order top-left, bottom-left, bottom-right, top-right; new PointF objects
        // are made on each call.
        List<PointF> pts = new ArrayList<>(4);
        pts.add(new PointF(cx - rx, cy - ry));
        pts.add(new PointF(cx - rx, cy + ry));
        pts.add(new PointF(cx + rx, cy + ry));
        pts.add(new PointF(cx + rx, cy - ry));
        return pts;
    }

    /**
     * resize the shape by moving the selected handle
     *
     * @param width  x coordinate the selected handle moves to
     * @param height y coordinate the selected handle moves to
     */
    @Override
    public final void resize(float width, float height) {
        // The handle is matched by exact float equality with the current corners, so
        // selectedHandle must come from selectHandle on this geometry; if none matches, only the
        // path is rebuilt.
        float left = cx - rx;
        float top = cy - ry;
        float right = cx + rx;
        float bottom = cy + ry;
        // Center (50,50) with radii (20,10) has corners 30..70 by 40..60; dragging top-left to
        // (10,20) gives center (40,40), radii (30,20) and the handle at (10,20).
        if ((selectedHandle.x == left) && (selectedHandle.y == top)) {
            cx = (width + right) / 2f;
            cy = (height + bottom) / 2f;
            // abs keeps the radii non-negative when the point crosses the fixed corner.
            rx = Math.abs(width - right) / 2f;
            ry = Math.abs(height - bottom) / 2f;
            // The handle follows the new corner so the next resize call still matches it.
            selectedHandle.x = cx - rx;
            selectedHandle.y = cy - ry;
        } else if ((selectedHandle.x == left) && (selectedHandle.y == bottom)) {
            cx = (width + right) / 2f;
            cy = (height + top) / 2f;
            rx = Math.abs(((width - right)) / 2f);
            ry = Math.abs(((height - top)) / 2f);
            selectedHandle.x = cx - rx;
            selectedHandle.y = cy + ry;
        } else if ((selectedHandle.x == right) && (selectedHandle.y == bottom)) {
            cx = (width + left) / 2f;
            cy = (height + top) / 2f;
            rx = Math.abs(((width - left)) / 2f);
            ry = Math.abs(((height - top)) / 2f);
            selectedHandle.x = cx + rx;
            selectedHandle.y = cy + ry;
        } else if ((selectedHandle.x == right) && (selectedHandle.y == top)) {
            cx = (width + left) / 2f;
            cy = (height + bottom) / 2f;
            rx = Math.abs(((width - left)) / 2f);
            ry = Math.abs(((height - bottom)) / 2f);
            selectedHandle.x = cx + rx;
            selectedHandle.y = cy - ry;
        }
        updatePath();
    }

    @Override
    public final AnnotationType getAnnotationType() {
        return AnnotationType.Ellipse;
    }
}
