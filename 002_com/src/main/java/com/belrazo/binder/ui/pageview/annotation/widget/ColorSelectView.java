/*
 * Vertical picker for a text color and an optional outline color. It holds a label, a ColorPanel
 * for the font color, a row with a label and an on/off switch, and a second ColorPanel for the
 * outline. Changes go to the ColorSelectListener as they happen. Integer.MIN_VALUE stands for no
 * outline, both in the constructor argument and in what onOutlineColor reports.
 */
package com.belrazo.binder.ui.pageview.annotation.widget;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.belrazo.common.framework.R;

public class ColorSelectView extends LinearLayout {
    private int fontColor;
    private int outlineColor;
    private ColorSelectListener listener;

    /**
     * Both colors are stored before init runs, because init preselects them in the panels and sets
     * the switch from outlineColor.
     */
    public ColorSelectView(Context context, int fontColor, int outlineColor) {
        super(context);

        this.fontColor = fontColor;
        this.outlineColor = outlineColor;

        setPadding(20, 0, 20, 0);
        init();
    }

    public void init() {
        setOrientation(VERTICAL);
        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        TextView colorLabel = new TextView(getContext());
        colorLabel.setText(R.string.Text_Color);
        addView(colorLabel, params);

        ColorPanel fontColorPanel = new ColorPanel(getContext());
        fontColorPanel.setPadding(0, 10, 0, 10);
        fontColorPanel.setSelectedColor(fontColor);
        final ColorPanel outlinePanel = new ColorPanel(getContext());
        outlinePanel.setPadding(0, 10, 0, 10);
        // Integer.MIN_VALUE means no outline
        if(outlineColor != Integer.MIN_VALUE) {
            // With no outline, the panel gets no listener, so taps on it only clear its selection
            // until the switch is turned on.
            outlinePanel.setOnPanelListener(outlineColorListener);
            outlinePanel.setSelectedColor(outlineColor);
        }

        addView(fontColorPanel, params);
        // Keeps fontColor current and forwards every font swatch tap.
        fontColorPanel.setOnPanelListener(new ColorPanel.OnPanelListener() {
            @Override
            public void onColorChanged(int color) {
                fontColor = color;
                if(listener != null) {
                    listener.onFontColor(fontColor);
                }
            }
        });

        LinearLayout outlineSection = new LinearLayout(getContext());
        TextView outlineLabel = new TextView(getContext());
        outlineLabel.setText(R.string.Text_Outline);

        outlineSection.setOrientation(HORIZONTAL);
        outlineSection.addView(outlineLabel, params);
        Switch outlineSwitch = new Switch(getContext());
        // Set before the change listener is attached below, so building the view fires no
        // callback.
        outlineSwitch.setChecked(outlineColor != Integer.MIN_VALUE ? true : false);
        outlineSection.addView(outlineSwitch, params);

        outlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked) {
                    outlineColor = Integer.MIN_VALUE;
                    outlinePanel.clearSelect();
                    outlinePanel.setOnPanelListener(null);
                } else {
                    // Turning the switch on only re-enables the panel. outlineColor keeps its old
                    // value, which is Integer.MIN_VALUE if the view started with no outline, and
                    // that is what onOutlineColor receives until a swatch is tapped.
                    outlinePanel.setOnPanelListener(outlineColorListener);
                }
                if(listener != null) {
                    listener.onOutlineColor(outlineColor);
                }
            }
        });

        addView(outlineSection, params);

        addView(outlinePanel, params);
    }

    public void setListener(ColorSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Field initializers run before the constructor body, so this is already set when init, called
     * from the constructor, hands it to the outline panel.
     */
    private ColorPanel.OnPanelListener outlineColorListener = new ColorPanel.OnPanelListener() {
        @Override
        public void onColorChanged(int color) {
            outlineColor = color;
            if(listener != null) {
                listener.onOutlineColor(color);
            }
        }
    };

    public interface ColorSelectListener {
        void onFontColor(int color);
        void onOutlineColor(int color);
    }
}
