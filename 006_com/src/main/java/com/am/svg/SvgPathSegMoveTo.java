package com.am.svg;

import java.io.Serializable;

/**
 * A class to represent the move to segments
 */
public class SvgPathSegMoveTo implements SvgPathSeg, Serializable {

    private static final long serialVersionUID = 8818362577509812763L;

    private float x; //!< the x-axis coordinate of the move to segment

    private float y; //!< the y-axis coordinate of the move to segment

    /**
     * Null until generateSvgString is called. setX and setY do not refresh it.
     */
    private String svgString = null; //!< the svg string of the segment


    /*!
    *  A constructor
    * \param x : The x-axis coordinate of the move to segment
    * \param y : The y-axis coordinate of the move to segment
    */
    public SvgPathSegMoveTo(float x, float y) {
        this.x = x;
        this.y = y;
    }
    /*!
    * \returns The svg string for the segment
    */
    public String toSvgString(){
        return svgString;
    }

    /**
     *  generate or regenerate the svg string for this path seg move to
     */

    public void generateSvgString(){
        // The int casts truncate, so (0.5, 7.99) gives "M0,7 ". The trailing space separates it
        // from the next segment.
        StringBuffer buffer = new StringBuffer(400);
        buffer.append("M");
        buffer.append((int)getX());
        buffer.append(",");
        buffer.append((int)getY());
        buffer.append(" ");
        svgString = buffer.toString();
    }

    /*!
    * \returns The x-axis coordinate of the move to segment
    */
    public float getX(){
        return x;
    }
        /*!
    * \param x : The x-axis coordinate of the move to segment
    */
    public void setX(float x){
        this.x = x;
    }
    /*!
    * \returns The y-axis coordinate of the move to segment
    */
    public float getY(){return y;}
    /*!
    * \param y : The y-axis coordinate of the move to segment
    */
    public void setY(float y){
        this.y = y;
    }
    /*!
    * \returns The type of the svg path segment
    */
    public SvgPathSeg.Type getType() {
        return SvgPathSeg.Type.moveTo;
    }
}
