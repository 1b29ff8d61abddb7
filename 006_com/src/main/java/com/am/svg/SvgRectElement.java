/*
 * Models a rectangle as an origin, a width and height and two corner radii. It turns that into a
 * rounded Android Path, an SVG rect tag with an inline style, and four corner handles for
 * resizing. The corner radius used by both the path and the tag is rx, capped at half the shorter
 * side minus one and floored at zero; ry only decides, together with rx, whether radii are written
 * at all. scale, translate and moveHandle change the geometry and then call generatePath, which
 * keeps the cached path in step.
 */
package com.am.svg;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class SvgRectElement extends SvgElement {

    private static final long serialVersionUID = 1895980466104947227L;

    private float rx;
    private float ry;
    private float x;
    private float y;
    private float width;
    private float height;

    public SvgRectElement() {
        super();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return (SvgElement) super.clone();
    }

    @Override
    public void copyWithElement(SvgElement another) {
        super.copyWithElement(another);
        SvgRectElement tmp = (SvgRectElement) another;
        x = tmp.x;
        y = tmp.y;
        width = tmp.width;
        height = tmp.height;
        rx = tmp.rx;
        ry = tmp.ry;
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

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getRx() {
        return rx;
    }

    public void setRx(float rx) {
        this.rx = rx;
    }

    public float getRy() {
        return ry;
    }

    public void setRy(float ry) {
        this.ry = ry;
    }

    @Override
    public Type getType() {
        return Type.svgRect;
    }

    @Override
    public String svgAttributes() {
        // Colours are written as rgb(r,g,b) with alpha dropped, and a null colour becomes none.
        // Stroke alpha in 0–255 becomes an opacity, so 128 prints as 0.501961. Stroke width is
        // truncated to an int and reused as the miter limit, the join is always round, and any cap
        // other than ROUND is written as butt. Locale.US keeps the decimal separator a period.
        StringBuffer buffer = new StringBuffer();
        String strokeStr = null;
        Integer color = getStrokeColor();
        if (color != null) {
            int redColor = Color.red(color);
            int greenColor = Color.green(color);
            int blueColor = Color.blue(color);
            strokeStr = String.format(Locale.US, "rgb(%d,%d,%d)", redColor, greenColor, blueColor);
        } else {
            strokeStr = "none";
        }

        String fillStr = "none";
        if (getFillColor() != null) {
            int redColor = Color.red(getFillColor());
            int greenColor = Color.green(getFillColor());
            int blueColor = Color.blue(getFillColor());
            fillStr = String.format(Locale.US, "rgb(%d,%d,%d)", redColor, greenColor, blueColor);
        }
        buffer.append(String.format(Locale.US,
                "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fillStr, strokeStr, getStrokeAlpha() * 1.0 / 255.0, (int) getStrokeWidth(),
                getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt", "round",
                (int) getStrokeWidth()));

        return buffer.toString();
    }

    @Override
    public String tagGenerate() {
        String svgTag = null;
        RectF rect = new RectF();
        rect.top = this.getY();
        rect.bottom = this.getY() + this.getHeight();
        rect.left = this.getX();
        rect.right = this.getX() + this.getWidth();
        // Example: width 40, height 10 and rx 8 give min 10 and a cap of 10 / 2 - 1 = 4, so the
        // radius is 4. A height of 2 caps it at 0.
        float min = Math.min(rect.height(), rect.width());
        float radiosTmp = getRx();
        radiosTmp = Math.min(getRx(), min / 2 - 1);
        if (radiosTmp <= 0) {
            radiosTmp = 0;
        }
        // The form without radii is used only when rx and ry are both zero. Otherwise the rx and
        // ry attributes both carry the capped rx, so ry's own value is never written.
        if (rx == 0 && ry == 0) {
            svgTag = String.format(Locale.US, "<rect x=\"%d\" y=\"%d\"  width=\"%d\" height=\"%d\" %s/>",
                    (int) x, (int) y, (int) width, (int) height, svgAttributes());
        } else {
            svgTag = String.format(Locale.US,
                    "<rect x=\"%d\" y=\"%d\" rx=\"%d\" ry=\"%d\"  width=\"%d\" height=\"%d\" %s/>",
                    (int) x, (int) y, (int) radiosTmp, (int) radiosTmp, (int) width, (int) height,
                    svgAttributes());
        }
        return svgTag;
    }

    @Override
    public void generatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        RectF rect = new RectF();
        rect.top = this.getY();
        rect.bottom = this.getY() + this.getHeight();
        rect.left = this.getX();
        rect.right = this.getX() + this.getWidth();
        float min = Math.min(rect.height(), rect.width());
        float radiosTmp = getRx();
        radiosTmp = Math.min(getRx(), min / 2 - 1);
        if (radiosTmp <= 0) {
            radiosTmp = 0;
        }

        // Both corner radii come from the capped rx, matching the values that tagGenerate writes.
        path.addRoundRect(rect, radiosTmp, radiosTmp, Path.Direction.CW);
        setPath(path);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!canDraw())
            return;

        if (path == null) {
            generatePath();
        }

        // Only the stroke is painted on the canvas, although svgAttributes does write the fill
        // colour.
        Paint paint = getStrokePaint();
        if (paint != null)
            canvas.drawPath(path, paint);
    }

    /**
     * Scales the stored geometry and rebuilds the cached path.
     */
    @Override
    public void scale(float scale) {
        super.scale(scale);
        // Position is multiplied too, so the rectangle scales about the origin: scale 2 moves x
        // from 10 to 20 and width from 30 to 60.
        x *= scale;
        y *= scale;
        rx *= scale;
        ry *= scale;
        width *= scale;
        height *= scale;
        generatePath();
    }

    @Override
    public void translate(float dx, float dy) {
        x += dx;
        y += dy;
        generatePath();
    }

    @Override
    public List<PointF> getHandles() {
        // Handles are listed as top-left, bottom-left, top-right, bottom-right when y grows
        // downward; moveHandle matches the selected handle against these exact coordinates.
        List<PointF> points = new ArrayList<PointF>();
        points.add(new PointF(x, y));
        points.add(new PointF(x, y + height));
        points.add(new PointF(x + width, y));
        points.add(new PointF(x + width, y + height));
        return points;
    }

    @Override
    public void moveHandle(float x, float y) {
        // The dragged corner is found by exact float equality with the selected handle, and the
        // opposite corner stays fixed. Example: a rectangle at 10,10 sized 100 by 50 with its
        // top-left handle dragged to 15,12 gets width 95, height 48 and origin 15,12, and its
        // bottom-right stays at 110,60. Nothing stops width or height going negative. If no corner
        // matches, only the handle moves.
        if (mSelectedHandle.x == this.x && mSelectedHandle.y == this.y) {
            this.width += mSelectedHandle.x - x;
            this.height += mSelectedHandle.y - y;
            this.x = x;
            this.y = y;
        } else if (mSelectedHandle.x == this.x && mSelectedHandle.y == this.y + height) {
            this.width += mSelectedHandle.x - x;
            this.height -= mSelectedHandle.y - y;
            this.x = x;
        } else if (mSelectedHandle.x == this.x + width && mSelectedHandle.y == this.y) {
            this.width -= mSelectedHandle.x - x;
            this.height += mSelectedHandle.y - y;
            this.y = y;
        } else if (mSelectedHandle.x == this.x + width && mSelectedHandle.y == this.y + height) {
            this.width -= mSelectedHandle.x - x;
            this.height -= mSelectedHandle.y - y;
        }
        generatePath();
        // The handle follows the new point, so the next call matches the corner where it now lies.
        mSelectedHandle.x = x;
        mSelectedHandle.y = y;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Rect;
    }
}
