package com.am.svg;

import java.io.Serializable;

/**
 * A class to represent the line to segment
 */
public class SvgPathSegLineTo implements SvgPathSeg, Serializable {

    private static final long serialVersionUID = 4236849054628720894L;

    private float x; //!< The x-axis coordinate of the line to segment

    private float y; //!< The y-axis coordinate of the line to segment

    /**
     * Null until generateSvgString is called. The setters do not refresh it.
     */
    private String svgString = null; //!< A svg string that represents this segment


    /*!
     *  A constructor
     * \param x : The x-axis coordinate of the line to segment
     * \param y : The y-axis coordinate of the line to segment
     */
    public SvgPathSegLineTo(float x, float y){
        this.x = x;
        this.y = y;
    }

    /*!
    * \returns A string as its svg presentation
    */
    public String toSvgString(){
        return svgString;
    }

    /*!
    *  generate or regenerate the svg string for this path seg line to
    */
    public void generateSvgString(){
        // The int casts truncate, so (12.9, -3.7) gives "L12,-3 ". The trailing space separates it
        // from the next segment.
        StringBuffer buffer = new StringBuffer(400);
        buffer.append("L");
        buffer.append((int)getX());
        buffer.append(",");
        buffer.append((int)getY());
        buffer.append(" ");
        svgString = buffer.toString();
    }

    /*!
    * \returns the x-axis coordinate of the line to segment
    */
    public float getX(){
        return x;
    }

    /*!
    * \param x : The x-axis coordinate of the line to segment
    */
    public void setX(float x){
        this.x = x;
    }

    /*!
    * \returns the y-axis coordinate of the line to segment
    */
    public float getY(){
        return y;
    }
        /*!
    * \param y : The y-axis coordinate of the line to segment
    */
    public void setY(float y){
        this.y = y;
    }
    /*!
    * \returns The type of this path seg line to
    */
    public SvgPathSeg.Type getType() {
        return SvgPathSeg.Type.lineTo;
    }
}
