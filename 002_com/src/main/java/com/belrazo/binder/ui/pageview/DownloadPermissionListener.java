/*
 * Runs a download once the needed permissions are granted. It picks the fragment's current page as
 * the target, or the presenter's current sign file during sign stage 3. It then hands a page to
 * downloadByPage or a file to downloadByFile, each with a callback that routes the resulting URL
 * back to the presenter.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;

class DownloadPermissionListener implements PermissionHelper.ResultListener {

    final PagerFragmentImpl fragment;

    DownloadPermissionListener(PagerFragmentImpl fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAllPermissionsGranted(int requestCode) {
        EntityBase target = fragment.getCurrentPage();
        int signStage = AnnotationDataMgr.getInstance().getSignStage();
        // In sign stage 3 the current sign file is downloaded instead of the page
        if (signStage == 3) {
            target = fragment.presenter.getCurrentSignFile();
        }
        // A null target, or one that is neither a page nor a file, downloads nothing. The
        // presenter must implement PageElementsDataProvider or the cast throws.
        if (target != null && target instanceof BinderPage) {
            DownloadUtils.downloadByPage(fragment.getActivity(), (PageElementsDataProvider) fragment.presenter,
                    (BinderPage) target, new PageDownloadCallback(this));
        }
        if (target != null && target instanceof BinderFile) {
            DownloadUtils.downloadByFile(fragment.getActivity(), (PageElementsDataProvider) fragment.presenter,
                    (BinderFile) target, new FileDownloadCallback(this));
        }
    }
}
