package com.belrazo.binder.h;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.util.AndroidUtils;

/**
 * The type Base fragment.
 */
public class BaseFragment extends Fragment {

    /**
     * The Content view.
     */
    protected View rootView;

    /**
     * Subclasses store their inflated root in rootView so it can be released here once the view
     * is torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Runs after super so the framework finishes destroying the view first; if a subclass
        // never assigned rootView, it is passed as null.
        AndroidUtils.recycleView(rootView);
    }

    /**
     * Show alert.
     *
     * @param string the string
     */
    public void showAlert2(CharSequence string) {
        // Alerts need a DialogStackActivity host. Under any other host, or when detached and
        // getActivity() is null, instanceof fails and nothing is shown.
        FragmentActivity activity = super.getActivity();
        // The title resource id is always 0 here; use showAlertCode to choose one.
        if (activity instanceof DialogStackActivity) {
            ((DialogStackActivity) activity).showAlert(0, string);
        }
    }

    /**
     * Show alert code.
     *
     * @param titleResId the title resource id
     * @param content    the content
     */
    public void showAlertCode(int titleResId, CharSequence content) {
        // Same host rule as showAlert2: outside a DialogStackActivity, the call does nothing.
        FragmentActivity activity = super.getActivity();
        if (activity instanceof DialogStackActivity) {
            ((DialogStackActivity) activity).showAlert(titleResId, content);
        }
    }

    /**
     * Show input 3.
     *
     * @param title             the title
     * @param message           the message
     * @param positiveEventId   the positive event id
     * @param positiveTextResId the positive text res id
     * @param args              the args
     */
    public void showInput3(CharSequence title, CharSequence message, int positiveEventId,
                           int positiveTextResId, Bundle args) {
        FragmentActivity activity = super.getActivity();
        // Same host rule: the arguments are forwarded unchanged, or dropped when the host does not
        // match.
        if (activity instanceof DialogStackActivity) {
            ((DialogStackActivity) activity).showInput(title, message, positiveEventId, positiveTextResId,
                    args);
        }
    }

    /**
     * Show alert action 2.
     *
     * @param titleResId        the title res id
     * @param content           the content
     * @param positiveTextResId the positive text res id
     * @param positiveEventId   the positive event id
     * @param args              the args
     */
    public void showAlertAction2(int titleResId, CharSequence content, int positiveTextResId,
                                 int positiveEventId, Bundle args) {
        FragmentActivity activity = super.getActivity();
        // Same host rule: without a DialogStackActivity host, no dialog appears.
        if (activity instanceof DialogStackActivity) {
            ((DialogStackActivity) activity).showAlertAction(titleResId, content, positiveTextResId,
                    positiveEventId, args);
        }
    }

}
