/*
 * Callback contract through which a sharing view reports UI needs to its host. These include
 * undo/redo availability, page selection, laser-pointer moves and clears, and image and signature
 * requests. They also cover selection and text-style menus, and audio-bubble creation, playback
 * indicators and text. getSharingPage lets the view ask the host for the shared page, and
 * setVideoStatus passes a status string with an index and a timestamp.
 */
package com.belrazo.meetsdk.share;

import android.graphics.RectF;
import android.graphics.Typeface;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

public interface OnSharingViewEventListener {
    void onSetUndoEnabled(boolean enabled);

    void onSetRedoEnabled(boolean enabled);

    void onPageSelected(BinderPage page);

    void onLaserPointerMoved(String id, long x, long y);

    void onLaserPointerCleared(String id);

    void onPickImage();

    void onEditSignature();

    void onShowSelectContextMenu(RectF bounds, ShapeDrawStyle style, boolean editable);

    void onHideSelectContextMenu();

    /**
     * Bubbles are typed as Object, so implementations cast to whatever type they expect.
     */
    void onCreateAudioBubble(Object bubble);

    void onEditAudioBubble(Object bubble);

    void onShowBubblePlayIndicator(boolean show, RectF bounds);

    void onShowBubbleText(String text, float x, float y, Integer textColor, float textSize, Integer borderColor, float borderWidth, Typeface typeface);

    void onShowTextStyleSelectView();

    void onHideTextStyleSelectView();

    BinderPage getSharingPage();

    void setVideoStatus(String status, int index, long timestamp);
}
