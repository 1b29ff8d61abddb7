/*
 * Image view that only adds a public align field for callers to set and read.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;

public class FImageView extends AppCompatImageView {

    public int align;

    public FImageView(Context context) {
        super(context);
    }
}
