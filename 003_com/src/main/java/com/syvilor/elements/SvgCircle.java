package com.syvilor.elements;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.am.svg.SvgElement;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class SvgCircle extends SvgElement {

	private float cx;
	private float cy; 
	private float radius;
	

	@Override
	public void copyWithElement(SvgElement elem) {
		super.copyWithElement(elem);
		// Throws ClassCastException unless elem is an SvgCircle.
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
	public Type getType() {
		return Type.svgCircle;
	}

	@Override
	public void generatePath() {
		// Reuses the existing Path through rewind instead of allocating a new one on every update.
		if (null == path)
			path = new Path();
		else
			path.rewind();
		path.addCircle(getCx(), getCy(), getRadius(), Path.Direction.CW);
		this.setPath(path);
	}

	@Override
	public String tagGenerate() {
		return null;
	}

	@Override
	public void draw(Canvas canvas) {

		if (!this.canDraw()) {
			return;
		}

		if (this.path == null)
			this.generatePath();
		if (this.path == null)
			return;

		// Fill is drawn before stroke so the outline stays on top; a null paint skips that pass.
		Paint tmpPaint = getFillPaint();

		if (null != tmpPaint) {
			canvas.drawPath(this.path, tmpPaint);
		}

		tmpPaint = getStrokePaint();
		if (null != tmpPaint) {
			canvas.drawPath(this.path, tmpPaint);
		}
	}

	@Override
	public void translate(float dx, float dy) {
		this.cx += dx;
		this.cy += dy;
		// Only the centre moves; the radius is kept and the path rebuilt.
		generatePath();
	}

	@Override
	public ShapeDrawStyle getShapeDrawStyle() {
		return ShapeDrawStyle.None;
	}
}
