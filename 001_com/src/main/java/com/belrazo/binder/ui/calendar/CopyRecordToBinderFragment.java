/*
 * Binder chooser used to pick where a record is copied. It hides the accessory on every cell. On
 * selection it ignores binders the user cannot write to, tears down the adaptive UI, and passes
 * the binder and this fragment's arguments to the presenter.
 */
package com.belrazo.binder.ui.calendar;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.util.Log;

public class CopyRecordToBinderFragment extends SelectBinderFragment {
    public static final String TAG = "copy_record_to_binder_fragment";

    @Override
    protected boolean isCellAccessoryVisible(UserBinder binder) {
        return false;
    }

    @Override
    protected void onBoardSelected(UserBinder binder) {
        // A binder the user can only view is logged and skipped, and the chooser stays open.
        if (!super.canWrite(binder)) {
            Log.w(TAG, "onBoardSelected(), you're viewer!");
            return;
        }
        UIDevice.destroyAdaptiveUI(this.getActivity());
        if (mPresenter != null) {
            mPresenter.onBoardSelected(binder, this.getArguments());
        }
    }

}
