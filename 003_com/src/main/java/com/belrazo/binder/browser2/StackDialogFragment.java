/*
 * Dialog that hosts a stack of child fragments in R.id.layout_stack and drives its own action bar
 * from whichever child is on top. setTopFragment must be called before onCreate, which pushes that
 * fragment on a fresh start. Every back stack change and every resume reapplies the top child's
 * click listener and ActionBarProvider config. Activity results are forwarded to the top child,
 * and the window is sized in onStart from the screen size.
 */
package com.belrazo.binder.browser2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Size;
import com.belrazo.binder.ui.widget.ActionBarView;

public class StackDialogFragment extends DialogFragment implements
        FragmentManager.OnBackStackChangedListener
{
    private Fragment topFragment;

    private ActionBarView actionBar;
    private View rootView;

    /**
     * Marks the fragment with an isOnTop argument, creating the bundle if needed, and keeps the
     * fragment for onCreate to push.
     */
    public void setTopFragment(Fragment fragment) {
        Bundle args = fragment.getArguments();
        if (null == args) {
            args = new Bundle();
            fragment.setArguments(args);
        }
        args.putBoolean("isOnTop", true);
        topFragment = fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getChildFragmentManager().addOnBackStackChangedListener(this);
        // On tablets the dialog drops its title and uses the animated dialog style; phones keep
        // the default style.
        if (AndroidUtils.isTablet(getActivity())) {
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MXAnimationDialog);
        }

        // After a restore the child manager brings back its own stack, so the first fragment is
        // pushed only on a fresh start, with its class's simple name as both tag and back stack
        // name.
        if (savedInstanceState == null && topFragment != null) {
            pushFragmentWithTag(topFragment, topFragment.getClass().getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_stack, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // When this fragment is not shown as a dialog there is no window to size.
        if (dialog == null) {
            return;
        }

        final Size dims = computeDialogSize();
        dialog.getWindow().setLayout((int) dims.width, (int) dims.height);
    }

    /**
     * Width is 4/5 of the shorter screen side and height is 5/4 of that width; e.g. 1080 by 1920
     * gives min 1080, width 864, height 864 + 216 = 1080. In landscape the height is instead the
     * shorter side minus 25 dp at each edge.
     */
    public Size computeDialogSize() {
        Size size = AppUtils.getScreenSize(getActivity());
        int min = (int) Math.min(size.width, size.height);

        int dialogWidth = min * 4 / 5;
        int dialogHeight = dialogWidth + dialogWidth / 4;
        if (AndroidUtils.isLandscape(getActivity())) {
            dialogHeight = min - AppUtils.dpToPx(getActivity(), 25.0F) * 2;
        }

        return new Size(dialogWidth, dialogHeight);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        actionBar = (ActionBarView) view.findViewById(R.id.action_bar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dispatchActivityResult(requestCode, resultCode, data);
    }

    // Forwards the result to the fragment on top of the child back stack.
    protected void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentManager fm = getChildFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            fm.getBackStackEntryAt(count - 1).getId();
            // addFragment uses one value as both tag and back stack name, so the entry's name
            // finds the child by its tag.
            String tag = fm.getBackStackEntryAt(count - 1).getName();
            Fragment f = fm.findFragmentByTag(tag);
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshActionBar();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        AndroidUtils.recycleView(rootView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getChildFragmentManager().removeOnBackStackChangedListener(this);
    }

    public void pushFragment(Fragment f) {
        pushFragmentWithTag(f, null);
    }

    public void pushFragmentWithTag(Fragment f, String tag) {
        addFragment(f, tag, false);
    }

    /**
     * A null fragment is ignored, and allowStateLoss selects commitAllowingStateLoss. Both callers
     * here pass false, so a push after state is saved throws IllegalStateException.
     */
    private void addFragment(Fragment f, String tag, boolean allowStateLoss) {
        if (f == null)
            return;

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.layout_stack, f, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        // Each push becomes a back stack entry, which back pops and isRootLevel counts.
        ft.addToBackStack(tag);
        if (allowStateLoss) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
    }

    @Override
    public void onBackStackChanged() {
        refreshActionBar();
    }

    private void updateActionBar(Fragment fragment) {
        if (isDetached()) return;

        // If the top child is a click listener it receives the bar's clicks, as ImportFragment
        // does for its right button.
        if (actionBar != null && fragment instanceof View.OnClickListener) {
            actionBar.setOnClickListener(((View.OnClickListener) fragment));
        }
        if (fragment instanceof ActionBarProvider) {
            ActionBarConfig conf =
                    ((ActionBarProvider) fragment).getActionBarConfig(isRootLevel());
            if (conf != null && actionBar != null) {
                actionBar.setActionBarConfiguration(conf);
            }
        }
    }

    private boolean isRootLevel() {
        int count = getChildFragmentManager().getBackStackEntryCount();
        // One entry or none counts as root, meaning only the first pushed fragment is showing.
        return (count <= 1);
    }

    protected void refreshActionBar() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.layout_stack);

        updateActionBar(fragment);
    }
}
