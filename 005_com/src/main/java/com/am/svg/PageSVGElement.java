package com.am.svg;

import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.BinderPageElement;

import java.util.ArrayList;

/**
 * This class is the base class for all SVG element
 */


public abstract class PageSVGElement implements Cloneable {
    // Flags for SVG element
    /** SVG element selected request stat */
    private boolean selected = false;
    /** SVG animation step when show/hide this element  */
    private int animationStep = 0;
    /**
     * for animation effect operation use.
     * after set hidden, the SVG element will be invisible in this page.
     */
    private boolean hidden = false;
    private boolean dragRequested = false;
    private boolean drawBoundingRect = false;

    /**
     * Stays null until setUndoType or copyWithElement sets it.
     */
    private UndoType undoType;

    protected BinderPageElement mPageElement = null;

    /** flag for resource updated */
    private boolean resourceUpdated = false;

    /**
     * group element for pathsvgelement used for undo
     */
    private int undoGroup;

    /**
     * Copy the element
     * @param rhs
     */
    public void copyWithElement(PageSVGElement rhs) {
        // Copies the flags and undo state, but the page element is shared by reference, and
        // resourceUpdated keeps this element's own value.
        this.selected = rhs.selected;
        this.animationStep = rhs.animationStep;
        this.hidden = rhs.hidden;
        this.dragRequested = rhs.dragRequested;
        this.drawBoundingRect = rhs.drawBoundingRect;
        this.undoType = rhs.undoType;
        this.mPageElement = rhs.mPageElement;
        this.undoGroup = rhs.undoGroup;
    }

    public abstract String tagGenerate();

    /**
     * Whether this element has resources to load.
     */
    public boolean hasResource() {
        // Base elements carry no resources, so setPageElement never calls loadResources for them.
        return false;
    }

    /**
     * Get resource names and resource file's path(if you don't know the file's path, return empty string).
     * @param names resource element names
     * @return success if array is not empty
     */
    public boolean getResources(ArrayList<String> names, ArrayList<String> files) {
        return false;
    }

    /**
     * check local file resource is available or not.
     * @param fileName file's name
     * @return true if file is available
     */
    public boolean checkResourceAvailableFromSDK(String fileName) {
        return false;
    }

    /**
     * generate element arrays from element.
     * @param element SVG element
     * @return succeed if array is no empty
     */
    public boolean loadResources(BinderPageElement element) {
        return false;
    }

    public abstract String svgAttributes();

    public abstract RectF getBounds();

    public boolean isBackgroundSVG() {
        return false;
    }

    public boolean containsPoint(PointF point) {
        // A null point never hits.
        if (point == null) {
            return false;
        }
        // Hit testing uses the bounding rectangle only. RectF.contains excludes the right and
        // bottom edges and returns false for an empty rect.
        RectF rect = getBounds();
        return rect.contains(point.x, point.y);
    }

    public abstract void translate(float dx, float dy);

    public enum UndoType {
        kUndoTypeNone,
        kUndoTypeAdded,
        kUndoTypeRemoved,
        kUndoTypeUpdate
    }

    public enum DetailTouchPhase {
        TouchNoneEffectHandle,
        TouchUpperLeftHandle,     //the following 8 types are the status of the anchor points,enable dragging
        TouchUpperMiddleHandle,   //the bounding rect by dragging them.
        TouchUpperRightHandle,
        TouchMiddleLeftHandle,
        TouchMiddleRightHandle,
        TouchLowerLeftHandle,
        TouchLowerMiddleHandle,
        TouchLowerRightHandle,
        TouchInsideHandle,         //this status is that touch anchor points appear,but touch
        //is not on the anchor point's area,that is,touch the inside
        //of bounding rect    enable translate this object.
        TouchCloseHandle,          //the tree status is that touch anchor points disappear,no effect
        //to touch this object     enable no effect.
        TouchPointAdjustHandle,    //this status is that this object only has two anchor points,such as
        //line or picture's no perspective,enable adjust the two point's position.

    }

    public UndoType getUndoType() {
        return undoType;
    }

    public void setUndoType(UndoType type) {
        undoType = type;
    }

    // Methods to modify rectangle according to user drag
    public abstract void dragAdjustByOffset(RectF rect, float dx, float dy,
                                            DetailTouchPhase touchPhase);

    public BinderPageElement getPageElement() {
        return mPageElement;
    }

    public void setPageElement(BinderPageElement pageElement) {
        mPageElement = pageElement;
        // A null element only clears the link. Resources are loaded only when a subclass reports
        // hasResource.
        if (pageElement != null && hasResource()) {
            loadResources(pageElement);
        }
    }

    public int getUndoGroup() {
        return undoGroup;
    }

    public void setUndoGroup(int undoGroup) {
        this.undoGroup = undoGroup;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    public int getAnimationStep() {
        return animationStep;
    }

    public void setAnimationStep(int step) {
        animationStep = step;
    }

    /**
     * Increments in place, unlike getAndAddAnimationStep.
     */
    public void setAndAddAnimationStep() {
        this.animationStep++;
    }

    /**
     * Returns the next step without changing the field; setAndAddAnimationStep is the one that
     * increments it.
     */
    public int getAndAddAnimationStep() {
        return this.animationStep + 1;
    }

    public boolean isResourceUpdated() {
        return resourceUpdated;
    }

    public void setResourceUpdated(boolean resourceUpdated) {
        this.resourceUpdated = resourceUpdated;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
