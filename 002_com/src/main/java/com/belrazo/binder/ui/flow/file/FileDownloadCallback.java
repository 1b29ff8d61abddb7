/*
 * Passes DownloadUtils' download requests on to the presenter of the fragment behind the
 * permission listener, which then requests a download URL for one resource or for a set of pages,
 * optionally as a PDF export. Each callback does nothing once the presenter is gone.
 */
package com.belrazo.binder.ui.flow.file;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.ui.util.DownloadUtils;

import java.util.List;

class FileDownloadCallback implements DownloadUtils.OnDownloadCallback {
    /**
     * The presenter is read through this at the moment a callback fires, not when the callback is
     * built.
     */
    final FileDownloadPermissionListener permissionListener;

    FileDownloadCallback(FileDownloadPermissionListener l) {
        permissionListener = l;
    }

    @Override
    public void onDownloadResource(String resourceUrl, BinderResource resource) {
        if (null != permissionListener.fragment.mPresenter) {
            permissionListener.fragment.mPresenter.requestDownloadUrl(resourceUrl, resource);
        }
    }

    @Override
    public void onDownloadPages(String resourceUrl, List<BinderPage> pages, boolean isExportPDF) {
        if (null != permissionListener.fragment.mPresenter) {
            permissionListener.fragment.mPresenter.requestDownloadUrl(resourceUrl, pages, isExportPDF);
        }
    }
}
