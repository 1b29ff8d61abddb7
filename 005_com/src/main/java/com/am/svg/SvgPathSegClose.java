package com.am.svg;

import java.io.Serializable;

/**
 * Close path segment, the Z command.
 */
public class SvgPathSegClose implements SvgPathSeg, Serializable {
    private String svgString = null;

    @Override
    public String toSvgString() {
        return svgString;
    }

    @Override
    public void generateSvgString() {
        svgString = "Z ";
    }

    @Override
    public Type getType() {
        return Type.close;
    }
}
