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
 * Class represents svg command for quadratic Bézier curve segment
 *
 */

public class SvgPathSegCurveToQuadratic implements SvgPathSeg , Serializable {

	private float x;
	private float y;

	private float x1;
	private float y1;

	/**
	 * Stays null until generateSvgString runs. The setters do not refresh it.
	 */
	private String svgString = null; // cached representation

    /**
     * Construct segment with point for s end and control point
     *
     * @param x x coord of the end point
     * @param y y coord of the end point
     * @param x1 x coord of the control point 1
     * @param y1 y coord of the control point 1
     */

	public SvgPathSegCurveToQuadratic(float x , float y,  float x1, float y1){
		// The constructor takes the end point first, then the control point. The output puts the
		// control point first.
		this.x = x;
		this.y = y;
		this.x1 = x1;
		this.y1 = y1;
	}

	/**
	 *  path segment infor in svg format
	 */
	@Override
	public String toSvgString() {
		// Returns null until generateSvgString has been called at least once.
		return svgString;
	}


    /**
     *  create svg path segment represnetation
     */
	@Override
	public void generateSvgString(){
		StringBuffer pathBuf = new StringBuffer(400);
		pathBuf.append("Q");
		// The int casts truncate toward zero. For example, end (50,60) with control (12.8,-7.6)
		// gives "Q12,-7,50,60 ".
		pathBuf.append((int)getX1());
		pathBuf.append(",");
		pathBuf.append((int)getY1());
		pathBuf.append(",");
		pathBuf.append((int)getX());
		pathBuf.append(",");
		pathBuf.append((int)getY());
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
    *
    * @return <code>Type</code> svg path command type
    *
    */
	@Override
	public Type getType() {
		return Type.curveToQuadratic;
	}

}
