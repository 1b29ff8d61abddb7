package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Rect;

public class TouchResult {
    // true if this drawer/event is handled
    public boolean mIsHandled;

    // true if the annotation is changed
    public boolean mIsDrawRequired;

    // true if show selected annotation context menu
    public boolean mIsShowSelectContextMenu = false;

    // the dirty rect to be redrawn (in screen coordinate)
    public Rect mDirtyRect = null;

    /**
     * SignDrawer sets this on ACTION_UP when a handle drag ends or an element stays selected.
     */
    public boolean misReset;

    public boolean mIsOutOfSize;
}
