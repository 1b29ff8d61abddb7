package com.belrazo.binder.ui.pageview.preview;

/**
 * Shown when a clip recording stops: previews the recorded clip and saves it to the conversation
 * or shares it.
 */
public class SaveClipFragment extends AbsClipPreviewFragment {
}
