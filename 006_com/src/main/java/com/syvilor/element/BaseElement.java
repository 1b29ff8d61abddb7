package com.syvilor.element;

import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.pageview.tool.ToolFactory;

import java.util.ArrayList;

/**
 * Base for page elements. copyFrom copies every state field, and clone() gives a field-by-field
 * copy, so the page reference ends up shared in both cases.
 */
public abstract class BaseElement implements Cloneable {
    private boolean selected = false;
    private int zOrder = 0;
    private boolean hidden = false;
    private boolean locked = false;
    private boolean flipped = false;
    private int opacity;
    private ToolFactory page = null;
    private int revision;

    /**
     * Final, so every subclass copies the same base fields. The page field is copied by reference,
     * and both elements then point at one ToolFactory.
     */
    public final void copyFrom(BaseElement baseElement) {
        selected = baseElement.selected;
        zOrder = baseElement.zOrder;
        hidden = baseElement.hidden;
        locked = baseElement.locked;
        flipped = baseElement.flipped;
        opacity = baseElement.opacity;
        page = baseElement.page;
        revision = baseElement.revision;
    }


    public boolean isEditable() {
        return false;
    }

    public boolean collectNamesAndPaths(ArrayList<String> oNames,
                                        ArrayList<String> oPaths) {
        return false;
    }

    /**
     * Returns the smallest rectangle that encompasses all of the element
     */
    public abstract RectF getBounds();

    /**
     * Returns whether the supplied point is contained within this element. This
     * does not necessarily follow the path of the element but is based on the
     * rectangle that would be returned by {@link #getBounds()}.
     *
     * @param aPagePt the point to test
     * @return true if the specified aPagePt is contained within this element.
     */
    public boolean hitTest(PointF aPagePt) {
        // RectF.contains includes the left and top edges but not the right and bottom ones, and it
        // returns false for an empty rectangle.
        RectF rect = this.getBounds();
        return rect.contains(aPagePt.x, aPagePt.y);
    }

    public final ToolFactory getPage() {
        return page;
    }

    /**
     * Return whether this element is hidden or not.
     */
    public final boolean isHidden() {
        return hidden;
    }

    /**
     * Set whether this element is hidden.
     *
     * @param aHide true to hide the element, or false to ensure the element is shown.
     */
    public final void setHidden(boolean aHide) {
        hidden = aHide;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone and the original share page.
        return (BaseElement) super.clone();
    }

}
