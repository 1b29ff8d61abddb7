/*
 * Declares file presenting within a session: sharing a whiteboard page, a file given by name or by
 * Uri, quitting or force-ending the share, and supplying a display Fragment and annotation tools.
 */
package com.belrazo.meetsdk;

import android.net.Uri;
import android.support.v4.app.Fragment;

public interface FilePresentingProvider {
    void addWhiteBoard(long binderId, long pageId, ApiCallback<Void> callback);
    void addFile(String students_pdf, ApiCallback<Void> callback);
    void addFile(Uri uri, ApiCallback<Void> callback);
    void quitShare(ApiCallback<Void> callback);
    void forceEndShare(ApiCallback<Void> callback);
    Fragment createFilePresentingFragment();
    AnnotationToolProvider getToolProvider();

    public interface OnFilePresentingEventListener {
        void onFilePresentingStopped(FilePresentingProvider provider);
        void showFileUploadingDeniedAlert();
    }

}
