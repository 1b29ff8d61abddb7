/*
 * Runs the page branch of the attachment download once every requested permission is granted. It
 * passes the activity, the presenter as page data provider, the page and a PageDownloadCallback to
 * DownloadUtils.downloadByPage.
 */
package com.belrazo.binder.ui.flow.transaction;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;

class PageDownloadPermissionListener implements PermissionHelper.ResultListener {
    final TransactionDetailsFragment fragment;
    final EntityBase base;

    PageDownloadPermissionListener(TransactionDetailsFragment fragment, EntityBase basePage) {
        this.fragment = fragment;
        this.base = basePage;
    }

    @Override
    public void onAllPermissionsGranted(int rc) {
        // The BinderPage cast holds because preDownloadAttachment builds this listener only for
        // BinderPage attachments, and the fourth argument is true where the file variant passes
        // false.
        DownloadUtils.downloadByPage(fragment.getActivity(),
                (PageElementsDataProvider) fragment.mPresenter,
                (BinderPage) base,
                true, new PageDownloadCallback(this));
    }
}
