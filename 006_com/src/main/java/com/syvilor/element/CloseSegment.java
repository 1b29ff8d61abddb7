package com.syvilor.element;

import java.io.Serializable;

/**
 * Close path segment. It has no coordinates and no cached path data, so SvgPath writes it as "Z"
 * and closes the drawn path at this point.
 */
public final class CloseSegment implements PathSegment, Serializable {

    @Override
    public String getSvgString() {
        return null;
    }

    @Override
    public int getType() {
        return SegmentType.CLOSE;
    }
}
