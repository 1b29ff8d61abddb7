package com.belrazo.binder.progress;

import com.belrazo.proto.Protocol.DownloadCallback;
import com.belrazo.proto.Protocol.PageCallback;

/**
 * Hears of a transfer or request started through the client's RequestGateway. The cookie is the
 * object handed in with the request (the page, comment or board it is for), path the request's
 * path or key.
 */
public interface ProgressListener {

    void onProgress(Object cookie, String path, long done, long total);

    void onCancel(Object cookie, String path);

    /**
     * The transfer has ended; result is what it gave back (the local path or the id).
     */
    void onComplete(Object cookie, String path, String result);

    void onRequestDone(Object cookie, String path, String result, PageCallback request,
                       DownloadCallback response);
}
