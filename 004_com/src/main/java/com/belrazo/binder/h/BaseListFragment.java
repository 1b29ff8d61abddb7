package com.belrazo.binder.h;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.util.AndroidUtils;

/**
 * The type Base list fragment.
 */
public class BaseListFragment extends ListFragment {

    /**
     * The List content view.
     */
    protected View rootView;

    /**
     * Subclasses store their inflated root in rootView so it can be released after the list
     * view is torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Runs after super so the framework finishes first; if rootView was never assigned,
        // null is passed.
        AndroidUtils.recycleView(rootView);
    }

    /**
     * Show input with default.
     *
     * @param title             the title
     * @param message           the message
     * @param positiveEventId   the positive event id
     * @param positiveTextResId the positive text res id
     * @param args              the args
     */
    public void showInputWithDefault(CharSequence title, CharSequence message,
                                     int positiveEventId, int positiveTextResId, Bundle args) {
        // The input hint is passed as null.
        showInputFull(title, message, null, positiveEventId, positiveTextResId, args);
    }

    /**
     * Show input full.
     *
     * @param title             the title
     * @param message           the message
     * @param inputHint         the input hint
     * @param positiveEventId   the positive event id
     * @param positiveTextResId the positive text res id
     * @param args              the args
     */
    public void showInputFull(CharSequence title, CharSequence message, CharSequence inputHint,
                              int positiveEventId, int positiveTextResId, Bundle args) {
        FragmentActivity activity = super.getActivity();
        // Only a DialogStackActivity host can show the input; otherwise, or when detached, the
        // call does nothing.
        if (activity instanceof DialogStackActivity) {
            ((DialogStackActivity) activity).showInput(title, message, inputHint, positiveEventId, positiveTextResId, args);
        }
    }

}
