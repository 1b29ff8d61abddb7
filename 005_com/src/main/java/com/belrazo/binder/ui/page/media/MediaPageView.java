package com.belrazo.binder.ui.page.media;

import com.belrazo.binder.ui.page.PageView;

/**
 * A page that plays a video or an audio file.
 */
public interface MediaPageView extends PageView {
    void playVideo(String vectorUrl, String vectorName);

    void playAudio(String url);
}
