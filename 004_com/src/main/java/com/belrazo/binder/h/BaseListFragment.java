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
     * @param requestCode the request code
     * @param message     the message
     * @param inputType   the input type
     * @param titleResId  the title res id
     * @param args        the args
     */
    public void showInputWithDefault(CharSequence requestCode, CharSequence message,
                                     int inputType, int titleResId, Bundle args) {
        // The message goes in the hint position, and content is passed as null.
        showInputFull(requestCode, message, null, inputType, titleResId, args);
    }

    /**
     * Show input full.
     *
     * @param requestCode the request code
     * @param hint        the hint
     * @param content     the content
     * @param inputType   the input type
     * @param titleResId  the title res id
     * @param args        the args
     */
    public void showInputFull(CharSequence requestCode, CharSequence hint, CharSequence content,
                              int inputType, int titleResId, Bundle args) {
        FragmentActivity activity = super.getActivity();
        // Only a DialogStackActivity host can show the input; otherwise, or when detached, the
        // call does nothing.
        if (activity instanceof DialogStackActivity) {
            ((DialogStackActivity) activity).showInput(requestCode, hint, content, inputType, titleResId, args);
        }
    }

}
