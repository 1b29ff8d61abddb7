/*
 * Fetches a thumbnail for one file entry through a TransferAPI and reports the path or the error
 * to a listener. In Synchronous mode getThumbnail runs on the caller's thread with a path built
 * from thumbnailDir, and that path is stored in the entry's mThumbnail before success is reported.
 * In Asynchronous mode no path is passed, and the API's download callbacks forward errors and the
 * finished file to the listener, ignoring progress. A null api reports failure with code -1.
 */
package com.belrazo.binder.ui.transfer;

public class TransferGetThumbnailTask {
    private TransferAPI api;
    private TransferFileEntry fileEntry;
    private String thumbnailDir;

    public TransferGetThumbnailTask(TransferAPI api, TransferFileEntry fileEntry,
                                    String thumbnailDir) {
        this.api = api;
        this.fileEntry = fileEntry;
        this.thumbnailDir = thumbnailDir;
    }

    public void execute(final OnGetThumbnailTaskListener listener) {
        if (api == null) {
            if (listener != null) {
                listener.onGetThumbnailFailed(null, -1, "Api is null");
            }
            return;
        }

        if (api.getThumbnailModel() == TransferAPI.TransferAPIMode.Synchronous) {
            // No separator follows "thumb": thumbnailDir "/cache" and file "a.png" give
            // "/cache/thumba.png".
            String path = thumbnailDir + "/thumb" + fileEntry.mFileName;
            try {
                api.getThumbnail(fileEntry, path, null);
                // Set only when getThumbnail returned without throwing.
                fileEntry.mThumbnail = path;
            } catch (TransferGetThumbnailException e) {
                if (listener != null) {
                    listener.onGetThumbnailFailed(null, -1, e.getMessage());
                }
                return;
            }

            if (listener != null) {
                listener.onGetThumbnailSuccess(fileEntry.mThumbnail);
            }
        } else if (api.getThumbnailModel() == TransferAPI.TransferAPIMode.Asynchronous) {
            try {
                // This mode uses listener without a null check, so callers must pass one.
                api.getThumbnail(fileEntry, null, new TransferAPI.OnDownloadListener() {
                    @Override
                    public void onProgressUpdate(String tag, long completed, long total) {

                    }

                    @Override
                    public void onError(String tag, int errorCode, String errorMsg) {
                        listener.onGetThumbnailFailed(tag, errorCode, errorMsg);
                    }

                    @Override
                    public void onComplete(String tag, String downloadedFile) {
                        // The downloaded path is reported, but the entry's mThumbnail is not
                        // updated in this mode.
                        listener.onGetThumbnailSuccess(downloadedFile);
                    }
                });
            } catch (TransferGetThumbnailException e) {
                listener.onGetThumbnailFailed(null, -1, e.getMessage());
            }
        }

    }

    public interface OnGetThumbnailTaskListener {
        void onGetThumbnailSuccess(String path);

        void onGetThumbnailFailed(String tag, int errorCode, String errorMsg);
    }
}
