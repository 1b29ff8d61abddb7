/*
 * When the permission helper reports that every requested permission is granted, passes the
 * fragment's current file, its presenter as page data provider and a new FileDownloadCallback to
 * DownloadUtils.downloadByFile.
 */
package com.belrazo.binder.ui.flow.file;

import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;

class FileDownloadPermissionListener implements PermissionHelper.ResultListener {
    final FileFlowDetailsFragment fragment;

    FileDownloadPermissionListener(FileFlowDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAllPermissionsGranted(int requestCode) {
        // If the fragment holds no file by the time the grant arrives, nothing is downloaded.
        if (fragment.mBaseObject == null)return;
        DownloadUtils.downloadByFile(fragment.getActivity(),
                (PageElementsDataProvider) fragment.mPresenter,
                fragment.mBaseObject,
                new FileDownloadCallback(this));
    }
}
