/*
 * Row model that adds accessory type, tag, height, detail text, an arbitrary data object, and
 * selected and enabled flags to the observable cell fields. Of these setters, only setSelected
 * marks the model changed. The others store the value without flagging observers.
 */
package com.belrazo.binder.widget.uitableview.c;

public class TableCellModel extends ObservableCellModel {

    /**
     * New rows show the disclosure accessory until another type is set.
     */
    private AccessoryType accessoryType = AccessoryType.DISCLOSURE;

    private int tag;
    private int height;
    private String detail;
    private Object data;
    private boolean selected;
    /**
     * Rows start enabled and unselected, with height and tag at zero.
     */
    private boolean enabled = true;

    public AccessoryType getAccessoryType() {
        return accessoryType;
    }

    public void setAccessoryType(AccessoryType accessoryType) {
        this.accessoryType = accessoryType;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detailTitle) {
        this.detail = detailTitle;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        // Flags a change only on a real toggle, so setting the same value twice triggers no
        // observer update.
        if (this.selected != selected)
            super.setChanged();

        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
