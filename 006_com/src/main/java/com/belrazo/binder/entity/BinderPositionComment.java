package com.belrazo.binder.entity;

/**
 * Binder position comment
 * <p>Package: com.belrazo.binder.sdk.entity
 */
public final class BinderPositionComment extends ActorReference {
    public BinderPositionComment() {
        super();
    }

    /**
     * Get position comment index
     *
     * @return index
     */
    public final int getPositionCommentIndex() {
        // Stored as a long and cast to int, so values beyond the int range wrap.
        return (int) super.getLongProperty("position_comment_index");
    }

    /**
     * get x value
     *
     * @return the x value of position
     */
    public final int getX() {
        // Same long-to-int narrowing as the index.
        return (int) super.getLongProperty("x");
    }

    /**
     * get y value
     *
     * @return the y value of position
     */
    public final int getY() {
        return (int) super.getLongProperty("y");
    }
}
