/*
 * Once every requested permission is granted, starts the download of the fragment's pending file
 * through DownloadUtils and hands the result to a callback that passes it on to the presenter.
 */
package com.belrazo.binder.ui.files;

import android.support.v4.app.Fragment;

import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;

class FilesFragment$PermissionGrantListener implements PermissionHelper.ResultListener {
    final FilesFragment fragment;

    FilesFragment$PermissionGrantListener(FilesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAllPermissionsGranted(int requestCode) {
        // The request code is ignored; the cast requires the fragment's presenter to also
        // implement PageElementsDataProvider.
        DownloadUtils.downloadByFile(((Fragment) this.fragment).getActivity(), (PageElementsDataProvider) this.fragment.presenter, this.fragment.pendingDownloadFile, new FilesFragment$PermissionGrantListener$ResourceDownloadCallback(this));
    }
}
