/*
 * Plain data for one row: RowItemAdapter picks the view by type, and RowViews.bindRow shows the
 * title, subtitle, count and disclosure visibility.
 */
package com.belrazo.binder.adapter;

public class RowItem {
    /**
     * No setter here; when non-zero, bindRow shows this number in place of the title.
     */
    protected int count;
    protected boolean visible;
    protected CharSequence title;
    protected CharSequence subtitle;
    protected int type;
    protected Object tag;
    /**
     * Passed to applyPadding as a dimension resource id, not pixels; 0 selects the default row
     * padding.
     */
    private int indent = 0;

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public int getIndent() {
        return this.indent;
    }

    /**
     * Leaves visible false and type 0, which RowItemAdapter draws as a top row.
     */
    public RowItem() {
    }

    public RowItem(CharSequence title, CharSequence subtitle, int type) {
        this.title = title;
        this.subtitle = subtitle;
        this.visible = true;
        this.type = type;
    }
    
    public CharSequence getSubtitle() {
        return subtitle;
    }

    public CharSequence getTitle() {
        return title;
    }
    
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public int getCount() {
        return count;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    public int getType() {
        return type;
    }
    
    public void setTag(Object tag) {
        this.tag = tag;
    }
    
    public Object getTag() {
        return this.tag;
    }
}
