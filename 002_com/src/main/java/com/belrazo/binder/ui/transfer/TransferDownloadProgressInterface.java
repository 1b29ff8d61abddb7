package com.belrazo.binder.ui.transfer;

/**
 * Told how far the download of the current file has come.
 */
public interface TransferDownloadProgressInterface {
    void onDownloadProgress(long current, long max);
}
