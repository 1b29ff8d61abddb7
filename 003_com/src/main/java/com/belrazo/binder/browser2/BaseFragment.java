/*
 * Base fragment whose dialog helpers forward alerts and text-input prompts to the host activity
 * when that host is a DialogStackActivity, and otherwise do nothing; on view teardown it passes
 * rootView to AndroidUtils.recycleView.
 */
package com.belrazo.binder.browser2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.util.AndroidUtils;

public class BaseFragment extends Fragment {
    protected View rootView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        AndroidUtils.recycleView(rootView);
    }

    /**
     * Shows an alert with error code 0; showAlert2 takes an explicit code.
     */
    public void showAlert3(CharSequence message) {
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogStackActivity) {
            DialogStackActivity dsa = (DialogStackActivity) activity;
            dsa.showAlert(0, message);
        }
    }

    public void showAlert2(int errorCode, CharSequence message) {
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogStackActivity) {
            DialogStackActivity dsa = (DialogStackActivity) activity;
            dsa.showAlert(errorCode, message);
        }
    }

    /**
     * No prefill text is passed here, unlike BaseListFragment.showInput4.
     */
    public void showInput2(CharSequence title, CharSequence hint, int inputType,
                           int maxLength, Bundle extras) {
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogStackActivity) {
            DialogStackActivity dsa = (DialogStackActivity) activity;
            dsa.showInput(title, hint, inputType, maxLength, extras);
        }
    }
}
