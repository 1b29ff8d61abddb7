package com.belrazo.binder.merge;

import com.belrazo.proto.Protocol.BoardRequestBuilder;
import com.belrazo.proto.Protocol.DownloadCallback;
import com.belrazo.proto.Protocol.PageCallback;

/**
 * Subscriber of an object the client keeps in sync (a board, or the user's session), by its id:
 * it hears when the object is loaded, unloaded or fails to load, each update merged into it, and
 * the progress and failure of the requests sent for it.
 */
public interface BoardSubscriber {

    void onObjectLoaded(String id, BoardSnapshot snapshot);

    void onObjectUnloaded(String id, BoardSnapshot snapshot);

    void onObjectLoadFailed(String id, DownloadCallback callback);

    void onObjectUpdated(String id, BoardRequestBuilder update);

    void onRequestProgress(PageCallback request, long done, long total);

    void onResponseProgress(PageCallback request, long done, long total);

    void onRequestFailed(PageCallback request, DownloadCallback callback);
}
