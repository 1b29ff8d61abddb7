/*
 * Binder picker for content shared into the app. Choosing a writable binder, or creating one, ends
 * the adaptive UI with RESULT_OK and the chosen binder in the result, while choosing an empty list
 * item cancels. It reuses SelectBinderFragment's list and buttons, overriding only item clicks,
 * new-binder handling and the right text button.
 */
package com.belrazo.binder.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class OpenInFragment extends SelectBinderFragment {
    private static final String TAG = OpenInFragment.class.getSimpleName();

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        AndroidUtils.hideSoftKeyboard(getActivity(), v);
        // A null item means no binder is at this position, so the screen closes with
        // RESULT_CANCELED and no data.
        final UserBinder board = (UserBinder) getListAdapter().getItem(position);
        if (board == null) {
            //in case choose no binder in list
            UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_CANCELED, null);
            return;
        }
        finishWithBinder(board);
    }

    @Override
    public void onNewBinderCreateSuccess(UserBinder userBinder) {
        Log.v(TAG, "onNewBoardCreated()");
        finishWithBinder(userBinder);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btn_right_text) {
            // clear the data
            ApplicationDelegate.getInstance().setOpenInUris(null);
        }
        super.onClick(v);
    }

    private void finishWithBinder(UserBinder userBinder) {

        // Binders the user cannot write to are ignored and the screen stays open.
        if (!super.canWrite(userBinder)) {
            Log.w(TAG, "onBinderClick(), you're viewer!");
            return;
        }

        Intent i = new Intent();
        // The fragment's own argument bundle is filled in place, so the result carries every
        // launch argument plus the binder under extra_open_in_binder.
        Bundle extras = getArguments();
        if (extras == null) {
            extras = new Bundle();
        }
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(userBinder);
        extras.putParcelable("extra_open_in_binder", Parcels.wrap(vo));
        if (extras != null) {
            i.putExtras(extras);
        }
        UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_OK, i);
    }

    @Override
    protected boolean hasCurrentBinder() {
        return false;
    }
}
