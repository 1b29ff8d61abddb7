package com.am.svg;

/**
 * One segment of an svg path. The svg string is cached: generateSvgString builds it and
 * toSvgString returns the cached one.
 */
public interface SvgPathSeg {
    String toSvgString();

    void generateSvgString();

    Type getType();

    enum Type {
        moveTo,
        lineTo,
        curveToCubic,
        curveToQuadratic,
        arcTo,
        close
    }
}
