package com.belrazo.binder.ui.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A fragment that builds its view (onCreateViewLazy) only once it is shown to the user, when its
 * arguments say "intent_boolean_lazyLoad"; until then an empty frame stands in its place. Pages of
 * a view pager so cost nothing before they are first seen. onFragmentStartLazy and
 * onFragmentStopLazy tell when the built view comes into and goes out of the user's sight.
 */
public class LazyFragment extends MXFragment {

    public static final String INTENT_BOOLEAN_LAZYLOAD = "intent_boolean_lazyLoad";

    private boolean mIsLazyLoad;
    private boolean mIsInit;
    private boolean mIsStarted;
    private Bundle mSavedInstanceState;
    private FrameLayout mLazyLayout;

    @Override
    protected final void onCreateView(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mIsLazyLoad = args != null && args.getBoolean(INTENT_BOOLEAN_LAZYLOAD, false);
        if (mIsLazyLoad && !getUserVisibleHint()) {
            mSavedInstanceState = savedInstanceState;
            mLazyLayout = new FrameLayout(getActivity());
            mLazyLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            super.setContentView(mLazyLayout);
        } else {
            mIsInit = true;
            onCreateViewLazy(savedInstanceState);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !mIsInit && mLazyLayout != null) {
            mIsInit = true;
            onCreateViewLazy(mSavedInstanceState);
            onResumeLazy();
        }
        if (mIsInit && getContentView() != null) {
            if (isVisibleToUser && isResumed() && !mIsStarted) {
                mIsStarted = true;
                onFragmentStartLazy();
            } else if (!isVisibleToUser && mIsStarted) {
                mIsStarted = false;
                onFragmentStopLazy();
            }
        }
    }

    /**
     * While the frame stands in, the view made lazily goes into it.
     */
    @Override
    protected void setContentView(int layoutResId) {
        if (mLazyLayout != null) {
            setContentView(mInflater.inflate(layoutResId, mLazyLayout, false));
        } else {
            super.setContentView(layoutResId);
        }
    }

    @Override
    protected void setContentView(View contentView) {
        if (mLazyLayout != null) {
            mLazyLayout.removeAllViews();
            mLazyLayout.addView(contentView);
        }
        super.setContentView(contentView);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsInit) {
            onResumeLazy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mIsInit && mIsStarted) {
            mIsStarted = false;
            onFragmentStopLazy();
        }
    }

    private void onResumeLazy() {
        if (!mIsStarted && getUserVisibleHint() && isResumed()) {
            mIsStarted = true;
            onFragmentStartLazy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mIsInit = false;
        mIsStarted = false;
        mLazyLayout = null;
        mSavedInstanceState = null;
    }

    /**
     * Builds the fragment's view with setContentView, once it is first shown.
     */
    protected void onCreateViewLazy(Bundle savedInstanceState) {
    }

    /**
     * The built view has come into the user's sight.
     */
    protected void onFragmentStartLazy() {
    }

    /**
     * The built view has gone out of the user's sight.
     */
    protected void onFragmentStopLazy() {
    }
}
