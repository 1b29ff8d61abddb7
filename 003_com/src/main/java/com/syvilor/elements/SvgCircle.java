/*
 * Circle element given by centre and radius. updatePath rebuilds a cached Path that draw fills and
 * then strokes, and translate moves the centre and rebuilds it.
 */
package com.syvilor.elements;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class SvgCircle extends SvgElement {

	private float cx;
	private float cy; 
	private float radius;
	

	@Override
	public void copyFrom(SvgElement elem) {
		super.copyFrom(elem);
		// Cast means elem must be an SvgCircle, or a ClassCastException is thrown.
		SvgCircle node = (SvgCircle) elem;
		cx = node.cx;
		cy = node.cy;
		radius = node.radius;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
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

	public float getRadius() {
		return radius;
	}

	public void setRadius(float r) {
		this.radius = r;
	}

	@Override
	public SvgElementType getType() {
		return SvgElementType.svgCircle;
	}

	@Override
	public void updatePath() {
		// Reuses the existing Path through rewind instead of allocating one on each update.
		if (null == shapePath)
			shapePath = new Path();
		else
			shapePath.rewind();
		shapePath.addCircle(getCx(), getCy(), getRadius(), Path.Direction.CW);
		this.applyPath(shapePath);
	}

	@Override
	public String toXml() {
		return null;
	}

	@Override
	public void draw(Canvas canvas) {

		if (!this.isVisible()) {
			return;
		}

		// Path is built lazily on first draw.
		if (this.shapePath == null)
			this.updatePath();
		if (this.shapePath == null)
			return;

		// Fill is drawn before stroke, so the outline sits on top; a null paint skips that pass.
		Paint tmpPaint = getFillPaint();

		if (null != tmpPaint) {
			canvas.drawPath(this.shapePath, tmpPaint);
		}

		tmpPaint = getStrokePaint();
		if (null != tmpPaint) {
			canvas.drawPath(this.shapePath, tmpPaint);
		}
	}

	@Override
	public void translate(float dx, float dy) {
		this.cx += dx;
		this.cy += dy;
		// Rebuilt so the next draw uses the moved centre.
		updatePath();
	}
}
