package com.belrazo.binder.widget;

import android.view.View;

/**
 * Listener of the page action panel: its tool, color, stroke size and button events.
 */
public interface PageDetailControlPanelListener {

    public void onLaserPointCheckedChanged(View buttonView, boolean isChecked);

    public void onUndoClick(View view);

    public void onRedoClick(View view);

    public void onTitleClick(View view);

    public void onColorChanged(int color);

    public void onSelectedColorClick(View view);

    public void onStrokeSizeChanged(int toolResId, int size);

    public void onStrokePopupDismissed();

    public void onRecordClick(View view);

    public void onShareClick(View view);

    public void onCloseClick(View view);

    public void onToolSelected(int toolId);

    public void onAnnotationClick();

    public void onAnnotationDone();

    public void onSelectedToolClick(View view);
}
