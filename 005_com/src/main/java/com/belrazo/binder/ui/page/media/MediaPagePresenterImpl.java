/*
 * Drives a media page by holding the page, the attached view and the cached background path, and
 * turning page type and playback status into view calls or bus events. onViewCreate either starts
 * a download, whose listener and retry task write back into the package-visible view and
 * backgroundPath fields, or shows the cached path. A status of 10 starts playback once, until a
 * status of 0 clears the flag.
 */
package com.belrazo.binder.ui.page.media;

import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.eventbus.CoreEvent;

import org.apache.commons.lang3.StringUtils;

import org.greenrobot.eventbus.EventBus;

public class MediaPagePresenterImpl implements MediaPagePresenter {
    /**
     * Package-visible so the download listener can reach it; null after onViewDestroy.
     */
    MediaPageView view;
    String backgroundPath;
    private BinderPage page;
    private boolean mIsStatusPlaying = false;

    public MediaPagePresenterImpl() {
    }

    /**
     * Expects both view and page to be set; the listener writes its result back into this
     * presenter.
     */
    final void downloadBackgroundPath() {
        view.showProgress();
        page.downloadBackgroundPath(new BackgroundDownloadListener(this));
    }

    @Override
    public void initialize(BinderPage page) {
        this.page = page;
    }

    @Override
    public void onViewCreate(MediaPageView view) {
        if (page == null) {
            // Callers must call initialize first; that sets the page the download and playback
            // rely on.
            throw new IllegalStateException();
        }
        this.view = view;
        if (StringUtils.isEmpty(backgroundPath)) {
            downloadBackgroundPath();
        } else {
            this.view.showBackground(backgroundPath);
        }
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void playOnline() {
        if (page != null) {
            String vectorPath = page.getVectorUrl();
            int type = page.getType();
            // Video and note pages both open the video player with the vector URL and name, audio
            // passes only the URL, and other types do nothing.
            switch (type) {
                case Constants.BinderPageType.PAGE_TYPE_VIDEO:
                case Constants.BinderPageType.PAGE_TYPE_NOTE:
                    view.playVideo(vectorPath, page.getVectorName());
                    break;
                case Constants.BinderPageType.PAGE_TYPE_AUDIO:
                    view.playAudio(vectorPath);
                    break;
            }
        }
    }

    @Override
    public void onVideoStatusUpdate(BinderPage page, int status, long currentPlayback) {
        if (page == null || this.page == null) {
            return;
        }
        if (page == this.page || TextUtils.equals(page.getId(), this.page.getId())) {
            // The first status 10 calls playOnline and returns without posting; a repeated 10
            // while the flag is set falls through and posts. Status 0 clears the flag so the next
            // 10 plays again.
            if (status == 10) {
                if (!mIsStatusPlaying) {
                    mIsStatusPlaying = true;
                    playOnline();
                    return;
                }
            } else if (status == 0) {
                mIsStatusPlaying = false;
            }
            // Posted for every matching update except the one that started playback, with the
            // playback value, code 505, the status and 0.
            CoreEvent event = CoreEvent.obtain(currentPlayback, 505, status, 0);
            EventBus.getDefault().post(event);
        }
    }
}
