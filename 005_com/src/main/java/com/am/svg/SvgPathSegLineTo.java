/*
 * Represents one straight-line step of a path as an end point, and caches its SVG text. The text
 * is built only when generateSvgString runs. Until then toSvgString returns null.
 */
package com.am.svg;

import java.io.Serializable;

public class SvgPathSegLineTo implements SvgPathSeg, Serializable {
    /**
     * End point coordinates; changing them through the setters does not refresh svgString, so
     * generateSvgString must run again afterwards.
     */
    private float x;
    private float y;
    private String svgString = null;

    public SvgPathSegLineTo(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toSvgString() {
        return this.svgString;
    }

    @Override
    public void generateSvgString() {
        StringBuffer sb = new StringBuffer(400);
        sb.append("L");
        // Coordinates are cast to int, which drops the fraction, so (12.7, -3.2) becomes "L12,-3 "
        // with a trailing space for joining segments.
        sb.append((int) this.getX());
        sb.append(",");
        sb.append((int) getY());
        sb.append(" ");
        this.svgString = sb.toString();
    }

    public float getX() {
        return this.x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return this.y;
    }

    public void setY(float y) {
        this.y = y;
    }

    @Override
    public Type getType() {
        return Type.lineTo;
    }
}
