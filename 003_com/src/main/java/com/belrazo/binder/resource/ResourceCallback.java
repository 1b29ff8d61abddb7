package com.belrazo.binder.resource;

import com.belrazo.board.BoardProto;

/**
 * Callback for resource request.
 *
 */
public interface ResourceCallback {
    /**
     * Download or upload completed.
     * @param tag Request tag
     * @param url Remote URL
     * @param path Local file path
     */
	void onCompleted(Object tag, String url, String path);

    /**
     * Download or upload succeeded.
     * @param tag Request tag
     * @param url Remote URL
     * @param path Local file path
     */
	void onSuccess(Object tag, String url, String path, BoardProto.BoardItem item, BoardProto.ConnectResponse response);

    /**
     * Download or upload failed.
     * @param tag Request tag
     * @param url Remote URL
     */
	void onFailure(Object tag, String url, BoardProto.BoardItem item, BoardProto.ConnectResponse response);

    /**
     * Called on progress for download or upload.
     */
	void onProgress(Object tag, String url, long written, long total);
}
