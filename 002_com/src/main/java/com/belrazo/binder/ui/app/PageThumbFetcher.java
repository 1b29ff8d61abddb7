/*
 * Supplies Glide with an InputStream for a page thumbnail. loadData asks the page to download its
 * thumbnail, and when the download listener completes with a non-empty path, the file is opened
 * and passed to Glide's callback. A download error becomes a GlideException. The stream is held in
 * a field so that cleanup can close it after Glide finishes reading.
 */
package com.belrazo.binder.ui.app;

import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.GlideException;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class provide page thumb data
 */
public class PageThumbFetcher implements DataFetcher<InputStream> {
    /**
     * Source of the thumbnail; when null, loadData starts no download and makes no callback.
     */
    private final BinderPage page;
    /**
     * Set in onComplete and closed in cleanup.
     */
    private InputStream stream;

    public PageThumbFetcher(BinderPage page) {
        this.page = page;
    }

    @Override
    public void loadData(Priority priority, final DataCallback<? super InputStream> callback) {
        if (page != null) {
            page.downloadThumbnailPath(new EntityBase.OnDownloadListener() {
                // Progress reports are ignored; only the final path matters to Glide.
                @Override
                public void onProgressUpdate(String reqId, long completed, long total) {
                }

                @Override
                public void onError(String reqId, int errCode, String errMessage) {
                    if (callback != null) {
                        // Only errMessage reaches Glide; reqId and errCode are not forwarded.
                        callback.onLoadFailed(new GlideException(errMessage));
                    }
                }

                @Override
                public void onComplete(String reqId, String path) {
                    // A null or empty path skips both opening the file and the callback.
                    if (!TextUtils.isEmpty(path)) {
                        try {
                            stream = new FileInputStream(path);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        if (callback != null) {
                            callback.onDataReady(stream);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void cleanup() {
        // Any IOException from closing is printed, not rethrown, so Glide's cleanup step
        // completes.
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
        // LOCAL marks the data as read from device storage.
        return DataSource.LOCAL;
    }
}
