package com.am.svg;

import java.io.Serializable;

/*
 *
 * 	SVG path segment commands
 *
 *    Absolute commands	 Relative commands	Parameters	Name
 * 		M				m				(x y)+		moveto
 *		Z				z			     			closepath
 *		L				l				(x y)+		lineto
 *		H				h				x+  			horizontal lineto
 *		V				v				y+			 vertical lineto
 *		C				c				(x1 y1 x2 y2 x y)+	curveto
 *		S				s				(x2 y2 x y)+	smooth curveto
 *		Q				q				(x1 y1 x y)+	quadratic Bézier curveto
 *		T				t				(x y)+		 	smooth quadratic Bézier curveto
 *		A				a			(rx ry x-axis-rotation large-arc-flag sweep-flag x y)+		elliptical arc
 *
 */

/**
 *
 * Class represents svg command for cubic Bézier curve segment
 *
 */

public class SvgPathSegCurveToCubic implements SvgPathSeg , Serializable {

	private float x;
	private float y;

	private float x1;
	private float y1;

	private float x2;
	private float y2;

	/**
	 * Stays null until generateSvgString runs. The setters do not refresh it, so call
	 * generateSvgString again after changing any coordinate.
	 */
	private String svgString = null; // cached representation


    /**
     * Create <code>SvgPathSegCurveToCubic</code> representing C command
     *
     * @param x x coord of the end point
     * @param y y coord of the end point
     * @param x1 x coord of the control point 1
     * @param y1 y coord of the control point 1
     * @param x2 x coord of the control point 2
     * @param y2 y coord of the control point 2
     */

	public SvgPathSegCurveToCubic(float x , float y,  float x1, float y1, float x2 , float y2){
		// The constructor takes the end point first, then the controls. The C output order is
		// control 1, control 2, end point.
		this.x = x;
		this.y = y;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/**
	 *  path segment infor in svg format
	 */
	@Override
	public String toSvgString() {
		// Returns the string from the last generateSvgString call, or null if it was never called.
		return svgString;
	}


    /**
     *  create svg path segment represnetation
     */
	@Override
	public void generateSvgString(){
		StringBuffer pathBuf = new StringBuffer(400);
		pathBuf.append("C");
		// The int casts truncate toward zero. For example, end (30,40), control 1 (10.7,20) and
		// control 2 (25,-3.9) give "C10,20,25,-3,30,40 ".
		pathBuf.append((int)getX1());
		pathBuf.append(",");
		pathBuf.append((int)getY1());
		pathBuf.append(",");
		pathBuf.append((int)getX2());
		pathBuf.append(",");
		pathBuf.append((int)getY2());
		pathBuf.append(",");
		pathBuf.append((int)getX());
		pathBuf.append(",");
		pathBuf.append((int)getY());
		// Every segment string ends with a space, so consecutive segments stay separated.
		pathBuf.append(" ");
		svgString = pathBuf.toString();
	}

	/**
	 * x coord of the end point
	 */
	public float getX() {
		return x;
	}

    /**
     * set x coord of the end point
     */
	public void setX(float x) {
		this.x = x;
	}

    /**
     * y coord of the end point
     */
	public float getY() {
		return y;
	}

    /**
     * set y coord of the end point
     */
	public void setY(float y) {
		this.y = y;
	}

    /**
     * x coord of the control point 1
     */
	public float getX1() {
		return x1;
	}

    /**
     * set x coord of the control point 1
     */
	public void setX1(float x1) {
		this.x1 = x1;
	}

    /**
     * y coord of the control point 1
     */
	public float getY1() {
		return y1;
	}

    /**
     * set y coord of the control point 1
     */
	public void setY1(float y1) {
		this.y1 = y1;
	}

    /**
     * x coord of the control point 2
     */
	public float getX2() {
		return x2;
	}


    /**
     * set x coord of the control point 2
     */
	public void setX2(float x2) {
		this.x2 = x2;
	}

    /**
     * y coord of the control point 2
     */
	public float getY2() {
		return y2;
	}


    /**
     * set y coord of the control point 2
     */
	public void setY2(float y2) {
		this.y2 = y2;
	}

   /**
    *
    * @return <code>Type</code> svg path command type
    *
    */
	@Override
	public Type getType() {
		return Type.curveToCubic;
	}

}
