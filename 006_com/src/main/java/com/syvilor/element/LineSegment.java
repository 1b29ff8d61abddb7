package com.syvilor.element;

import java.io.Serializable;

/**
 * Line path segment.
 * 
 * 
 */
public final class LineSegment implements PathSegment, Serializable {

	/**
	 * Coordinates are kept as floats, but buildPathString truncates them to whole numbers.
	 */
	private float pointX;

	private float pointY;

	/**
	 * Stays null until buildPathString runs, and the setters do not rebuild it.
	 */
	private String pathString = null;

	/**
	 * Constructor.
	 * 
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 */
	public LineSegment(float x, float y) {
		this.pointX = x;
		this.pointY = y;
	}

	@Override
	public String getSvgString() {
		return pathString;
	}

	public void buildPathString() {
		StringBuffer sb = new StringBuffer(400);
		sb.append("L");
		// The cast truncates toward zero, so (12.7, -3.9) gives "L12,-3 ".
		sb.append((int) pointX);
		sb.append(",");
		sb.append((int) pointY);
		sb.append(" ");

		pathString = sb.toString();
	}

	/** Get the PointX. **/
	public float getPointX() {
		return pointX;
	}

	/** Set the PointX. **/
	public void setPointX(float pointX) {
		this.pointX = pointX;
	}

	/** Get the PointY. **/
	public float getPointY() {
		return pointY;
	}

	/** Set the PointY. **/
	public void setPointY(float pointY) {
		this.pointY = pointY;
	}

	@Override
	public int getType() {
		return SegmentType.LINE;
	}

}
