/*
 * A dialog fragment that hosts a stack of child fragments in the R.id.layout_stack container and
 * keeps its action bar in step with the fragment on top. Each push adds a child in a back-stack
 * transaction, while pop and showRootView unwind entries. On resume and after every back-stack
 * change, attachConfiguration gives the top child the bar's clicks and its bar configuration.
 * Activity results are forwarded to the top child. The back-stack listener is registered in
 * onCreate and removed in onDestroy, so the two must stay paired.
 */
package com.belrazo.binder.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

public class StackFragment extends DialogFragment implements
        FragmentManager.OnBackStackChangedListener {

    // Properties
    public static final String EXTRA_TAGS = "com.belrazo.binder.TAGS";

    // Views
    protected View mRootView;
    protected ActionBarView mActionBar;

    /**
     * Searches only the child fragments of this stack, not the activity's fragments, and returns
     * null when there is no child manager.
     */
    public Fragment findFragmentByTag(String tag) {
        FragmentManager fragmentManager = super.getChildFragmentManager();
        if (fragmentManager == null) {
            return null;
        } else {
            return fragmentManager.findFragmentByTag(tag);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = super.getChildFragmentManager();
        // Registering here makes every push and pop re-run attachConfiguration through
        // onBackStackChanged.
        fm.addOnBackStackChangedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is not attached to the container because the framework attaches it; it is kept
        // so onDestroyView can unbind its drawables.
        mRootView = inflater.inflate(R.layout.fragment_stack, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Until this runs mActionBar is null, so setTitle does nothing and getActionBar returns
        // null.
        mActionBar = (ActionBarView) view.findViewById(R.id.action_bar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the same result on to the child now on top.
        notifyTopFragmentInStack(requestCode, resultCode, data);
    }

    public ActionBarView getActionBar() {
        // Returns null while detached even though the field still holds the bar.
        return super.isDetached() ? null : this.mActionBar;
    }

    protected void notifyTopFragmentInStack(int requestCode, int resultCode, Intent data) {
        // notify the top fragment in the stack
        Fragment topFragment = super.getChildFragmentManager().findFragmentById(R.id.layout_stack);
        // The container is empty before the first push, so there may be no child to notify.
        if (topFragment != null) {
            topFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the top child's bar settings when this fragment comes back into view.
        attachConfiguration();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AndroidUtils.unbindDrawables(mRootView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getChildFragmentManager().removeOnBackStackChangedListener(this);
    }

    public void push(Class<? extends Fragment> clazz) {
        this.push(clazz, null);
    }

    public void push(Class<? extends Fragment> cls, Bundle bundle) {
        Fragment fragment = Fragment.instantiate(getActivity(), cls.getName(), bundle);
        push(fragment);
    }

    public void push(Fragment fragment) {
        this.push(fragment, null);
    }

    public void push(Fragment fragment, String tag) {
        // Passing true makes the push use commitAllowingStateLoss, so a push after state is saved
        // does not throw, but it may be lost on restore.
        addFragmentToStack(fragment, tag, true);
    }

    public void pop() {
        // Pops one entry; onBackStackChanged then updates the bar for the new top.
        getChildFragmentManager().popBackStack();
    }

    @Override
    public void onBackStackChanged() {
        attachConfiguration();
    }

    public void setTitle(CharSequence title) {
        if (mActionBar != null) {
            mActionBar.setTitle(title);
        }
    }

    public void setTitle(int res) {
        if (mActionBar != null) {
            mActionBar.setTitle(res);
        }
    }

    protected void attachConfiguration() {
        Fragment topFragment = getChildFragmentManager().findFragmentById(R.id.layout_stack);
        applyBarConfiguration(topFragment);
    }

    private void applyBarConfiguration(Fragment topFragment) {
        // A detached fragment leaves the bar untouched.
        if (super.isDetached()) {
            return;
        }

        // If the new top child is not a click listener, the previous listener stays on the bar.
        if (mActionBar != null && topFragment instanceof View.OnClickListener) {
            mActionBar.setOnClickListener((View.OnClickListener) topFragment);
        }

        if (topFragment instanceof SimpleBarConfigurationFactory) {
            // The child builds its configuration knowing whether it is the root; a null
            // configuration leaves the bar as it was.
            SimpleBarConfiguration configuration = ((SimpleBarConfigurationFactory) topFragment).getBarConfiguration(isAtRootLevel());
            if (configuration != null && mActionBar != null) {
                mActionBar.setActionBarConfiguration(configuration);
            }
        }
    }

    public void showRootView(int mode) {
        FragmentManager fragmentManager = getChildFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        // Pops min(count, mode) entries, each queued separately. For example, 3 entries and mode 5
        // pop all 3, mode 1 pops one, and mode 0 or less pops none.
        int backCount = Math.min(count, mode);
        for (int i = 0; i < backCount; i++) {
            pop();
        }
    }

    public boolean isOnTop(Class<?> clazz) {
        boolean isOnTop = false;
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.layout_stack);
        if (fragment != null) {
            // Uses isInstance, so a subclass of clazz on top also counts; an empty stack gives
            // false.
            isOnTop = clazz.isInstance(fragment);
        }
        return isOnTop;
    }

    private boolean isAtRootLevel() {
        // The first pushed child is itself a back-stack entry, so a count of 1 means only the root
        // child is showing.
        return getChildFragmentManager().getBackStackEntryCount() <= 1;
    }

    private void addFragmentToStack(Fragment fragment, String tag, boolean commitNow) {
        // A null fragment is ignored, so nothing is added and no back-stack entry is made.
        if (fragment == null) {
            return;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adding rather than replacing keeps the lower children in the container beneath the new
        // top.
        fragmentTransaction.add(R.id.layout_stack, fragment, tag);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // The tag names both the fragment and its back-stack entry.
        fragmentTransaction.addToBackStack(tag);
        if (commitNow) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
    }

    protected void replace(Fragment fragment, String tag, int container) {
        if (fragment == null) {
            return;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // This is not added to the back stack, so pop cannot undo it, and it may target any
        // container.
        fragmentTransaction.replace(container, fragment, tag);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.commitAllowingStateLoss();
    }
}
