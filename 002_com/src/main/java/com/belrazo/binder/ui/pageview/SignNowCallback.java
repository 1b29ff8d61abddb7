/*
 * Handles the result of preparing a sign-now session. On success it loads the presenter's current
 * sign file into the fragment and posts SignNowPanelRunnable to show the sign panel. On error it
 * only logs.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

class SignNowCallback implements Interactor.Callback<Void> {

    final PagerFragmentImpl fragment;

    SignNowCallback(PagerFragmentImpl fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i("PageView", "startSignNow: success");

        // Both steps are skipped if the activity is gone by the time the callback arrives.
        if (fragment.getActivity() != null) {
            fragment.loadSignFile(fragment.presenter.getCurrentSignFile());
            fragment.handler2.post(new SignNowPanelRunnable(this));
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e("PageView", "startSignNow: errorCode={}, message={}", errorCode, errorMsg);
    }
}
