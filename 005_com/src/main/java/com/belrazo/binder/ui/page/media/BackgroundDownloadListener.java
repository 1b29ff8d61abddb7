/*
 * Receives the result of a page's background download and writes it back into the media
 * presenter's package-visible fields. A completion without a path schedules a DownloadRetryTask
 * one second later. A real path is cached on the presenter and shown. Errors and progress only
 * reach the view if one is still attached.
 */
package com.belrazo.binder.ui.page.media;

import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.EntityBase;

/**
 * Description: Background download listener
 */
class BackgroundDownloadListener implements EntityBase.OnDownloadListener {
    final MediaPagePresenterImpl presenter;

    BackgroundDownloadListener(final MediaPagePresenterImpl presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onComplete(String id, final String path) {
        if (TextUtils.isEmpty(path)) {
            // No path yet, retry the download after a short delay
            (new Handler()).postDelayed(new DownloadRetryTask(this), 1000);
        } else {
            // Caching the path lets onViewCreate show it directly on a later attach instead of
            // downloading again.
            presenter.backgroundPath = path;
            // The presenter's view is null after onViewDestroy, so a late completion still caches
            // the path but updates nothing on screen.
            if (presenter.view != null) {
                presenter.view.hideProgress();
                presenter.view.showBackground(path);
            }
        }
    }

    @Override
    public void onError(String id, int errCode, String errMsg) {
        if (presenter.view != null) {
            presenter.view.hideProgress();
        }
    }

    @Override
    public void onProgressUpdate(String binderId, long pro, long total) {
        if (presenter.view != null) {
            // The long counts are narrowed to int for the progress bar.
            presenter.view.setProgress((int) pro, (int) total);
        }
    }
}
