package com.am.svg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed svg document: its size and its top-level elements in document order.
 */
public class SvgImage implements Serializable {
    private float width;
    private float height;
    private List<SvgElement> elements = new ArrayList<SvgElement>();

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void addElement(SvgElement element) {
        elements.add(element);
    }

    /**
     * Large resources are cached for redraw, e.g. during a scale gesture, in every element.
     */
    public void setCacheLargeResourceForRedraw(boolean cacheLargeResourceForRedraw) {
        for (SvgElement element : elements) {
            element.setCacheLargeResourceForRedraw(cacheLargeResourceForRedraw);
        }
    }

    /**
     * @return the live list of top-level elements
     */
    public List<SvgElement> getElements() {
        return elements;
    }
}
