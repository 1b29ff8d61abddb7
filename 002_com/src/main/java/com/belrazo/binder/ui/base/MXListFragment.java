/*
 * Base list fragment that holds dialog requests made while it is paused and shows them on the next
 * resume, so a dialog is never shown while paused. The paused flag is set in onPause and cleared
 * in onResume, and showDialog reads it to choose between showing now and queueing. Permission
 * results and positive clicks on the rationale dialog are passed to the shared permission helper.
 * Progress and error display for the view interface go through the activity's progress HUD and a
 * long toast.
 */
package com.belrazo.binder.ui.base;

import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.Toast;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.WeakHashMap;

public abstract class MXListFragment extends ListFragment implements MvpView, AlertDialogFragment.OnClickListener, AlertDialogFragment.ViewDelegate {

    private static final String TAG = MXListFragment.class.getSimpleName();

    /**
     * True from onPause until the next onResume; showDialog reads it to decide whether to queue.
     */
    private boolean mPaused;
    // Dialogs requested while paused; shown on the next resume
    private WeakHashMap<String, DialogFragment> pendingDialogs = new WeakHashMap<>();

    protected View mRootView;
    /**
     * Built with this fragment, so it can show its rationale dialog and get the positive click
     * back through onClickPositive.
     */
    protected final PermissionHelper<MXListFragment> mPermissionHelper = PermissionHelper.newInstance(this);

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the superclass has torn the view down; mRootView must be set by subclasses
        // for anything to be unbound.
        AndroidUtils.unbindDrawables(mRootView);
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;

        // Shows each queued dialog under its tag. WeakHashMap holds its keys weakly, so a tag no
        // longer referenced elsewhere may have dropped its entry before this point.
        Iterator<String> iterator = pendingDialogs.keySet().iterator();
        String tag;
        while (iterator.hasNext()) {
            tag = iterator.next();
            pendingDialogs.get(tag).show(super.getFragmentManager(), tag);
        }

        // Cleared after the loop so each queued dialog is shown only once.
        pendingDialogs.clear();
    }

    @Override
    public void onClickPositive(AlertDialogFragment alertDialogFragment) {
        String tag = ((DialogFragment) alertDialogFragment).getTag();
        // Only the permission rationale dialog is handled here; clicks from other tagged dialogs
        // are ignored.
        if ("permission_rationale_dialog".equals(tag)) {
            mPermissionHelper.onPositiveButtonClicked();
        }
    }

    @Override
    public void onClickNegative(AlertDialogFragment alertDialogFragment) {

    }

    @Override
    public void onClickNeutral(AlertDialogFragment alertDialogFragment) {

    }

    @Override
    public View getView(AlertDialogFragment alertDialogFragment) {
        return null;
    }

    @Override
    public void showProgress() {
        MXProgressHUD.show(getActivity());
    }

    @Override
    public void hideProgress() {
        MXProgressHUD.dismiss();
    }

    @Override
    public void showError(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after the superclass so the helper sees every permission result this fragment
        // receives.
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void showDialog(DialogFragment dialogFragment, String tag) {
        Log.i(TAG, "showDialog(), tag={}, mPaused={}", tag, mPaused);
        // Queueing under the same tag again replaces the earlier queued dialog, so only the latest
        // one is shown on resume.
        if (mPaused) {
            pendingDialogs.put(tag, dialogFragment);
        } else {
            dialogFragment.show(super.getFragmentManager(), tag);
        }
    }

}
