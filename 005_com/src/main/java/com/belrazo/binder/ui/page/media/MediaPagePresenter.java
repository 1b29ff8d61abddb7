/*
 * Presenter contract for media pages, adding online playback and playback status updates to the
 * base page presenter.
 */
package com.belrazo.binder.ui.page.media;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.page.PagePresenter;

/**
 * Description: Presenter for media page
 */
public interface MediaPagePresenter extends PagePresenter<MediaPageView> {

    void playOnline();

    void onVideoStatusUpdate(BinderPage page, int status, long currentPlayback);
}
