package com.belrazo.binder.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Icon of a table row: an image view that loads its picture from a Uri at the given size.
 */
public class MoxIconView extends ImageView {

    public MoxIconView(Context context) {
        super(context);
    }

    public MoxIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoxIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void loadImage(Uri uri, int width, int height) {
        Picasso.with(getContext()).load(uri).resize(width, height).centerInside().into(this);
    }
}
