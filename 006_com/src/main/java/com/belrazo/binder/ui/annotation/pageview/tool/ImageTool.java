/*
 * Supplies plain ImageElement2 instances for BitmapTool's image insertion; empty taps do nothing.
 */
package com.belrazo.binder.ui.annotation.pageview.tool;

import com.syvilor.element.ImageElement2;

public final class ImageTool extends BitmapTool<ImageElement2> {
    @Override
    protected final ImageElement2 createElement() {
        return new ImageElement2();
    }

    @Override
    protected final void onEmptyTap() {
    }
}
