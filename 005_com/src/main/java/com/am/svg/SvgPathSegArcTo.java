/*
 * Holds one SVG elliptical-arc path command (radii, x-axis rotation, large-arc and sweep flags,
 * endpoint) and turns it into "A" command text. That text is cached: toSvgString returns the
 * cached result, which is null until generateSvgString has run, and setters do not refresh it.
 */
package com.am.svg;

import java.io.Serializable;

public class SvgPathSegArcTo implements SvgPathSeg,Serializable{
	
	private float x;
	private float y;
	private float rx;
	private float ry;
	private float xAxisRotation;
	private boolean largeArcFlag;
	private boolean sweepFlag;
	
	/**
	 * Filled only by generateSvgString; it goes stale after any setter until that method is called
	 * again.
	 */
	private String svgString = null;
	
	public SvgPathSegArcTo(float x, float y, float rx,float ry,float xAxisRotation,boolean large,boolean sweep){
		this.x = x;
		this.y = y;
		this.rx = rx;
		this.ry = ry;
		this.xAxisRotation = xAxisRotation;
		this.largeArcFlag = large;
		this.sweepFlag = sweep;
	}

	@Override
	public String toSvgString() {
		return svgString;
	}

	@Override
	public void generateSvgString() {
		StringBuffer buff = new StringBuffer(400);
		// Radii and rotation use float text while the endpoint is truncated to int, e.g. rx 10.5,
		// ry 5, rotation 0, large, not sweep, end (30.9, 40.2) gives "A10.5,5.0 0.0 1,0 30,40 ".
		buff.append("A");
		buff.append(this.getRx());
		buff.append(",");
		buff.append(this.getRy());
		buff.append(" ");
		buff.append(this.getXAxisRotation());
		buff.append(" ");
		buff.append(this.isLargeArcFlag() ? "1" : "0");
		buff.append(",");
		buff.append(this.isSweepFlag() ? "1" : "0");
		buff.append(" ");
		buff.append((int)this.getX());
		buff.append(",");
		buff.append((int)this.getY());
		buff.append(" ");
		
		svgString = buff.toString();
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

	public float getXAxisRotation() {
		return xAxisRotation;
	}

	public void setXAxisRotation(float xAxisRotation) {
		this.xAxisRotation = xAxisRotation;
	}

	public boolean isLargeArcFlag() {
		return largeArcFlag;
	}

	public void setLargeArcFlag(boolean largeArcFlag) {
		this.largeArcFlag = largeArcFlag;
	}

	public boolean isSweepFlag() {
		return sweepFlag;
	}

	public void setSweepFlag(boolean sweepFlag) {
		this.sweepFlag = sweepFlag;
	}

	@Override
	public Type getType() {
		return Type.arcTo;
	}
}
