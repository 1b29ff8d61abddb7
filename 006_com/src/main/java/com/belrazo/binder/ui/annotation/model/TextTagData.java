/*
 * Holds text style settings for tag annotations and builds a Typeface from the font name and the
 * bold and italic flags.
 */
package com.belrazo.binder.ui.annotation.model;

import android.graphics.Typeface;
import android.text.TextUtils;

public class TextTagData {
    public String fontName;
    public String align;
    public boolean isFontBold;
    public boolean isFontItalic;
    /**
     * Boxed so it can hold null. fontColor starts null, while outlineColor starts set.
     */
    public Integer outlineColor = 0xffffffff;
    public float strokeWidth = 5f;
    public Integer fontColor;
    public float fontSize;

    /**
     * Maps the two flags to one style: both give BOLD_ITALIC, one alone gives BOLD or ITALIC, and
     * neither gives NORMAL. A null or empty fontName falls back to the default family with that
     * style.
     */
    public final Typeface createTypeface() {
        int styleFlag;
        if (isFontBold && isFontItalic) {
            styleFlag = Typeface.BOLD_ITALIC;
        } else if (isFontBold) {
            styleFlag = Typeface.BOLD;
        } else if (isFontItalic) {
            styleFlag = Typeface.ITALIC;
        } else {
            styleFlag = Typeface.NORMAL;
        }
        if(!TextUtils.isEmpty(fontName)) {
            return Typeface.create(fontName, styleFlag);
        } else {
            return Typeface.create(Typeface.DEFAULT, styleFlag);
        }
    }

    @Override
    public String toString() {
        return "TextTagData{" + "mFontName='" + fontName + '\'' + ", mAlign='" + align + '\'' + ", mIsFontBold=" + isFontBold + ", mIsFontItalic=" + isFontItalic + ", mOutlineColor=" + outlineColor + ", mFontColor=" + fontColor + ", mFontSize=" + fontSize + '}';
    }
}
