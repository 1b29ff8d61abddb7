/*
 * Holds font and stroke settings for text annotations and turns the bold and italic flags into an
 * Android Typeface.
 */
package com.belrazo.binder.ui.annotation.model;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;

public class TextTagData {

    public String mFontName;
    public String mAlign;
    public boolean mIsFontBold, mIsFontItalic;
    /**
     * Outline color starts as white and stroke width as 5 until a caller sets them.
     */
    public Integer mOutlineColor = Color.WHITE;
    public Integer mFontColor;
    public float mFontSize;
    public float mStrokeWidth = 5f;

    /**
     * Combines the two flags into one style constant; for example, bold and italic both true give
     * BOLD_ITALIC. It then uses the named font family when mFontName is non-null and non-empty,
     * and otherwise the default typeface, in that style.
     */
    public Typeface getTypeface() {
        int normal = Typeface.NORMAL;
        if (mIsFontBold && mIsFontItalic) {
            normal = Typeface.BOLD_ITALIC;
        } else if (mIsFontBold) {
            normal = Typeface.BOLD;
        } else if (mIsFontItalic) {
            normal = Typeface.ITALIC;
        }
        if (!TextUtils.isEmpty(mFontName))
            return Typeface.create(mFontName, normal);
        else
            return Typeface.create(Typeface.DEFAULT, normal);
    }

    @Override
    public String toString() {
        return "TextTagData{" +
                "mFontName='" + mFontName + '\'' +
                ", mAlign='" + mAlign + '\'' +
                ", mIsFontBold=" + mIsFontBold +
                ", mIsFontItalic=" + mIsFontItalic +
                ", mOutlineColor=" + mOutlineColor +
                ", mFontColor=" + mFontColor +
                ", mFontSize=" + mFontSize +
                '}';
    }
}
