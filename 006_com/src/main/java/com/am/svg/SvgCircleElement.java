/*
 * Draws a circle given by a center and a radius. The shape is rebuilt into a reused Path whenever
 * the geometry changes, and the parent class's fill and stroke paints are applied to it. Copies
 * are made field by field through copyWithElement.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

public class SvgCircleElement extends SvgElement {

    private static final long serialVersionUID = 8630102788781804153L;
    private float cx;
    private float cy;
    private float r;

    /**
     * Copies the common fields through the parent first, then the circle geometry; the cast
     * assumes another is also a circle.
     */
    public void copyWithElement(SvgElement another) {
        super.copyWithElement(another);
        SvgCircleElement tmp = (SvgCircleElement) another;
        cx = tmp.cx;
        cy = tmp.cy;
        r = tmp.r;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public SvgCircleElement copy() {
        SvgCircleElement ret = new SvgCircleElement();
        ret.copyWithElement(this);
        return ret;
    }

    public float getCx() {
        return cx;
    }

    public void setCx(float cx) {
        this.cx = cx;
    }

    public float getCy() {
        return cy;
    }

    public void setCy(float cy) {
        this.cy = cy;
    }

    public float getR() {
        return r;
    }

    public void setR(float r) {
        this.r = r;
    }

    public Type getType() {
        return Type.svgCircle;
    }

    @Override
    public void generatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }
        path.addCircle(getCx(), getCy(), getR(), Path.Direction.CW);
        setPath(path);
    }

    @Override
    public String tagGenerate() {
        return null;
    }

    /**
     * The fill is drawn before the stroke, so the outline stays on top; if neither color resolves,
     * nothing is drawn.
     */
    public void draw(Canvas canvas) {
        if (!canDraw()) {
            return;
        }
        if (path == null) {
            generatePath();
        }
        if (path != null) {
            Paint mPaint = getFillPaint();
            if (mPaint != null) {
                canvas.drawPath(path, mPaint);
            }
            mPaint = getStrokePaint();
            if (mPaint != null) {
                canvas.drawPath(path, mPaint);
            }
        }
    }

    @Override
    public void translate(float x, float y) {
        cx += x;
        cy += y;
        generatePath();
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }
}
