package at.bookworm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.belrazo.binder.R;

/**
 * Radio button used as a segment of a segmented control, with an optional line drawn at its bottom.
 */
public class SegmentedControlButton extends RadioButton {
    private Paint linePaint;

    private int unselectedLineHeight;

    private int selectedLineHeight;

    private boolean allCaps;

    /**
     * Two-argument constructor used for XML inflation; defaults come from the
     * segmentedControlButtonStyle theme attribute.
     */
    public SegmentedControlButton (Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.segmentedControlButtonStyle);
    }

    public SegmentedControlButton (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs after super, so getText() already holds the XML text when it is re-applied with
        // allCaps.
        applyStyle(attrs, defStyle);
    }

    /**
     * Apply style
     *
     * @param attrs    Attribute set
     * @param defStyle Default style. If it is 0, no default style
     */
    public void applyStyle (AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            // Values are resolved from the XML attributes first, then the theme style named by
            // defStyle, then Widget_Holo_SegmentedControl.
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.SegmentedControlButton, defStyle, R.style.Widget_Holo_SegmentedControl);
            allCaps = a.getBoolean(R.styleable.SegmentedControlButton_segTextAllCaps, false);
            // Re-sets the current text so the allCaps flag just read also applies to text the
            // superclass constructor already set.
            setTextCompat(getText());

            int lineColor = a.getColor(R.styleable.SegmentedControlButton_segLineColor, Color.TRANSPARENT);
            unselectedLineHeight = a.getDimensionPixelSize(R.styleable.SegmentedControlButton_segLineHeightUnselected, 0);
            selectedLineHeight = a.getDimensionPixelSize(R.styleable.SegmentedControlButton_segLineHeightSelected, 0);

            linePaint = new Paint();
            linePaint.setColor(lineColor);
            linePaint.setStyle(Style.FILL);

            // Recycled only after every value is read; the TypedArray must not be touched
            // afterwards.
            a.recycle();
        } else if (linePaint == null) {
            linePaint = new Paint();
            linePaint.setColor(Color.TRANSPARENT);
            linePaint.setStyle(Style.FILL);
        }
    }

    @Override
    public void onDraw (Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn when the line would be invisible in both states; heights are in pixels.
        if (linePaint.getColor() != Color.TRANSPARENT && (selectedLineHeight > 0 || unselectedLineHeight > 0)) {
            int lineHeight;
            if (isChecked()) {
                lineHeight = selectedLineHeight;
            } else {
                lineHeight = unselectedLineHeight;
            }
            if (lineHeight > 0) {
                int width = super.getWidth();
                int height = super.getHeight();
                // The line sits flush with the bottom edge across the full width, e.g. height 48
                // and lineHeight 4 fills y 44 to 48.
                Rect lineBottomRect = new Rect(0, height - lineHeight, width, height);
                canvas.drawRect(lineBottomRect, linePaint);
            }
        }
    }

    /**
     * Set text
     * If the text is marked as all caps, set it in all caps.
     *
     * @param text Text. Can't be null
     */
    public void setTextCompat (CharSequence text) {
        // Upper-casing uses the default locale and converts the text to a plain String, so any
        // spans are dropped.
        if (allCaps) {
            setText(text.toString().toUpperCase());
        } else {
            setText(text);
        }
    }

    /**
     * Get line color
     *
     * @return Line color
     */
    public int getLineColor () {
        return linePaint.getColor();
    }

    /**
     * Get line height in pixels in unselected state
     *
     * @return Line height in pixels in unselected state
     */
    public int getLineHeightUnselected () {
        return unselectedLineHeight;
    }

    /**
     * Set line color
     *
     * @param color Line color
     */
    public void setLineColor (int color) {
        linePaint.setColor(color);
    }
}
