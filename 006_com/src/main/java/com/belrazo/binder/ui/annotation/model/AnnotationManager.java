/*
 * Keeps shared annotation state in one instance, created when the class loads and reached through
 * getInstance. That state is the current assignee, the page scale and the displayed media rect.
 * Setters store values as given and getters return them, so every reader sees whatever was set
 * last. The rect is kept by reference, so later changes to the caller's RectF show through
 * getDrawableRect.
 */
package com.belrazo.binder.ui.annotation.model;

import android.graphics.RectF;

import com.belrazo.binder.entity.Assignee;

public final class AnnotationManager {
    private static int[] colors = new int[] {0xff202020, 0xff333366, 0xffff0000, 0xff0066de, 0xffff9900, 0xff00cc00, 0xffffff00};

    /**
     * The constructor is private, so this is the only instance.
     */
    private static AnnotationManager INSTANCE = new AnnotationManager();

    private Assignee assignee;
    private int index = 0;
    private AnnotationType type = AnnotationType.None;
    // current page scale
    private float scale;
    // current displayed media rect
    private RectF drawableRect;

    private AnnotationManager() {
        type = AnnotationType.None;
    }

    public static AnnotationManager getInstance() {

        return INSTANCE;
    }

    public final Assignee getAssignee() {
        return assignee;
    }

    public final void setAssignee(Assignee assignee) {
        this.assignee = assignee;
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Returns 0 until setScale is first called.
     */
    public final float getScale() {
        return scale;
    }

    public final void setDrawableRect(RectF drawableRect) {
        this.drawableRect = drawableRect;
    }

    /**
     * Returns null until setDrawableRect is first called.
     */
    public final RectF getDrawableRect() {
        return drawableRect;
    }
}
