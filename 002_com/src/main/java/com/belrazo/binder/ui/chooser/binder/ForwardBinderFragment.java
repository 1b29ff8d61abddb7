package com.belrazo.binder.ui.chooser.binder;

import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.UIDevice;

/**
 * Picks the conversation a message or to-do is forwarded to. The chosen conversation goes to the
 * screen that opened the chooser as an ActionEvent with the "action_id" of the arguments (the
 * arguments ride along as its tag), and the chooser closes.
 */
public class ForwardBinderFragment extends SelectBinderFragment {

    @Override
    protected void onBoardSelected(UserBinder binder) {
        if (!isCellAccessoryVisible(binder) || mPresenter == null) {
            return;
        }
        Bundle options = getArguments() == null ? new Bundle() : getArguments();
        mPresenter.onBoardSelected(binder, options);
        UIDevice.destroyAdaptiveUI(getActivity());
    }
}
