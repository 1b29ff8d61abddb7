package com.belrazo.binder.browser2;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.util.AndroidUtils;

/**
 * ListFragment counterpart of BaseFragment. The input helpers do nothing unless the host is a
 * DialogStackActivity.
 */
public class BaseListFragment extends ListFragment {
    protected View rootView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        AndroidUtils.recycleView(rootView);
    }

    public void showInput3(CharSequence title, CharSequence hint, int inputType,
                           int maxLength, Bundle extras) {
        // Same prompt as showInput4, with no prefilled text.
        showInput4(title, null, hint, inputType, maxLength, extras);
    }

    public void showInput4(CharSequence title, CharSequence prefill, CharSequence hint,
                           int inputType, int maxLength, Bundle extras) {
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogStackActivity) {
            DialogStackActivity dsa = (DialogStackActivity) activity;
            dsa.showInput(title, prefill, hint, inputType, maxLength, extras);
        }
    }
}
