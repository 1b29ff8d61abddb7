package com.syvilor.elements;

import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.board.PageElement;

import java.util.ArrayList;

/**
 * Base class for all supported SVG elements.
 * SvgObject is the base class of all SVG element classes.
 * @brief The base class of SVG objects
 *
 */

public abstract class SvgObject implements Cloneable {

    /**
     * Kind of change recorded on the object for undo handling.
     */
    public enum UndoType {
        kUndoTypeNone,
        kUndoTypeAdded,
        kUndoTypeRemoved,
        kUndoTypeUpdate
    }

    /**
     * The different resize handles.
     */
    public enum TouchHandle {
        /**
         * The touch landed on no handle.
         */
        TouchNoneEffectHandle,
        TouchUpperLeftHandle,
        TouchUpperMiddleHandle,
        TouchUpperRightHandle,
        TouchMiddleLeftHandle,
        TouchMiddleRightHandle,
        TouchLowerLeftHandle,
        TouchLowerMiddleHandle,
        TouchLowerRightHandle,
        TouchInsideHandle,
        TouchCloseHandle,
        TouchPointAdjustHandle,
    }

    public boolean dirty = false;

    public int layer = 0;

    /**
     * Whether the object is selected.
     * @brief The object selected
     */
    public boolean selected = false;

    /**
     * Whether the object is locked.
     * @brief The object locked
     */
    public boolean locked = false;

    /**
     * Whether the object is hidden.
     * @brief The object hidden
     */
    public boolean hidden = false;

    /**
     * Undo modify type.
     */
    private UndoType undoType;

    /**
     * Attachment element link on this element.
     * @brief The abstract element of the object.
     */
    public PageElement attachment = null;

    /**
     * Modify flag
     */
    public boolean modified = false;

    /**
     * Element index
     */
    public int index;

    /**
     * Make a copy from the source element to this element.
     * @param other the source element
     */
    public void copyFrom(SvgObject other){
        // The modified flag is not copied, so the target keeps its own value.
        this.dirty = other.dirty;
        this.layer = other.layer;
        this.selected = other.selected;
        this.locked = other.locked;
        this.hidden = other.hidden;
        this.undoType = other.undoType;
        // The attachment is shared by reference, not duplicated.
        this.attachment = other.attachment;
        this.index = other.index;
    }

    /**
     * Gets the XML string representing the object.
     * @brief Convert the object into XML data
     * @return The returned XML data
     */
    abstract public String toXml();

    /**
     * Get the bounding rectangle of the object.
     *
     * @return The bounding rectangle of the object.
     */
    public abstract RectF getBounds();

    /**
     * Checks whether the object is selected.
     *
     * @return true if the object is selected, otherwise false.
     */
    public boolean isSelected() { return selected; }

    /**
     * Sets the object is selected or not.
     *
     * @param s true selected, otherwise false.
     */
    public void setSelected(boolean s) { this.selected = s; }

    /**
     * Checks whether the object could be group.
     */
    public boolean isGroupable() { return false; }

    /**
     * Checks whether the object could be attached attachment.
     */
    public boolean isAttachable() { return false; }

    /**
     * Collects the resource files of the object.
     * @param audioFiles Receives the file names.
     * @param audioPaths Receives the local file paths.
     * @return   true if files were collected, otherwise false.
     */
    public boolean collectFiles(ArrayList<String> audioFiles,
                                ArrayList<String> audioPaths){return false;}

    /**
     * Checks if the text object matched.
     * @param pattern The pattern to match.
     */
    public boolean matchesText(String pattern){

        // Base objects never match any pattern.
        return false;
    }
    /**
     * Resolve the assets from attachment.
     * @param attachment The Element
     */
    public boolean resolveFrom(PageElement attachment){

        // Base objects resolve nothing and always report false.
        return false;
    }

    /**
     * Hit test for any point in the entire bounding box.
     * @param p the point to be tested.
     * @return true if the point lies within this, otherwise false.
     */
    public boolean containsPoint(PointF p) {
        if (p == null)
            return false;

        // The test uses the bounding box only, so a point in an empty corner of a non-rectangular
        // shape still counts as inside.
        return getBounds().contains(p.x, p.y);
    }

    /**
     * @return the undoType
     */
    public UndoType getUndoType() {
        return undoType;
    }

    /**
     * @param p the undoType to set
     */
    public void setUndoType(UndoType p) {
        this.undoType = p;
    }

    /**
     * Sets the attachment
     *
     * @param attachment the attachment element.
     */
    public void setAttachment(PageElement attachment) {
        this.attachment = attachment;
        // Assets are resolved only for attachable objects with a non-null attachment; the result
        // of resolveFrom is ignored, so the attachment is kept even if loading fails.
        if(null != this.attachment && this.isAttachable()){
            this.resolveFrom(attachment);
        }
    }

    /**
     * Gets the attachment element.
     *
     * @return the attachment element.
     */
    public PageElement getAttachment() {
        return this.attachment;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
       // Shallow copy: the clone shares the attachment and every other object reference.
       return super.clone();
    }

}
