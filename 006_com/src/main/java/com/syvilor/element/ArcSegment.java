/*
 * Holds one SVG elliptical arc command: an end point, two radii, an x-axis rotation and the
 * large-arc and sweep flags. Only the end point can change after construction.
 */
package com.syvilor.element;

import java.io.Serializable;

public final class ArcSegment implements PathSegment, Serializable {
    private float x;
    private float y;
    private float rx;
    private float ry;
    private float xAxisRotation;
    private boolean largeArcFlag;
    private boolean sweepFlag;
    @SuppressWarnings("unused")
    private String svgString = null;

    public ArcSegment(float x, float y, float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag) {
        super();
        this.x = x;
        this.y = y;
        this.rx = rx;
        this.ry = ry;
        this.xAxisRotation = xAxisRotation;
        this.largeArcFlag = largeArcFlag;
        this.sweepFlag = sweepFlag;
    }

    @Override
    public final String getSvgString() {
        // Returning null makes SvgPath.buildPathData format this arc itself from its end point.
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

    /**
     * Radii and rotation have no setters, so SvgPath's move and scale change only the end point.
     */
    public final float getRx() {
        return rx;
    }

    public final float getRy() {
        return ry;
    }

    public final float getXAxisRotation() {
        return this.xAxisRotation;
    }

    public final boolean isLargeArcFlag() {
        return this.largeArcFlag;
    }

    public final boolean isSweepFlag() {
        return this.sweepFlag;
    }

    @Override
    public final int getType() {
        // SvgPath switches on this code to pick the cast to ArcSegment.
        return PathSegment.SegmentType.ARC;
    }
}
