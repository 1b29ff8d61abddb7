/*
 * Forwards the download choices made in DownloadUtils to the page fragment's presenter, which
 * resolves the download URLs for a single resource or for a set of pages.
 */
package com.belrazo.binder.ui.flow.page;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.ui.util.DownloadUtils;

import java.util.List;

class PageDownloadCallback implements DownloadUtils.OnDownloadCallback {

    final PageDownloadPermissionListener listener;

    PageDownloadCallback(PageDownloadPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDownloadResource(String resourceName, BinderResource resource) {
        // The fragment nulls its presenter in onDestroy, so a callback that arrives after that
        // does nothing.
        if (listener.fragment.mPresenter != null) {
            listener.fragment.mPresenter.requestDownloadUrl(resourceName, resource);
        }
    }

    @Override
    public void onDownloadPages(String resourceName, List<BinderPage> pages, boolean isWhiteboard) {
        if (listener.fragment.mPresenter != null) {
            listener.fragment.mPresenter.requestDownloadUrl(resourceName, pages, isWhiteboard);
        }
    }
}
