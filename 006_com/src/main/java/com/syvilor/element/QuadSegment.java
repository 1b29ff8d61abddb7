/*
 * Holds one quadratic Bézier command, with its end point and single control point, plus optional
 * cached SVG text. buildSvgString fills that cache, and SvgPath.buildPathData writes the cached
 * text instead of its own format when it is set.
 */
package com.syvilor.element;

import java.io.Serializable;

public final class QuadSegment implements PathSegment, Serializable {
    private float x;
    private float y;
    private float x1;
    private float y1;
    private String svgString = null;

    public QuadSegment(float x, float y, float x1, float y1) {
        super();
        this.x = x;
        this.y = y;
        this.x1 = x1;
        this.y1 = y1;
    }

    @Override
    public final String getSvgString() {
        // Null until buildSvgString runs; the setters neither clear nor rebuild it, so call
        // buildSvgString again after changing coordinates.
        return svgString;
    }

    public final void buildSvgString() {
        StringBuffer buf = new StringBuffer(400);

        // The control point comes before the end point, as in SVG Q, and the int casts truncate:
        // x1=10.7, y1=20.2, x=30, y=40 gives "Q10,20,30,40 ".
        buf.append("Q");
        buf.append((int) this.x1);
        buf.append(",");
        buf.append((int) this.y1);
        buf.append(",");

        buf.append((int) this.x);
        buf.append(",");
        buf.append((int) this.y);
        buf.append(" ");

        svgString = buf.toString();
    }

    public final float getX() {
        return this.x;
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final float getY() {
        return this.y;
    }

    public final void setY(float y) {
        this.y = y;
    }

    public final float getX1() {
        return this.x1;
    }

    public final void setX1(float x1) {
        this.x1 = x1;
    }

    public final float getY1() {
        return this.y1;
    }

    public final void setY1(float y1) {
        this.y1 = y1;
    }

    @Override
    public final int getType() {
        return PathSegment.SegmentType.QUAD;
    }
}
