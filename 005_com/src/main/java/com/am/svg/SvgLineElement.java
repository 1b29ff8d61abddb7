/*
 * A straight SVG line between two endpoints that can be drawn on a Canvas, written as a "line" tag
 * with an inline style, moved, scaled and edited by dragging either endpoint. Each change to the
 * coordinates rebuilds the cached Path, which draw also builds lazily on first use.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SvgLineElement extends SvgElement {

    /**
     * Start point x; with y1 this is the first handle returned by getHandles.
     */
    private float x1; // SVG属性
    private float y1; // SVG属性
    private float x2; // SVG属性
    private float y2; // SVG属性

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public void copyWithElement(SvgElement element) {
        super.copyWithElement(element);
        // The argument is assumed to be an SvgLineElement; any other type fails the cast after the
        // base fields are already copied.
        this.x1 = ((SvgLineElement) element).x1;
        this.x2 = ((SvgLineElement) element).x2;
        this.y1 = ((SvgLineElement) element).y1;
        this.y2 = ((SvgLineElement) element).y2;
    }

    public float getX1() {
        return x1;
    }

    public void setX1(float x1) {
        this.x1 = x1;
    }

    public float getY1() {
        return y1;
    }

    public void setY1(float y1) {
        this.y1 = y1;
    }

    public float getX2() {
        return x2;
    }

    public void setX2(float x2) {
        this.x2 = x2;
    }

    public float getY2() {
        return y2;
    }

    public void setY2(float y2) {
        this.y2 = y2;
    }

    @Override
    public Type getType() {
        return Type.svgLine;
    }

    @Override
    public String svgAttributes() {
        StringBuffer res = new StringBuffer();

        Integer lineColor = getStrokeColor();
        String lineColorString = "none";
        // A null stroke color becomes "none"; only RGB is written, and alpha goes into
        // stroke-opacity instead.
        if (lineColor != null) {
            int r = Color.red(lineColor);//获取rgb中的R
            int g = Color.green(lineColor);//获取rgb中的G
            int b = Color.blue(lineColor);//获取rgb中的B
            lineColorString = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }

        String fillColorString = "none";
        if (this.getFillColor() != null) {
            int r = Color.red(this.getFillColor());//获取rgb中的R
            int g = Color.green(this.getFillColor());//获取rgb中的G
            int b = Color.blue(this.getFillColor());//获取rgb中的B
            fillColorString = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }

        // Opacity is alpha/255, e.g. 128 gives 0.501961. Width is truncated, so 2.7 becomes 2, and
        // the same truncated width also serves as miterlimit. Cap is "round" only for
        // Paint.Cap.ROUND, and join is always "round".
        res.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fillColorString,
                lineColorString,
                getStrokeAlpha().intValue() * 1.0 / 255,
                (int) this.getStrokeWidth(),
                this.getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt",
                "round",
                (int) this.getStrokeWidth()

        ));
        return res.toString();
    }

    @Override
    public String tagGenerate() {
        StringBuffer outString = new StringBuffer();
        outString.append("<line ");
        // %.0f rounds half up, so x1 = 10.5 is written as "11"; fractional positions are lost in
        // the output.
        outString.append(String.format(Locale.US, "x1=\"%.0f\" y1=\"%.0f\" ", this.x1, this.y1));
        outString.append(String.format(Locale.US, "x2=\"%.0f\" y2=\"%.0f\" ", this.x2, this.y2));
        outString.append(svgAttributes());
        outString.append(" />");
        return outString.toString();
    }

    @Override
    public void generatePath() {
        // An existing Path is rewound rather than reallocated, so the cached object is reused.
        if (this.path == null) {
            this.path = new Path();
        } else {
            this.path.rewind();
        }

        path.moveTo(this.getX1(), this.getY1());
        path.lineTo(this.getX2(), this.getY2());

        setPath(path);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!canDraw()) {
            return;
        }
        if (this.path == null) {
            // Built lazily for lines whose path has not been generated yet.
            generatePath();
        }

        Paint paint = getStrokePaint();

        // Nothing is drawn when no stroke paint is available.
        if (paint != null) {
            canvas.drawPath(this.path, paint);
        }
    }

    @Override
    public void scale(float scale) {
        super.scale(scale);
        // Endpoints are multiplied about the origin, not about the line's middle: (10,20) with
        // scale 2 becomes (20,40).
        this.x1 *= scale;
        this.y1 *= scale;
        this.x2 *= scale;
        this.y2 *= scale;
        generatePath();
    }

    @Override
    public void translate(float tx, float ty) {
        // Only the endpoints move here; the base class translate is not called.
        this.x1 += tx;
        this.y1 += ty;
        this.x2 += tx;
        this.y2 += ty;
        generatePath();
    }

    //获得 控制手柄列表
    @Override
    public List<PointF> getHandles() {
        // New PointF copies, start point first, so editing them does not move the line.
        List<PointF> handles = new ArrayList<PointF>();
        handles.add(new PointF(x1, y1));
        handles.add(new PointF(x2, y2));
        return handles;
    }

    @Override
    public void moveHandle(float toX, float toY) {
        Log.d("SvgLineElement", "currentHandle: " + mSelectedHandle);
        Log.d("SvgLineElement", "current x1 = " + x1 + ", y1 = " + y1 + ", x2 = " + x2 + ", y2 = " + y2);
        Log.d("SvgLineElement", "moveHandle() called with: toX = [" + toX + "], toY = [" + toY + "]");
        // The selected handle is matched to an endpoint by exact float equality, and the start
        // point wins when both endpoints coincide.
        if (mSelectedHandle.x == x1 && mSelectedHandle.y == y1) {
            x1 = toX;
            y1 = toY;
        } else if (mSelectedHandle.x == x2 && mSelectedHandle.y == y2) {
            x2 = toX;
            y2 = toY;
        }
        generatePath();
        // The handle follows the drag so the next call matches the endpoint at its new position.
        mSelectedHandle.x = toX;
        mSelectedHandle.y = toY;
    }

    @Override
    public String toString() {
        return "uniqueId = " + getUniqueId() + " isHidden: " + isHidden() + " Line: [" + x1 + ", " + y1 + "] -> [" + x2 + ", " + y2 + "]";
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Line;
    }
}
