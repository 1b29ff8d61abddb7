/*
 * Runs the file branch of the attachment download once every requested permission is granted. It
 * passes the activity, the presenter as page data provider, the file and a FileDownloadCallback to
 * DownloadUtils.downloadByFile.
 */
package com.belrazo.binder.ui.flow.transaction;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;

class FileDownloadPermissionListener implements PermissionHelper.ResultListener {
    final TransactionDetailsFragment fragment;
    final EntityBase base;

    FileDownloadPermissionListener(TransactionDetailsFragment fragment, EntityBase file) {
        this.fragment = fragment;
        this.base = file;
    }

    @Override
    public void onAllPermissionsGranted(int rc) {
        // The BinderFile cast holds because preDownloadAttachment builds this listener only for
        // BinderFile attachments.
        DownloadUtils.downloadByFile(fragment.getActivity(),
                (PageElementsDataProvider) fragment.mPresenter,
                (BinderFile) base,
                false, new FileDownloadCallback(this));
    }
}
