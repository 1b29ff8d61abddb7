package com.syvilor.element;

/**
 * One segment of an SvgPath. getSvgString is the segment's cached path data, or null when none
 * was built; SvgPath then writes the segment from its coordinates.
 */
public interface PathSegment {
    String getSvgString();

    int getType();

    interface SegmentType {
        int MOVE = 1;
        int LINE = 2;
        int CUBIC = 3;
        /**
         * Another name for CUBIC: a curve segment is a cubic one.
         */
        int CURVE = CUBIC;
        int QUAD = 4;
        int ARC = 5;
        int CLOSE = 6;
    }
}
