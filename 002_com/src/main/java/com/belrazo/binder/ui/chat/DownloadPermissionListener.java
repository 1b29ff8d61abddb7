package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;

import java.util.List;

/**
 * Starts the download of the fragment's download source once every requested permission is
 * granted: the pending feed, else the selected file, else the selected page.
 */
class DownloadPermissionListener implements PermissionHelper.ResultListener {

    final ChatFragment fragment;

    DownloadPermissionListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAllPermissionsGranted(int requestCode) {
        PageElementsDataProvider dataProvider = (PageElementsDataProvider) fragment.mPresenter;
        DownloadUtils.OnDownloadCallback callback = new DownloadUtils.OnDownloadCallback() {
            @Override
            public void onDownloadResource(String url, BinderResource resource) {
                if (fragment.mPresenter != null) {
                    fragment.mPresenter.requestDownloadUrl(url, resource);
                }
            }

            @Override
            public void onDownloadPages(String url, List<BinderPage> pages, boolean withAnnotations) {
                if (fragment.mPresenter != null) {
                    fragment.mPresenter.requestDownloadUrl(url, pages, withAnnotations);
                }
            }
        };
        if (fragment.pendingFeed != null) {
            DownloadUtils.downloadByFeed(fragment.getActivity(), dataProvider,
                    fragment.pendingFeed.getOriginalFeed(), callback);
        } else if (fragment.selectedFile != null) {
            DownloadUtils.downloadByFile(fragment.getActivity(), dataProvider, fragment.selectedFile, callback);
        } else if (fragment.selectedPage != null) {
            DownloadUtils.downloadByPage(fragment.getActivity(), dataProvider, fragment.selectedPage, callback);
        }
    }
}
