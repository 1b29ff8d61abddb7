/*
 * Horizontal strip of eight ColorRoundButton swatches, one for each MXCOLORS entry, with at most
 * one swatch shown as selected. Each swatch is created in init, registered in buttonsByColor under
 * its color and wired to onClick. onClick clears every selection and then, only when a listener is
 * set, reports the tapped color and marks that swatch. setSelectedColor lets a caller preselect a
 * swatch by its color value.
 */
package com.belrazo.binder.ui.pageview.annotation.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class ColorPanel extends LinearLayout implements View.OnClickListener {
    public final static int[] MXCOLORS;
    static {
        MXCOLORS = new int[] {
            0xFF202020, // dark grey
            0xFF333366, // dark blue
            0xFFFF0000, // red
            0xFF0066DE, // blue
            0xFFFF9900, // orange
            0xFF00CC00, // green
            0xFFFFFF00, // yellow
            0xFF8B00FF  // violet
        };
    }

    /**
     * Maps an ARGB value to its swatch; a color outside MXCOLORS has no entry here.
     */
    private Map<Integer, ColorRoundButton> buttonsByColor = new HashMap<>(8);

    private ColorRoundButton colorButton0, colorButton1, colorButton2, colorButton3,
        colorButton4, colorButton5, colorButton6, colorButton7;

    private OnPanelListener listener;

    public interface OnPanelListener {
        public void onColorChanged(int color);
    }

    public ColorPanel(Context context) {
        super(context);

        init();
    }

    public ColorPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ColorPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);

        createButtons();
    }

    private ColorRoundButton createButton(int color, LinearLayout.LayoutParams params) {
        ColorRoundButton button = new ColorRoundButton(getContext());
        button.setFilledColor(color);
        button.setOnClickListener(this);
        addView(button, params);
        buttonsByColor.put(color, button);
        return button;
    }

    /**
     * Buttons are added from index 7 down to 0, so in the horizontal row violet sits leftmost and
     * dark grey rightmost.
     */
    private void createButtons() {
        // All eight swatches share this one params object: 56 by 56 pixels, 5-pixel margins and
        // weight 1, so any spare width is split evenly among them.
        LinearLayout.LayoutParams colorButtonLayoutParams = new LinearLayout.LayoutParams(56,56);
        colorButtonLayoutParams.setMargins(5, 5, 5, 5);
        colorButtonLayoutParams.weight = 1;

        // buttons
        colorButton7 = createButton(MXCOLORS[7], colorButtonLayoutParams);
        colorButton6 = createButton(MXCOLORS[6], colorButtonLayoutParams);
        colorButton5 = createButton(MXCOLORS[5], colorButtonLayoutParams);
        colorButton4 = createButton(MXCOLORS[4], colorButtonLayoutParams);
        colorButton3 = createButton(MXCOLORS[3], colorButtonLayoutParams);
        colorButton2 = createButton(MXCOLORS[2], colorButtonLayoutParams);
        colorButton1 = createButton(MXCOLORS[1], colorButtonLayoutParams);
        colorButton0 = createButton(MXCOLORS[0], colorButtonLayoutParams);
    }

    public void setOnPanelListener(OnPanelListener listener) {
        this.listener = listener;
    }

    public void setSelectedColor(int color) {
        clearSelect();
        // A color not in the palette leaves every swatch cleared.
        if (buttonsByColor.containsKey(color)) {
            buttonsByColor.get(color).setSelected(true);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public void clearSelect() {
        colorButton7.setSelected(false);
        colorButton6.setSelected(false);
        colorButton5.setSelected(false);
        colorButton4.setSelected(false);
        colorButton3.setSelected(false);
        colorButton2.setSelected(false);
        colorButton1.setSelected(false);
        colorButton0.setSelected(false);
    }

    @Override
    public void onClick(View v) {
        // Selection is cleared even when no listener is set, so a tap then only deselects;
        // ColorSelectView's outline panel behaves this way while its switch is off.
        clearSelect();
        if(listener != null) {
            // Only buttons built in createButton get this click listener, so the cast holds.
            ColorRoundButton button = (ColorRoundButton)v;
            listener.onColorChanged(button.getFilledColor());
            button.setSelected(true);
        }
    }
}
