package com.belrazo.binder.ui.pageview.annotation.tools;

/**
 * One annotation tool in the tools list: its tool type id, whether it is shown, and the id of the
 * button that stands for it in the action panel.
 */
public class ToolEntry {

    private final int id;
    private boolean active;
    private int viewId;

    public ToolEntry(int id, boolean active) {
        this.id = id;
        this.active = active;
    }

    public int getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }
}
