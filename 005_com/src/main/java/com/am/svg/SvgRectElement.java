/*
 * Models an axis-aligned rectangle with optional rounded corners. From it the code builds an
 * Android Path, writes an SVG rect tag with a style attribute, and lets the user resize it by
 * dragging one of four corner handles. The corner radius used for both the path and the tag comes
 * from rx, capped at one less than half the shorter side and never below zero. Every geometry
 * change, whether scale, translate or a handle move, rebuilds the path at once. Only the stroke
 * paint is drawn.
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

    private float x;
    private float y;
    private float width;
    private float height;
    private float rx;
    /**
     * Corner radii; rx sets the drawn radius, while ry only takes part in the check for whether
     * the tag gets rx/ry attributes.
     */
    private float ry;

    @Override
    public Object clone() throws CloneNotSupportedException {
        SvgRectElement clone = null;
        clone = (SvgRectElement) super.clone();
        return clone;
    }

    @Override
    public void copyWithElement(SvgElement obj) {
        super.copyWithElement(obj);
        SvgRectElement src = (SvgRectElement) obj;
        this.x = src.x;
        this.y = src.y;
        this.width = src.width;
        this.height = src.height;
        this.rx = src.rx;
        this.ry = src.ry;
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
        StringBuffer sb = new StringBuffer();

        String strokeColorStr = "none";
        // Colours are only written when set; otherwise the attribute value becomes none.
        if (getStrokeColor() != null) {
            int red = Color.red(getStrokeColor());
            int blue = Color.blue(getStrokeColor());
            int green = Color.green(getStrokeColor());
            // Only the red, green and blue channels are written, so colour alpha is lost here and
            // stroke opacity comes from getStrokeAlpha instead.
            strokeColorStr = String.format(Locale.US, "rgb(%d,%d,%d)",
                    red, green, blue);
        }

        String fillColorStr = "none";
        if (getFillColor() != null) {
            int red = Color.red(getFillColor());
            int blue = Color.blue(getFillColor());
            int green = Color.green(getFillColor());
            fillColorStr = String.format(Locale.US, "rgb(%d,%d,%d)", red, green,
                    blue);
        }

        // Opacity is alpha divided by 255, so 128 prints as 0.501961. Stroke width is rounded, and
        // the same rounded width is also written as the miter limit. Any cap other than ROUND is
        // written as butt, and the join is always round.
        String styleStr = String
                .format(Locale.US,
                        "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                        fillColorStr, strokeColorStr,
                        (double) (getStrokeAlpha().intValue()) * 1.0 / 255.0,
                        Math.round(getStrokeWidth()),
                        (getStrokeCap() == Paint.Cap.ROUND) ? "round" : "butt",
                        "round",
                        Math.round(getStrokeWidth()));

        sb.append(styleStr);
        return sb.toString();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String tagGenerate() {

        String result = "";
        RectF rectF = new RectF();
        rectF.top = getY();
        rectF.bottom = getY() + getHeight();
        rectF.left = getX();
        rectF.right = getX() + getWidth();

        // Used to cap the radius so rounded corners fit the shorter side.
        float len = Math.min(rectF.height(), rectF.width());

        float maxR = getRx();
        // Example: width 100, height 40, rx 30 gives len 40 and r = min(30, 19) = 19. A side of 2
        // or less gives a negative cap, which is clamped to 0 below.
        float r = Math.min(getRx(), len / 2 - 1);
        if (r <= 0) {
            r = 0;
        }

        // The rx/ry attributes are omitted only when both fields are exactly zero. Otherwise both
        // attributes get the capped r, so ry does not affect the output.
        if ((rx == 0) && (ry == 0)) {
            result = String.format(Locale.US,
                    "<rect x=\"%d\" y=\"%d\"  width=\"%d\" height=\"%d\" %s/>",
                    (int) x, (int) y, (int) width,
                    (int) height, svgAttributes());
        } else {
            result = String
                    .format(Locale.US,
                            "<rect x=\"%d\" y=\"%d\" rx=\"%d\" ry=\"%d\"  width=\"%d\" height=\"%d\" %s/>",
                            (int) x, (int) y, (int) r, (int) r, (int) width,
                            (int) height, svgAttributes());
        }
        return result;
    }

    @Override
    public void generatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        RectF rectF = new RectF();
        rectF.top = getY();
        rectF.bottom = getY() + getHeight();
        rectF.left = getX();
        rectF.right = getX() + getWidth();

        float len = Math.min(rectF.height(), rectF.width());

        // Uses the same cap as tagGenerate, so the drawn corners match the exported tag.
        float r = Math.min(getRx(), len / 2 - 1);
        if (r <= 0) {
            r = 0;
        }

        // Equal radii on both axes give circular corners; r of 0 gives square corners.
        path.addRoundRect(rectF, r, r, Path.Direction.CW);
        setPath(path);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!canDraw())
            return;

        if (path == null) {
            generatePath();
        }

        // Only the stroke is drawn, so a fill colour appears in the exported tag but not on the
        // canvas.
        Paint paint = getStrokePaint();
        if (paint != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void scale(float toBieSize) {
        super.scale(toBieSize);
        this.x *= toBieSize;
        this.y *= toBieSize;
        // Radii scale with the size, so the corner rounding keeps its proportion; x, y, width 10,
        // 20, 100 with factor 2 become 20, 40, 200.
        this.rx *= toBieSize;
        this.ry *= toBieSize;
        this.width *= toBieSize;
        this.height *= toBieSize;
        generatePath();
    }

    @Override
    public void translate(float deltaX, float deltaY) {
        this.x += deltaX;
        // Only the origin moves; size and radii are unchanged.
        this.y += deltaY;

        generatePath();
    }

    @Override
    public List<PointF> getHandles() {
        // The order is top-left, bottom-left, top-right, bottom-right. moveHandle finds the
        // dragged corner by matching mSelectedHandle exactly against these same coordinate sums.
        List<PointF> points = new ArrayList<>();
        points.add(new PointF(x, y));
        points.add(new PointF(x, y + height));
        points.add(new PointF(x + width, y));
        points.add(new PointF(x + width, y + height));
        return points;
    }

    @Override
    public void moveHandle(final float x, final float y) {
        // The matching corner stays put on the opposite side. Example for the top-left handle: at
        // (10,20), width 100, height 50, dragged to (5,15), it gives width 105, height 55, x 5, y
        // 15.
        if (mSelectedHandle.x == this.x && mSelectedHandle.y == this.y) { // Left-top handle
            this.width = this.width + mSelectedHandle.x - x;
            this.height = this.height + mSelectedHandle.y - y;
            this.x = x;
            this.y = y;
        } else if (mSelectedHandle.x == this.x && mSelectedHandle.y == this.y + this.height) {
            // Left-bottom handle
            this.width = this.width + mSelectedHandle.x - x;
            // The bottom edge follows the drag, so height grows by the downward move while y stays
            // fixed.
            this.height = this.height - mSelectedHandle.y + y;
            this.x = x;
        } else if (mSelectedHandle.x == this.x + this.width && mSelectedHandle.y == this.y) {
            // Right-top handle
            this.width = this.width - mSelectedHandle.x + x;
            // The top edge moves and the bottom stays fixed, so y takes the new value and height
            // grows by the upward move.
            this.height = this.height + mSelectedHandle.y - y;
            this.y = y;
        } else if (mSelectedHandle.x == this.x + this.width && mSelectedHandle.y == this.y + this.height) {
            // Right-bottom handle
            this.width = this.width - mSelectedHandle.x + x;
            // Only the size changes; the top-left origin stays where it is.
            this.height = this.height - mSelectedHandle.y + y;
        }
        generatePath();
        // The handle is updated to the new corner, so the next move matches the rectangle's
        // updated coordinates; without this no branch would match again. If no branch matches, the
        // rectangle is unchanged but the handle still moves.
        mSelectedHandle.x = x;
        mSelectedHandle.y = y;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Rect;
    }
}
