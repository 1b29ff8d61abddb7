/*
 * Lets the user pick a binder as the target for content opened from another app, and ends the
 * adaptive UI with the choice or a cancel. Tapping a list row and creating a new binder both end
 * in returnSelectedBinder, which wraps a UserBinderVO copy of the binder with Parceler into the
 * fragment's argument bundle under "extra_open_in_binder" and returns it with RESULT_OK. The right
 * text button also clears the app-wide pending open-in URIs before the parent class handles the
 * click.
 */
package com.belrazo.binder.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class OpenInFragment extends SelectBinderFragment {

	private static final String TAG = OpenInFragment.class.getSimpleName();

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		AndroidUtils.hideSoftKeyboard(getActivity(), v);

		UserBinder binder = (UserBinder) getListAdapter().getItem(position);
		if (binder == null) {
			// No binder at this position: close with a cancelled result.
			UIDevice.destroyAdaptiveUIForResult(getActivity(), 0, null);
		} else {
			returnSelectedBinder(binder);
		}
	}

	private void returnSelectedBinder(UserBinder binder) {
		// When canWrite returns false, only a warning is logged and no result is sent, so the
		// picker stays open.
		if (!canWrite(binder)) {
			Log.w(TAG, "onBinderClick(), you're viewer!");
			return;
		}
		Intent data = new Intent();
		Bundle bundle = getArguments();
		// The fragment's own arguments bundle is reused, so any arguments it was started with go
		// back to the caller next to the binder.
		bundle = (bundle == null) ? new Bundle() : bundle;
		UserBinderVO vo = new UserBinderVO();
		vo.copyFrom(binder);
		Parcelable parcelable = Parcels.wrap(vo);
		bundle.putParcelable("extra_open_in_binder", parcelable);
		if (bundle != null) {
			data.putExtras(bundle);

		}
		UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_OK, data);
	}

	@Override
	public void onNewBinderCreateSuccess(UserBinder binder) {
		Log.v(TAG, "onNewBoardCreated()");

		// A newly created binder goes through the same write check and result path as one picked
		// from the list.
		returnSelectedBinder(binder);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_right_text) {
			ApplicationDelegate.getInstance().setOpenInUris(null);
		}
		super.onClick(v);
	}

	@Override
	protected boolean hasCurrentBinder() {
		return false;
	}
}
