/*
 * Declares file presenting: adding files or a whiteboard of a given width and height, quitting or
 * force-ending the share through callbacks, building a Fragment to show it, and reaching its
 * annotation tools.
 */
package com.belrazo.meetsdk;

import android.support.v4.app.Fragment;

public interface FilePresentingProvider {

    public static interface OnFilePresentingEventListener {
        void onFilePresentingStopped(FilePresentingProvider filePresentingProvider);
    }

    void quitShare(ApiCallback<Void> callback);
    void forceEndShare(ApiCallback<Void> callback);
    void addFile(String filePath, ApiCallback<Void> callback);
    void addWhiteBoard(long width, long height, ApiCallback<Void> callback); //Allow to create a white board that has user defined dimensions.

    Fragment createFilePresentingFragment();
    /*ui */
    AnnotationToolProvider getToolProvider();
}
