/*
 * Wraps a FileListener so that each of its callbacks reaches the wrapped listener through
 * MainThreadExecutor instead of on the calling thread. Every method captures its arguments in
 * final locals, posts a Runnable and returns at once, so delivery happens later and the caller
 * never waits. The listener field is shared by all callbacks and by setListener. It is read before
 * posting and again when the Runnable runs, so swapping or clearing it affects events already
 * queued.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadExecutor;

/**
 * This Listener always receive callback run on main thread
 */
public class UiThreadBoardEventListener implements FileListener {
    /**
     * Null means events are dropped. It can change at any time through setListener, which is why
     * each Runnable reads this field rather than a captured copy.
     */
    private FileListener listener = null;
    /**
     * Passing null is allowed; every callback then returns without posting until setListener
     * supplies a listener.
     */
    public UiThreadBoardEventListener(FileListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemAdded(final GroupItem item) {
        // Skips allocating and posting a Runnable when no listener would receive it.
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Checked again because setListener may have run between post and run. If the
                // field is now null the event is discarded, and a different listener set meanwhile
                // receives it instead.
                if (listener != null)
                    listener.onItemAdded(item);
            }
        });
    }

    @Override
    public void onItemChanged(final GroupItem item) {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onItemChanged(item);
            }
        });
    }

    @Override
    public void onItemRemoved(final GroupItem item) {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onItemRemoved(item);
            }
        });
    }

    @Override
    public void onItemDetailsLoaded(final GroupItem item) {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onItemDetailsLoaded(item);
            }
        });
    }

    @Override
    public void onRequestFailed(final int Code, final String Msg) {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onRequestFailed(Code, Msg);
            }
        });
    }

    @Override
    public void onFolderLoaded(final FileItem file) {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onFolderLoaded(file);
            }
        });
    }

    @Override
    public void onPreviewReady(final FileItem file) {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onPreviewReady(file);
            }
        });
    }

    /**
     * cur and total are forwarded unchanged and no ratio is computed here, so a call such as
     * (file, 5, 0) reaches the listener as it is.
     */
    @Override
    public void onPreviewProgress(final FileItem file, final long cur, final long total) {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onPreviewProgress(file, cur, total);
            }
        });
    }

    @Override
    public void onDownloadReady(final FileItem file) {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onDownloadReady(file);
            }
        });
    }

    @Override
    public void onDownloadProgress(final FileItem file, final long cur, final long total) {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onDownloadProgress(file, cur, total);
            }
        });
    }

    /**
     * With no arguments to capture, the Runnable depends only on the listener field at run time.
     */
    @Override
    public void onImportCompleted() {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onImportCompleted();
            }
        });
    }

    @Override
    public void onImportFailed(final int Code, final String Msg) {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onImportFailed(Code, Msg);
            }
        });
    }

    /**
     * Also affects Runnables already posted but not yet run: setting null drops those queued
     * events, and a new listener receives events that were posted while the old one was set.
     */
    public void setListener(FileListener listener) {
        this.listener = listener;
    }
}
