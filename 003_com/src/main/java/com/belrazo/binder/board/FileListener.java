package com.belrazo.binder.board;

/**
 * Failure codes are the reply's detail code when present and the response code number otherwise.
 */
public interface FileListener {
    void onItemAdded(GroupItem item);
    void onItemChanged(GroupItem item);
    void onItemRemoved(GroupItem item);
    void onItemDetailsLoaded(GroupItem item);

    void onFolderLoaded(FileItem item);
    void onRequestFailed(int code, String note);

    void onPreviewReady(FileItem item);
    /**
     * Preview and download are told apart by whether the URL contains "/preview?".
     */
    void onPreviewProgress(FileItem item, long downloaded, long total);
    void onDownloadReady(FileItem item);
    void onDownloadProgress(FileItem item, long downloaded, long total);

    void onImportCompleted();
    void onImportFailed(int code, String note);
}
