package com.belrazo.binder.model.entity;

/**
 * A comment pinned at a position of a page: its number on the page and its x, y on the page.
 */
public class BinderPositionComment extends BinderComment {

    public BinderPositionComment() {
        super();
    }

    /**
     * The number of the comment on its page.
     */
    public int getPagePosition() {
        return super.getPropertyIntValue("position_comment_index");
    }

    public int getX() {
        return super.getPropertyIntValue("x");
    }

    public int getY() {
        return super.getPropertyIntValue("y");
    }
}
