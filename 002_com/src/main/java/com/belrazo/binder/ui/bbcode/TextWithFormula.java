package com.belrazo.binder.ui.bbcode;

import android.text.SpannableStringBuilder;

/**
 * Rich text of a message that LaTeXtView shows.
 */
public class TextWithFormula extends SpannableStringBuilder {
}
