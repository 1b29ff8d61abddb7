/*
 * Image view used as a page's background layer, adding only the standard constructors and an init
 * call that sets the scale type; the image itself comes from callers such as setImageURI.
 */
package com.belrazo.binder.ui.page.layer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BackgroundLayer extends ImageView {

    public BackgroundLayer(Context context) {
        super(context);
    }

    public BackgroundLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackgroundLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BackgroundLayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void init(String path) {
        // CENTER_INSIDE scales an image down to fit the view but never enlarges it.
        super.setScaleType(ScaleType.CENTER_INSIDE);
    }
}
