/*
 * Builds, in code, a vertical panel of two rows: a label with a SeekBar for pen size, and eight
 * equal-weight color swatches. The SeekBar's 0 to 19 progress is reported as stroke widths 1 to
 * 20. Each swatch tap reports that swatch's fill color. Both reports go through the
 * OnPanelListener, and setStrokeWidth lets the caller preset the slider and label from outside.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;

/**
 * Panel with a pen size slider and a row of preset pen colors.
 */
public class MXColorPenPanel extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Receives the panel's color and width picks; only user moves of the slider reach
     * onStrokeWidthChanged.
     */
    public static interface OnPanelListener {

        public void onColorChanged(int color);

        public void onStrokeWidthChanged(int width);

    }

    private OnPanelListener panelListener;

    public void setOnPanelListener(OnPanelListener l) {
        this.panelListener = l;
    }

    public MXColorPenPanel(Context context) {
        super(context);

        initLayout();
    }

    public MXColorPenPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        initLayout();
    }

    public MXColorPenPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initLayout();
    }

    /**
     * Both rows share one LayoutParams object with 20-pixel top and bottom margins, so changing it
     * for one row changes it for the other.
     */
    private void initLayout() {
        this.setOrientation(LinearLayout.VERTICAL);
        initPenSizeRow();
        addView(penSizeRow);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.setMargins(0, 20, 0, 20);
        penSizeRow.setLayoutParams(rowLayoutParams);

        initColorRow();
        addView(colorRow);
        colorRow.setLayoutParams(rowLayoutParams);
    }

    LinearLayout penSizeRow;
    private TextView penSizeLabel;
    private SeekBar penSizeBar;

    /**
     * The label text is a placeholder that the first progress change or setStrokeWidth call
     * replaces with the formatted Pen_Size string.
     */
    private void initPenSizeRow() {
        penSizeRow = new LinearLayout(getContext());
        penSizeRow.setOrientation(LinearLayout.HORIZONTAL);
        penSizeLabel = new TextView(getContext());
        penSizeLabel.setText("Pen Size:");
        penSizeRow.addView(penSizeLabel);
        LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        labelLayoutParams.setMargins(20, 0, 20, 0);
        penSizeLabel.setLayoutParams(labelLayoutParams);
        penSizeBar = new SeekBar(getContext());
        LinearLayout.LayoutParams barLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        penSizeBar.setLayoutParams(barLayoutParams);
        penSizeBar.setOnSeekBarChangeListener(this);
        penSizeRow.addView(penSizeBar);
        // Max 19 gives 20 positions, 0 to 19, which onProgressChanged maps to widths 1 to 20.
        penSizeBar.setMax(19);
    }

    private LinearLayout colorRow;
    private ColorDotView firstSwatch;
    private ColorDotView secondSwatch;
    private ColorDotView thirdSwatch;
    private ColorDotView fourthSwatch;
    private ColorDotView fifthSwatch;
    private ColorDotView sixthSwatch;
    private ColorDotView seventhSwatch;
    private ColorDotView eighthSwatch;
    /**
     * Eight colors. initColorRow shows them in reverse, so the leftmost swatch uses the last entry
     * and the rightmost uses the first.
     */
    public static final int[] PRESET_COLORS = new int[] {
        0xff202020,   // dark gray
        0xff333366,
        0xffff0000,       // red
        0xff0066de,       // blue
        0xffff9900,       // orange
        0xff00cc00,       // green
        0xffffff00,       // yellow
        0xff8b00ff,       // purple
    };
    private void initColorRow() {
        colorRow = new LinearLayout(getContext());
        colorRow.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams dotLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // All swatches share these params; weight 1 with wrap-content width splits the spare row
        // width evenly among them.
        dotLayoutParams.setMargins(5, 5, 5, 5);
        dotLayoutParams.weight = 1;

        firstSwatch = new ColorDotView(getContext());
        firstSwatch.setFilledColor(PRESET_COLORS[7]);
        firstSwatch.setLayoutParams(dotLayoutParams);
        colorRow.addView(firstSwatch);
        firstSwatch.setOnClickListener(this);
        secondSwatch = new ColorDotView(getContext());
        secondSwatch.setFilledColor(PRESET_COLORS[6]);
        secondSwatch.setLayoutParams(dotLayoutParams);
        colorRow.addView(secondSwatch);
        secondSwatch.setOnClickListener(this);
        thirdSwatch = new ColorDotView(getContext());
        thirdSwatch.setFilledColor(PRESET_COLORS[5]);
        thirdSwatch.setLayoutParams(dotLayoutParams);
        colorRow.addView(thirdSwatch);
        thirdSwatch.setOnClickListener(this);
        fourthSwatch = new ColorDotView(getContext());
        fourthSwatch.setFilledColor(PRESET_COLORS[4]);
        fourthSwatch.setLayoutParams(dotLayoutParams);
        colorRow.addView(fourthSwatch);
        fourthSwatch.setOnClickListener(this);
        fifthSwatch = new ColorDotView(getContext());
        fifthSwatch.setFilledColor(PRESET_COLORS[3]);
        fifthSwatch.setLayoutParams(dotLayoutParams);
        colorRow.addView(fifthSwatch);
        fifthSwatch.setOnClickListener(this);
        sixthSwatch = new ColorDotView(getContext());
        sixthSwatch.setFilledColor(PRESET_COLORS[2]);
        sixthSwatch.setLayoutParams(dotLayoutParams);
        colorRow.addView(sixthSwatch);
        sixthSwatch.setOnClickListener(this);
        seventhSwatch = new ColorDotView(getContext());
        seventhSwatch.setFilledColor(PRESET_COLORS[1]);
        seventhSwatch.setLayoutParams(dotLayoutParams);
        colorRow.addView(seventhSwatch);
        seventhSwatch.setOnClickListener(this);
        eighthSwatch = new ColorDotView(getContext());
        eighthSwatch.setFilledColor(PRESET_COLORS[0]);
        eighthSwatch.setLayoutParams(dotLayoutParams);
        colorRow.addView(eighthSwatch);
        eighthSwatch.setOnClickListener(this);
    }

    /**
     * Writes width straight into the progress, which SeekBar clamps to 0..19. If the progress
     * changes, onProgressChanged runs with fromUser false and sets the label to width + 1 without
     * calling the listener. The next step then overwrites the label with width. Example:
     * setStrokeWidth(5) leaves progress 5 and a label formatted with 5.
     */
    public void setStrokeWidth(int width) {
        if (null != penSizeBar) {
            penSizeBar.setProgress(width);
        }

        if (null != penSizeLabel) {
            penSizeLabel.setText(ApplicationDelegate.getFormattedString(R.string.Pen_Size, width));
        }
    }

    public void setSelectedColor(int selectedColor) {

    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Only the swatches register this listener, so the cast holds. With no listener set, a tap
     * does nothing, not even selection.
     */
    @Override
    public void onClick(View v) {
        if (this.panelListener != null) {
            ColorDotView dotView = (ColorDotView) v;
            int iColor = dotView.getFilledColor();
            this.panelListener.onColorChanged(iColor);
            dotView.setSelected(true);
        }
    }

    /**
     * Every change updates the label with progress + 1, but the listener hears only user moves;
     * for example, dragging to 9 reports width 10.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (this.panelListener != null && fromUser) {
            this.panelListener.onStrokeWidthChanged(progress + 1);
        }
        if (null != penSizeLabel) {
            penSizeLabel.setText(ApplicationDelegate.getFormattedString(R.string.Pen_Size, progress + 1));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
