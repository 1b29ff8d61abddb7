/*
 * Base model for table rows, holding a title and subtitle as strings or as int resource values,
 * plus a text colour. It extends java.util.Observable: each text setter compares the new value
 * with the old one and calls setChanged only when they differ, and a caller must still invoke
 * notifyObservers to deliver the update. The title constructor assigns the field directly, so it
 * leaves the item unflagged.
 */
package com.belrazo.binder.ui.widget.uitableview.model;

import android.text.TextUtils;

import java.util.Observable;

/**
 * <p>Base Item Model</p>
 */

public abstract class UITableItem extends Observable {
    private int titleResId;
    private int subtitleResId;
    private int textColor;
    private String title;
    private String subtitle;
    public UITableItem(String title) {
        this.title = title;
    }
    public UITableItem() {
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        // TextUtils.equals is null-safe, so going between null and a string counts as a change,
        // but null to null does not.
        if(!TextUtils.equals(this.title, title)) {
            super.setChanged();
        }

        this.title = title;

    }
    public String getSubtitle() {
        return subtitle;
    }
    public void setSubtitle(String subtitle) {
        if(!TextUtils.equals(this.subtitle, subtitle)) {
            super.setChanged();
        }

        this.subtitle = subtitle;
    }

    public int getTitleResId() {
        return titleResId;
    }
    public void setTitleResId(int titleResId) {
        if(this.titleResId != titleResId) {
            super.setChanged();
        }

        this.titleResId = titleResId;
    }
    public int getSubtitleResId() {
        return subtitleResId;
    }
    public void setSubtitleResId(int subtitleResId) {
        if(this.subtitleResId != subtitleResId) {
            super.setChanged();
        }

        this.subtitleResId = subtitleResId;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * The colour setter never calls setChanged, so observers are not alerted when only the colour
     * changes.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
