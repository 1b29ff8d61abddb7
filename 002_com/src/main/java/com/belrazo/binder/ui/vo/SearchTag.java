package com.belrazo.binder.ui.vo;

/**
 * An entry of a search screen's list of shortcuts (mentions, favourites, to-dos): its id, icon
 * and title.
 */
public class SearchTag {

    private final int id;
    private final int iconResId;
    private String title;

    public SearchTag(int id, int iconResId) {
        this.id = id;
        this.iconResId = iconResId;
    }

    public int getId() {
        return id;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
