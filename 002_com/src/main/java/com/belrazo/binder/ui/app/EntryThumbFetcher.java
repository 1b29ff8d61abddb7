/*
 * Supplies Glide with an InputStream for an entry thumbnail. loadData runs the given task, and
 * when its listener reports a non-empty local path, the fetcher opens that file and hands the
 * stream to Glide's callback. A failure report becomes a GlideException instead. The opened stream
 * is kept in a field so cleanup can close it once Glide is done.
 */
package com.belrazo.binder.ui.app;

import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.GlideException;
import com.belrazo.binder.ui.transfer.TransferGetThumbnailTask;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class provide entry thumb data
 */
public class EntryThumbFetcher implements DataFetcher<InputStream> {
    /**
     * Produces the thumbnail path; when null, loadData starts nothing and makes no callback.
     */
    private final TransferGetThumbnailTask task;
    /**
     * Written by the success listener and read by cleanup, which Glide calls after the load ends.
     */
    private InputStream stream;

    public EntryThumbFetcher(TransferGetThumbnailTask task) {
        this.task = task;
    }

    @Override
    public void loadData(Priority priority, final DataCallback<? super InputStream> callback) {
        if (task != null) {
            task.execute(new TransferGetThumbnailTask.OnGetThumbnailTaskListener() {
                @Override
                public void onGetThumbnailSuccess(String path) {
                    // A null or empty path skips both opening the file and the callback.
                    if (!TextUtils.isEmpty(path)) {
                        try {
                            // This fetcher owns the stream it opens here and closes it in cleanup.
                            stream = new FileInputStream(path);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        if (callback != null) {
                            callback.onDataReady(stream);
                        }
                    }
                }

                @Override
                public void onGetThumbnailFailed(String reqId, int errCode, String errMessage) {
                    if (callback != null) {
                        // Only the error message is carried into the GlideException; reqId and
                        // errCode are dropped.
                        callback.onLoadFailed(new GlideException(errMessage));
                    }
                }
            });
        }
    }

    @Override
    public void cleanup() {
        // Close errors are printed rather than thrown, so cleanup does not throw.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public DataSource getDataSource() {
        // LOCAL tells Glide the bytes come from the device rather than a remote source, which
        // Glide weighs when choosing what to cache.
        return DataSource.LOCAL;
    }
}
