/*
 * Forwards a finished download request to the fragment's presenter as a download-URL request,
 * either for a single resource or for a list of pages with their rotated flag. In both cases it
 * then clears the fragment's pending download file, even when no presenter is set and the request
 * is skipped.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.ui.util.DownloadUtils;

import java.util.List;

class FilesFragment$PermissionGrantListener$ResourceDownloadCallback implements DownloadUtils.OnDownloadCallback {
    /**
     * Reaches the fragment through the listener to read its presenter and to clear its pending
     * file.
     */
    final FilesFragment$PermissionGrantListener listener;

    FilesFragment$PermissionGrantListener$ResourceDownloadCallback(FilesFragment$PermissionGrantListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDownloadResource(String requestId, BinderResource res) {
        if (this.listener.fragment.presenter != null) {
            this.listener.fragment.presenter.requestDownloadUrl(requestId, res);
        }

        this.listener.fragment.pendingDownloadFile = null;
    }

    @Override
    public void onDownloadPages(String downloadID, List<BinderPage> pages, boolean bRotated) {
        if (this.listener.fragment.presenter != null) {
            this.listener.fragment.presenter.requestDownloadUrl(downloadID, pages, bRotated);
        }

        this.listener.fragment.pendingDownloadFile = null;
    }
}
