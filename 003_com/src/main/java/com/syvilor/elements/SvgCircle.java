package com.syvilor.elements;

import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.syvilor.element.SvgElement;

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
	public ElementType getType() {
		return ElementType.svgCircle;
	}

	@Override
	public void updatePath() {
		// Reuses the existing Path through rewind instead of allocating a new one on every update.
		if (null == path)
			path = new Path();
		else
			path.rewind();
		path.addCircle(getCx(), getCy(), getRadius(), Path.Direction.CW);
		this.setPath(path);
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

		if (this.path == null)
			this.updatePath();
		if (this.path == null)
			return;

		// Fill is drawn before stroke so the outline stays on top; a null paint skips that pass.
		Paint tmpPaint = createFillPaint();

		if (null != tmpPaint) {
			canvas.drawPath(this.path, tmpPaint);
		}

		tmpPaint = createStrokePaint();
		if (null != tmpPaint) {
			canvas.drawPath(this.path, tmpPaint);
		}
	}

	@Override
	public void translate2(float dx, float dy) {
		this.cx += dx;
		this.cy += dy;
		// Only the centre moves; the radius is kept and the path rebuilt.
		updatePath();
	}

	@Override
	public AnnotationType getAnnotationType() {
		return AnnotationType.None;
	}
}
