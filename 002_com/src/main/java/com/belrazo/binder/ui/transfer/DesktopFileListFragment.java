/*
 * Fragment that browses a transfer file list and finishes its screen once a download completes. On
 * completion it unlocks rotation, hides progress and closes the adaptive UI with RESULT_OK; getApi
 * takes its API from the current TransferManager instance, if there is one.
 */
package com.belrazo.binder.ui.transfer;

import android.app.Activity;

import com.belrazo.binder.ui.common.FileBrowserFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;

import java.util.List;

public class DesktopFileListFragment extends TransferFileListFragment {
    public DesktopFileListFragment() {

    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDownloadFileComplete(final List<String> paths) {
        AndroidUtils.lockScreenRotation(false, getActivity());
        // A null list is what the queued download path reports on success, so only then is the
        // adapter re-sorted and refreshed.
        if (null == paths) {
            super.fileListAdapter.notifyDataSetChanged();
        }
        hideProgress();

        UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_OK, null);
    }

    @Override
    protected void getApi(Activity activity) {
        if (null != TransferManager.getCurInstance()) {
            api = TransferManager.getCurInstance().getAPI(this);
        }
        // api keeps its previous value when there is no current TransferManager instance, so
        // attach may run on an API obtained earlier.
        if (null != api) {
            api.attach(activity);
        }
    }

    @Override
    protected void checkLeftButton() {
        if (null != this.mActionBarView) {
            this.mActionBarView.showDefaultBackButton(FileBrowserFragment.LeftButtonState.BACK, R.string.Back);
        }
    }
}
