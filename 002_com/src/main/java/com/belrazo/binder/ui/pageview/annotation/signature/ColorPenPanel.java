/*
 * Builds a vertical panel whose only row, created in code, holds a pen-size label and a seek bar.
 * The bar's progress is zero-based, but the size shown on the label and sent to the listener after
 * a drag is progress plus one, so progress 0..19 maps to sizes 1..20. setStrokeWidth moves the bar
 * without notifying the listener, because onProgressChanged forwards only user-driven changes. A
 * click on a color button clears the selected state of all eight button fields and reports the
 * clicked button's fill color.
 */
package com.belrazo.binder.ui.pageview.annotation.signature;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrazo.common.framework.R;

public class ColorPenPanel extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Created by buildPenSizeRow and added as the panel's single child; initLayout gives it its
     * layout parameters afterwards.
     */
    LinearLayout penSizeRow;
    private ColorRoundButton colorButton1;
    private ColorRoundButton colorButton2;
    private ColorRoundButton colorButton3;
    private ColorRoundButton colorButton4;
    private ColorRoundButton colorButton5;
    private ColorRoundButton colorButton6;
    private ColorRoundButton colorButton7;
    private ColorRoundButton colorButton8;
    private SeekBar penSizeSeekBar;
    private TextView penSizeLabel;

    /**
     * May stay null; onClick and onProgressChanged both check it before calling.
     */
    private OnPanelListener panelListener;
    /**
     * Packed ARGB color integers, eight of them, one for each color button field.
     */
    public static final int[] MXCOLORS = new int[]{-14671840, -13421722, -65536, -16750882,
            -26368, -16724992, -256, -7667457};

    public ColorPenPanel(Context context) {
        super(context);
        initLayout();
    }

    public ColorPenPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public ColorPenPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    /**
     * Runs from every constructor. buildPenSizeRow must come first because it creates the row that
     * is added here. Setting layout params after addView still takes effect, and the 20 top and
     * bottom margins are raw pixels.
     */
    private void initLayout() {
        setOrientation(VERTICAL);
        buildPenSizeRow();

        addView(penSizeRow);


        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 20, 0, 20);
        penSizeRow.setLayoutParams(layoutParams);

    }

    /**
     * In this horizontal row the label takes only its own width, and the MATCH_PARENT seek bar
     * fills the rest.
     */
    private void buildPenSizeRow() {
        penSizeRow = new LinearLayout(getContext());
        penSizeRow.setOrientation(HORIZONTAL);

        penSizeLabel = new TextView(getContext());
        penSizeLabel.setText(R.string.Pen_Size);
        penSizeRow.addView(penSizeLabel);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.setMargins(20, 0, 20, 0);
        penSizeLabel.setLayoutParams(layoutParams);


        penSizeSeekBar = new SeekBar(getContext());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        penSizeSeekBar.setLayoutParams(layoutParams2);
        penSizeSeekBar.setOnSeekBarChangeListener(this);
        penSizeRow.addView(penSizeSeekBar);

        // With max 19 the progress runs 0..19, which onProgressChanged turns into sizes 1..20.
        penSizeSeekBar.setMax(19);
    }

    public void setOnPanelListener(OnPanelListener listener) {
        this.panelListener = listener;
    }

    /**
     * setProgress can call onProgressChanged, which writes progress plus one to the label first.
     * The label write below then replaces it, so the label shows the given value. For example, 12
     * sets progress 12 and the label reads 12.
     */
    public void setStrokeWidth(int strokeWidth) {
        if (penSizeSeekBar != null) {
            penSizeSeekBar.setProgress(strokeWidth);
        }

        if (penSizeLabel != null) {
            penSizeLabel.setText(getContext().getString(R.string.Pen_Size_x, strokeWidth));
        }
    }

    public void setSelectedColor(int color) {
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Clears the selected state of every button first. The clicked view is then cast to
     * ColorRoundButton, reported, and marked selected, but only when a listener is set.
     */
    @Override
    public void onClick(View v) {
        colorButton1.setSelected(false);
        colorButton2.setSelected(false);
        colorButton3.setSelected(false);
        colorButton4.setSelected(false);
        colorButton5.setSelected(false);
        colorButton6.setSelected(false);
        colorButton7.setSelected(false);
        colorButton8.setSelected(false);
        if (panelListener != null) {
            ColorRoundButton colorButton = (ColorRoundButton) v;
            panelListener.onColorChanged(colorButton.getFilledColor());
            colorButton.setSelected(true);
        }
    }

    /**
     * fromUser is false for setProgress calls, so setStrokeWidth does not send its value back to
     * the listener. The label is updated in both cases.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (panelListener != null && fromUser) {
            panelListener.onPenSizeChanged(progress + 1);
        }

        if (penSizeLabel != null) {
            penSizeLabel.setText(getContext().getString(R.string.Pen_Size_x, progress + 1));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The color is the packed int from a button. The size is the 1-based pen size.
     */
    public interface OnPanelListener {
        void onColorChanged(int color);

        void onPenSizeChanged(int size);
    }
}
