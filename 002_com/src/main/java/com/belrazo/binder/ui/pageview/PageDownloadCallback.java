/*
 * Forwards download results for a single page back to the pager presenter, reached through the
 * listener's fragment. Resource results and page-list results each go to the matching
 * requestDownloadUrl overload, keeping the URL and password flag. If the presenter is null, the
 * result is dropped.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.ui.util.DownloadUtils;

import java.util.List;

class PageDownloadCallback implements DownloadUtils.OnDownloadCallback {

    final DownloadPermissionListener listener;

    PageDownloadCallback(DownloadPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDownloadResource(String url, BinderResource resource) {
        if (listener.fragment.presenter != null) {
            listener.fragment.presenter.requestDownloadUrl(url, resource);
        }
    }

    @Override
    public void onDownloadPages(String url, List<BinderPage> pages, boolean showPassword) {
        if (listener.fragment.presenter != null) {
            listener.fragment.presenter.requestDownloadUrl(url, pages, showPassword);
        }
    }
}
