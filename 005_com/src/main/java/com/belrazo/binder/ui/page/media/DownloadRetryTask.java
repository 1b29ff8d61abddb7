/*
 * Runnable posted after an empty download completion; when run it restarts the background download
 * on the listener's presenter, which shows progress again and attaches a new listener.
 */
package com.belrazo.binder.ui.page.media;

class DownloadRetryTask implements Runnable {
    final BackgroundDownloadListener listener;

    DownloadRetryTask(final BackgroundDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.presenter.downloadBackgroundPath();
    }
}
