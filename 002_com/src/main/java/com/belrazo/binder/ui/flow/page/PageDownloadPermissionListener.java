/*
 * Continues the page download once the permissions the fragment asked for are granted, handing
 * DownloadUtils the fragment's activity, its presenter as page data source, the current page and a
 * callback back to the presenter.
 */
package com.belrazo.binder.ui.flow.page;

import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;

class PageDownloadPermissionListener implements PermissionHelper.ResultListener {

    final PageFlowDetailsFragment fragment;

    PageDownloadPermissionListener(PageFlowDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAllPermissionsGranted(int requestCode) {
        // With no page loaded there is nothing to download.
        if (fragment.mBaseObject == null) {
            return;
        }

        DownloadUtils.downloadByPage(fragment.getActivity(),
                (PageElementsDataProvider) fragment.mPresenter, fragment.mBaseObject,
                new PageDownloadCallback(this));
    }
}
