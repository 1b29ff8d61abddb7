/*
 * Callbacks for sharing-screen UI events: single taps, page selection, and changes to undo/redo
 * availability.
 */
package com.belrazo.meetsdk.share;

import com.belrazo.binder.model.entity.BinderPage;

public interface OnSharingUIEventListener {
    void onSingleTapped();

    void onPageSelected(BinderPage page);

    void onSetUndoEnabled(boolean bEnable);

    void onSetRedoEnabled(boolean bEnable);

}
