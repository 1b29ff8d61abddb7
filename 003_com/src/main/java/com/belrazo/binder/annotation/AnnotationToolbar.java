/*
 * Builds an annotation toolbar on top of BelrazoToolbar and lets callers recolor its color button.
 * The constructor runs setupTools, which adds nine tool buttons through the parent's addButton and
 * keeps only the view returned for the tenth, color, button. setFillColor later swaps that
 * button's background for one of seven filled-color drawables, chosen by index.
 */
package com.belrazo.binder.annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.widget.BelrazoToolbar;

public class AnnotationToolbar extends BelrazoToolbar {
    private View colorButton;

    /**
     * Valid setFillColor indexes are 0 to 6; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] colorDrawables = new int[] {R.drawable.annotation_color_filled_0,
            R.drawable.annotation_color_filled_1, R.drawable.annotation_color_filled_2,
            R.drawable.annotation_color_filled_3, R.drawable.annotation_color_filled_4,
            R.drawable.annotation_color_filled_5, R.drawable.annotation_color_filled_6};

    public AnnotationToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTools();
    }

    private void setupTools() {
        super.addButton(0, R.drawable.stateful_tool_laser, true);
        super.addButton(0, R.drawable.stateful_tool_points, true);
        super.addButton(0, R.drawable.stateful_tool_highlight, true);
        super.addButton(0, R.drawable.stateful_tool_text, true);
        super.addButton(0, R.drawable.stateful_tool_picture, true);
        super.addButton(0, R.drawable.stateful_tool_arrow, true);
        super.addButton(0, R.drawable.stateful_tool_eraser, true);
        super.addButton(0, R.drawable.stateful_tool_undo, false);
        super.addButton(0, R.drawable.stateful_tool_redo, false);
        // Starts with the same drawable as colorDrawables[3], so the initial look matches
        // setFillColor(3).
        colorButton = super.addButton(R.drawable.annotation_color_filled_3, 0, false);
    }

    /**
     * Does nothing while colorButton is null, which happens only if addButton returned null.
     */
    public void setFillColor(int index) {
        if (colorButton != null) {
            colorButton.setBackgroundResource(colorDrawables[index]);
        }
    }
}
