/*
 * Holds one cubic Bézier command: an end point and two control points, all mutable so SvgPath can
 * shift and scale them in place.
 */
package com.syvilor.element;

import java.io.Serializable;

public final class CubicSegment implements PathSegment, Serializable {
    private float x1;
    private float y1;
    private float x2;
    private float y2;
    private float x;
    private float y;
    @SuppressWarnings("unused")
    private String svgString = null;

    /**
     * Arguments come end point first, then the two control points, which differs from the SVG C
     * order of first control, second control, end that SvgPath writes.
     */
    public CubicSegment(float x, float y, float x1, float y1, float x2, float y2) {
        super();
        this.x = x;
        this.y = y;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public final String getSvgString() {
        // With no cached text, SvgPath.buildPathData formats this segment as a C command from the
        // getters.
        return null;
    }

    public final float getX() {
        return x;
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final float getY() {
        return y;
    }

    public final void setY(float y) {
        this.y = y;
    }

    public final float getX1() {
        return x1;
    }

    public final void setX1(float x1) {
        this.x1 = x1;
    }

    public final float getY1() {
        return y1;
    }

    public final void setY1(float y1) {
        this.y1 = y1;
    }

    public final float getX2() {
        return x2;
    }

    public final void setX2(float x2) {
        this.x2 = x2;
    }

    public final float getY2() {
        return y2;
    }

    public final void setY2(float y2) {
        this.y2 = y2;
    }

    @Override
    public final int getType() {
        return PathSegment.SegmentType.CUBIC;
    }
}
