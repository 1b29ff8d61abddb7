/*
 * Draws a date field on an e-signature page as centered single-line text. At sign stages 2 and 4
 * it builds its own text paint and shrinks the text to fit the field width, and at every other
 * stage it relies on the parent text element.
 */
package com.am.svg;

import android.graphics.Typeface;
import android.text.TextPaint;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;

/**
 * The constructor centers the text both vertically and horizontally.
 */
public class SvgSignDateElement extends SvgSignTextElement {
    public SvgSignDateElement() {
        setVerticalAlign("middle");
        setAlign("center");
    }

    @Override
    public int getElementType() {
        return 80;
    }


    @Override
    public void initPaint() {
        if (AnnotationDataMgr.getInstance().getSignStage() == 2 ||
                AnnotationDataMgr.getInstance().getSignStage() == 4) {
            if (mTextPaint == null) {
                mTextPaint = new TextPaint();
            }
            // Bold and italic combine into a single Typeface style.
            int style = Typeface.NORMAL;
            if (this.isBold() && this.isItalic()) {
                style = Typeface.BOLD_ITALIC;
            } else if (this.isBold()) {
                style = Typeface.BOLD;
            } else if (this.isItalic()) {
                style = Typeface.ITALIC;
            }
            mNeedStroke = false;

            // Fill color takes precedence over stroke color, and the stroke is drawn only when a
            // stroke color is set and its width is positive.
            if (getFillColor() != null) {
                mTextPaint.setColor(getFillColor());
            } else if (getStrokeColor() != null) {
                mTextPaint.setColor(getStrokeColor());
            }
            if (getStrokeColor() != null && getStrokeWidth() > 0) {
                mNeedStroke = true;
            }

            // A named font also gets fake bold and a -0.25 skew, so that bold and italic still
            // show when the font lacks those styles.
            if (null != fontName && !fontName.equals("")) {
                Typeface tf = Typeface.create(fontName, style);
                mTextPaint.setTypeface(tf);

                mTextPaint.setFakeBoldText(this.isBold());

                mTextPaint.setTextSkewX(this.isItalic() ? -0.25f : 0);
            } else {
                mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
            }

            // Shrink the text size until the contents fit the element width
            float text_weight = getWeight();
            // Starts at getWeight and drops by 2 until the measured width is strictly below
            // elementWidth, or until a further drop would leave no positive size.
            do {
                mTextPaint.setTextSize(text_weight);
                float txt_width = mTextPaint.measureText(contents);
                if (txt_width >= elementWidth && text_weight > 2) {
                    text_weight -= 2;
                } else {
                    break;
                }
            } while (true);

            mTextPaint.setAntiAlias(true);

        } else {
            super.initPaint();
        }


    }


    @Override
    public float getWeight() {

        // At stage 4 the starting size is 30% of the element height: 40 gives 12, and the fitting
        // loop may then try 10, 8 and so on.
        if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
            return elementHeight * 0.3f;
        } else {
            return super.getWeight();
        }

    }

    @Override
    protected boolean supportFixedTextSize() {
        return false;
    }

    protected boolean shouldKeepRatio() {
        return true;
    }

    @Override
    public String getVerticalAlign() {
        return verticalAlign;
    }


    /**
     * Forces single-line layout, whatever the inherited setting.
     */
    void updateSingleLine() {
        mSingleLine = true;
    }


}
