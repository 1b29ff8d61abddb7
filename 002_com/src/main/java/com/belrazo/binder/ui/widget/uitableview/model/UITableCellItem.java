/*
 * Model for one table cell: a title inherited from UITableItem, left and right image paths, a left
 * image as a bitmap or as an int resource value, an accessory type, a checked flag, an enabled
 * flag, an id and an arbitrary tag. As an Observable, it flags itself changed only from
 * setLeftImgPath, setChecked and the inherited title and subtitle setters, and only when the value
 * really differs. Observers are told only when a caller later invokes notifyObservers.
 */
package com.belrazo.binder.ui.widget.uitableview.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * <p>Custom Item Model extend from `UITableItem`</p>
 */

public class UITableCellItem extends UITableItem {
    private String leftImgPath;
    private String rightImgPath;

    /**
     * Each cell starts with the DISCLOSURE accessory unless a constructor or setAccessory replaces
     * it.
     */
    private AccessoryType accessory = AccessoryType.DISCLOSURE;
    private Bitmap bitmapForImageLeft;
    private int resImgLeft;

    private boolean checked;
    /**
     * Cells start enabled; setEnabled does not mark the item changed.
     */
    private boolean enabled = true;

    private int id;
    private Object tag;

    public UITableCellItem() {
    }

    public UITableCellItem(String title, AccessoryType accessory, Bitmap bitmapForImageLeft) {
        // Because this goes through setTitle, an item built with a non-null title starts out
        // flagged as changed.
        this.setTitle(title);
        this.accessory = accessory;
        this.bitmapForImageLeft = bitmapForImageLeft;
    }

    public UITableCellItem(String title, AccessoryType accessory, int resImgLeft) {
        this.setTitle(title);
        this.accessory = accessory;
        this.resImgLeft = resImgLeft;
    }

    public AccessoryType getAccessory() {
        return accessory;
    }

    public void setAccessory(AccessoryType accessory) {
        this.accessory = accessory;
    }

    public void setBitmapForImageLeft(Bitmap bmp) {
        bitmapForImageLeft = bmp;
    }

    public Bitmap getBitmapForImageLeft() {
        return bitmapForImageLeft;
    }

    public void setResImgLeft(int resImgLeft) {
        this.resImgLeft = resImgLeft;
    }

    public int getResImgLeft() {
        return resImgLeft;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLeftImgPath() {
        return leftImgPath;
    }

    public void setLeftImgPath(String leftImgPath) {
        // TextUtils.equals treats two nulls as equal, so setting null over null leaves the item
        // unflagged.
        if (!TextUtils.equals(this.leftImgPath, leftImgPath)) {
            super.setChanged();
        }

        this.leftImgPath = leftImgPath;
    }

    public String getRightImgPath() {
        return rightImgPath;
    }

    public void setRightImgPath(String rightImgPath) {
        // Unlike the left path, a new right path does not mark the item changed, so observers are
        // not alerted to it.
        this.rightImgPath = rightImgPath;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * <p>Set the model checked value.</p>
     *
     * @param checked
     */
    public void setChecked(boolean checked) {
        // Only a real change of state sets the changed flag, so repeating the current value queues
        // no notification.
        if(this.checked != checked) {
            super.setChanged();
        }

        this.checked = checked;
    }

    /**
     * Whether this cell item is enabled or not
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
