/*
 * Base fragment whose subclasses build their view in onCreateView(Bundle) by calling
 * setContentView, which the framework onCreateView then returns. Dialogs requested while the
 * fragment is paused are queued and shown on the child fragment manager in onResume. Permission
 * results and the rationale dialog's positive click go to a PermissionHelper. A retained fragment
 * keeps its child FragmentManager across attach cycles by writing it back into Fragment's private
 * field through reflection. Soft-keyboard visibility is tracked only when a subclass opts in.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.SoftKeyboardListener;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.util.Log;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

/**
 * Base fragment.
 */

public abstract class MXFragment extends Fragment implements
        MvpView, AlertDialogFragment.OnClickListener, AlertDialogFragment.ViewDelegate, SoftKeyboardListener.OnSoftKeyboardChangeListener {
    private static final String TAG = MXFragment.class.getSimpleName();

    /**
     * Dialogs requested while paused, keyed by tag; a later request with the same tag replaces the
     * earlier one before resume.
     */
    private WeakHashMap<String, DialogFragment> mShowingDialogs = new WeakHashMap<>();

    private boolean mPaused;
    protected LayoutInflater mInflater;
    protected View mRootView;
    private View mContentView;
    private ViewGroup mContainer;
    /**
     * Child manager kept for retained instances between attaches; onDestroyView sets it back to
     * null.
     */
    private FragmentManager mRetainedChildFragmentManager;

    protected final PermissionHelper<MXFragment> mPermissionHelper = PermissionHelper.newInstance(this);

    private SoftKeyboardListener mSoftKeyboardListener;
    private boolean mIsSoftKeyboardShowing = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // For a retained instance, use reflection to put the retained child fragment manager
        // back into the inner mChildFragmentManager field.
        if (getRetainInstance()) {
            // On the first attach the current child manager is stored; on later attaches of the
            // same retained instance it is put back. If reflection fails, the error is only
            // printed and the fragment keeps the child manager it already has.
            if (mRetainedChildFragmentManager != null) {
                try {
                    // The name must match the support library's private field; otherwise
                    // NoSuchFieldException is thrown and caught above.
                    Field f = Fragment.class.getDeclaredField("mChildFragmentManager");
                    f.setAccessible(true);
                    f.set(this, mRetainedChildFragmentManager);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                mRetainedChildFragmentManager = getChildFragmentManager();
            }
        }
    }

    /**
     * Returns the child fragment manager retained for this fragment, taking it from
     * getChildFragmentManager() if none is retained yet.
     *
     * @return retained child fragment manager
     */
    protected FragmentManager getRetainedChildFragmentManager() {
        if (mRetainedChildFragmentManager == null) {
            mRetainedChildFragmentManager = getChildFragmentManager();
        }
        return mRetainedChildFragmentManager;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is asked to finish when the application delegate is not initialized.
        if (!ApplicationDelegate.isInitialized() && !getActivity().isFinishing()) {
            Log.w(TAG, "onCreate: finishing by user not logged in!");
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept so that setContentView(int), called from onCreateView(Bundle), can inflate with the
        // container's layout params without attaching (attachToRoot false).
        mInflater = inflater;
        mContainer = container;
        onCreateView(savedInstanceState);

        if (isNeedToRegisterKeyboardListener()) {
            mSoftKeyboardListener = SoftKeyboardListener.setListener(getActivity(), this);
        }

        // If the subclass set no content view, the default Fragment result is returned instead.
        return mContentView == null ? super.onCreateView(inflater, container, savedInstanceState) : mContentView;
    }

    /**
     * Hook for subclasses to call setContentView; mInflater and mContainer are valid only from
     * onCreateView until onDestroyView.
     */
    protected void onCreateView(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped here and set again on the next onCreateView, so the fragment
        // does not hold the destroyed hierarchy.
        AndroidUtils.unbindDrawables(mRootView);
        mInflater = null;
        mContainer = null;
        mContentView = null;
        mRetainedChildFragmentManager = null;

        if (mSoftKeyboardListener != null) {
            mSoftKeyboardListener.removeGlobalLayoutListener();
        }

        MXProgressHUD.destory(getContext());
    }

    protected View getContentView() {
        return mContentView;
    }

    protected void setContentView(int layoutResId) {
        setContentView(mInflater.inflate(layoutResId, mContainer, false));
    }

    protected void setContentView(View contentView) {
        mContentView = contentView;
    }

    /**
     * Searches only the view passed to setContentView; it returns null before one is set and after
     * onDestroyView.
     */
    public View findViewById(int id) {
        if (mContentView != null) {
            return mContentView.findViewById(id);
        }
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;

        // Hide soft keyboard
        if (getActivity() != null) {
            AndroidUtils.hideSoftKeyboard(getActivity(), getActivity().findViewById(android.R.id.content));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
        // mPaused is already false here, so the queued dialogs are shown on the child fragment
        // manager and the queue is emptied.
        for (String tag : mShowingDialogs.keySet()) {
            DialogFragment dialog = mShowingDialogs.get(tag);
            dialog.show(getChildFragmentManager(), tag);
        }
        mShowingDialogs.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
    public void showError(String messageString) {
        Toast.makeText(getActivity(), messageString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        if ("permission_rationale_dialog".equals((dialog).getTag())) {
            // Android 6.0 permission rationale dialog
            mPermissionHelper.onPositiveButtonClicked();
        }
    }

    @Override
    public void onClickNegative(AlertDialogFragment dialog) {

    }

    @Override
    public View getView(AlertDialogFragment dialog) {
        return null;
    }

    @Override
    public void onClickNeutral(AlertDialogFragment dialog) {

    }

    public void showDialog(DialogFragment dialog, String tag) {
        Log.i(TAG, "showDialog(), tag={}, mPaused={}", tag, mPaused);
        // While paused, the dialog is queued by tag; otherwise it is shown right away on the child
        // fragment manager.
        if (mPaused) {
            mShowingDialogs.put(tag, dialog);
        } else {
            dialog.show(super.getChildFragmentManager(), tag);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //Need if care the keyboard listener
    protected boolean isNeedToRegisterKeyboardListener() {
        // Returning true makes onCreateView register a listener that calls onKeyboardShow and
        // onKeyboardHide; onDestroyView removes it.
        return false;
    }

    protected boolean isSoftKeyboardShowing() {
        return mIsSoftKeyboardShowing;
    }

    protected void setSoftKeyboardShowing(boolean softKeyboardShowing) {
        mIsSoftKeyboardShowing = softKeyboardShowing;
    }

    @Override
    public void onKeyboardShow(int heightDiff) {
        // heightDiff is ignored; only the showing flag changes, as in onKeyboardHide.
        setSoftKeyboardShowing(true);
    }

    @Override
    public void onKeyboardHide(int heightDiff) {
        setSoftKeyboardShowing(false);
    }
}
