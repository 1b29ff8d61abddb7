/*
 * Flags a tool returns per touch event: consumed, intercepted, redraw, and dirty area.
 */
package com.belrazo.binder.ui.annotation.pageview.tool;

import android.graphics.Rect;

public final class TouchResult {
    public boolean intercepted;

    public boolean needsRedraw = false;

    public boolean consumed;

    public Rect dirtyRect = null;
}
