/*
 * A state-list background for table cells that switches between two bordered gradient rectangles
 * by pressed state. It uses the select colors when pressed and the unselect colors otherwise. Both
 * rectangles share the same corner radii and a one-pixel stroke in lineColor.
 */
package com.belrazo.binder.ui.widget.uitableview.drawable;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class UITableCellDrawable extends StateListDrawable {

    public UITableCellDrawable(float round1, float round2, int[] unselect,
                               int[] select, int lineColor) {

        // The negated spec matches whenever state_pressed is absent. A state list picks the first
        // entry whose spec matches, so the pressed entry below wins only while pressed.
        addState(new int[] { -android.R.attr.state_pressed },
                createBorderDrawable(round1, round2, unselect, lineColor));

        addState(new int[] { android.R.attr.state_pressed },
                createBorderDrawable(round1, round2, select, lineColor));
    }

    private GradientDrawable createBorderDrawable(float round1, float round2,
                                                  int[] gradientColor, int strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                gradientColor);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setGradientRadius(270);
        gradientDrawable.setStroke(1, strokeColor);
        gradientDrawable.setCornerRadii(buildCornerRadii(round1, round2));
        return gradientDrawable;
    }

    private float[] buildCornerRadii(float round1, float round2) {
        float[] result = new float[8];
        for (int i = 0; i < 8; i++) {
            // Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left. The first
            // four entries therefore round the top corners by round1, and the last four round the
            // bottom corners by round2.
            result[i] = i < 4 ? round1 : round2;
        }
        return result;
    }
}
