/*
 * Forwards the download requests that DownloadUtils.downloadByFile raises for a file attachment to
 * the transaction fragment's presenter as download-URL requests. It reaches the fragment through
 * the FileDownloadPermissionListener that creates it, after the permission check has passed.
 */
package com.belrazo.binder.ui.flow.transaction;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.ui.util.DownloadUtils;

import java.util.List;

class FileDownloadCallback implements DownloadUtils.OnDownloadCallback {
    final FileDownloadPermissionListener listener;

    FileDownloadCallback(FileDownloadPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDownloadResource(String orgId, BinderResource resource) {
        // A missing presenter drops the request silently, and nothing is reported back to the
        // user.
        if (listener.fragment.mPresenter != null) {
            listener.fragment.mPresenter.requestDownloadUrl(orgId, resource);
        }
    }

    @Override
    public void onDownloadPages(String pdfName, List<BinderPage> pages, boolean revision) {
        if (listener.fragment.mPresenter != null) {
            listener.fragment.mPresenter.requestDownloadUrl(pdfName, pages, revision);
        }
    }
}
