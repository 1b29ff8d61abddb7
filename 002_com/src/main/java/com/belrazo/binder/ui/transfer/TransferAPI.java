package com.belrazo.binder.ui.transfer;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * A remote file source that the transfer screens browse and download from. Each operation says
 * through its mode whether it returns its result (Synchronous) or reports it later through
 * callbacks (Asynchronous).
 */
public interface TransferAPI {

    enum TransferAPIMode {
        Synchronous,
        Asynchronous
    }

    /**
     * Progress, completion and failure of one asynchronous download, tagged with the id the
     * source gives it.
     */
    interface OnDownloadListener {
        void onProgressUpdate(String tag, long completed, long total);

        void onError(String tag, int errorCode, String errorMsg);

        void onComplete(String tag, String downloadedFile);
    }

    /**
     * @param path the folder path
     * @param folderObject the source's own object for the folder, or null for the root
     * @return the entries, or null when they are reported later
     */
    ArrayList<TransferFileEntry> getFileList(String path, Object folderObject) throws TransferGetFileListException;

    TransferAPIMode getFileListModel();

    void downloadFile(TransferFileEntry fileEntry, String savePath,
                      TransferDownloadProgressInterface progressInterface, Bundle bundle)
            throws TransferDownloadFileException;

    TransferAPIMode getDownloadFileModel();

    void getThumbnail(TransferFileEntry fileEntry, String savePath, OnDownloadListener downloadListener)
            throws TransferGetThumbnailException;

    TransferAPIMode getThumbnailModel();

    void attach(Context context);

    void detach();
}
