package com.belrazo.binder.ui.annotation.pageview.tool;

import android.text.TextUtils;

import com.syvilor.element.ImageElement;
import com.syvilor.element.ImageElement2;

/**
 * <p>A tool can be used to add a signature <code>ImageElement</code> to the page canvas.
 * 
 */
public final class SignatureTool extends BitmapTool {

    @Override
    protected void onEmptyTap() {
        // A tap on empty space inserts the stored signature. Nothing happens when no path is
        // stored.
        String path = BitmapTool.getSignaturePath();
        if (!TextUtils.isEmpty(path)) {
            insertImage(path);
            refreshState();
        }
    }

    @Override
    protected ImageElement2 createElement() {
        return new ImageElement();
    }
}
