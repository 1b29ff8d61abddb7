/*
 * Base observable model that holds a cell's title, subtitle, indent level and padding. Each setter
 * marks the model changed only when the new value differs. Observers are reached only when
 * notifyObservers is called; setChanged alone just raises the flag.
 */
package com.belrazo.binder.widget.uitableview.c;

import android.text.TextUtils;

import java.util.Observable;

public abstract class ObservableCellModel extends Observable {

    private String title;
    private String subtitle;
    private int indentLevel;
    private int padding;

    public ObservableCellModel(String title) {
        this.title = title;
    }

    public ObservableCellModel() {

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // TextUtils.equals counts two nulls as equal, so setting null over null does not flag a
        // change.
        if (!TextUtils.equals(this.title, title))
            super.setChanged();

        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        if (!TextUtils.equals(this.subtitle, subtitle))
            super.setChanged();

        this.subtitle = subtitle;
    }

    public int getIndentLevel() {
        return indentLevel;
    }

    public void setIndentLevel(int indentLevel) {
        if (this.indentLevel != indentLevel)
            super.setChanged();

        this.indentLevel = indentLevel;
    }

    public int getPadding() {
        return padding;
    }

}
