/*
 * Builds a fragment-stack screen: onCreate inflates a full-screen or dialog-style layout chosen by
 * device type, then pushes the fragment named in the launching intent. Back presses first ask the
 * top fragment, if it is a BackInterceptor, then either pop the back stack or finish once one
 * entry or fewer remains. attachConfiguration is rerun on resume and whenever the back stack
 * changes, and the soft keyboard is hidden on pause.
 */
package com.belrazo.binder.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.ViewStub;

import com.belrazo.binder.R;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.widget.ActionBarView;

/**
 * Stack activity that hosts a primary fragment given by the launching intent.
 */
public class MXStackActivity extends DialogStackActivity {
    private static final String TAG = MXStackActivity.class.getSimpleName();

    protected ViewStub viewStub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prevent dismissal by touching outside
        super.setFinishOnTouchOutside(false);
        // The full-screen layout is used when embedded, on a phone or when full screen is
        // required; the dialog layout is used only on tablets matching none of these. If no branch
        // matches, mRootView keeps its previous value.
        if (isEmbedded()
            || DeviceUtils.isPhone((Context) this)
            || DeviceUtils.shouldUseFullScreen(this)) {
            mRootView = super.getLayoutInflater().inflate(R.layout.activity_stack, null);
        } else if (DeviceUtils.isTablet(this)) {
            mRootView = super.getLayoutInflater().inflate(R.layout.activity_stack_dialog, null);
        }
        super.setContentView(mRootView);

        mActionBar = (ActionBarView) super.findViewById(R.id.action_bar);
        viewStub = (ViewStub) super.findViewById(R.id.view_stub);

        pushInitialFragment(savedInstanceState);

        // Phones are held in portrait unless a subclass overrides isOrientationFree to return
        // true.
        if (DeviceUtils.isPhone((Context) this) && !isOrientationFree()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    protected Fragment getStackFragment() {
        return findFragmentById(R.id.layout_stack);
    }

    /**
     * Subclasses return true to force the full-screen layout on any device.
     */
    protected boolean isEmbedded() {
        return false;
    }

    protected boolean isOrientationFree() {
        return false;
    }

    protected void pushInitialFragment(Bundle savedInstanceState) {
        // Pushes only on a fresh start; after recreation the fragment manager restores the stack,
        // so pushing again would add a duplicate.
        if (null == savedInstanceState) {
            final Intent intent = super.getIntent();
            if (null != intent) {
                final String clazzName = intent.getStringExtra("primary_fragment_clazz");
                final Bundle args = intent.getBundleExtra("primary_fragment_args");
                final String tag = intent.getStringExtra("primary_fragment_tag");

                // A missing or empty class name pushes nothing; args and tag may be null and are
                // passed through unchanged.
                if (!TextUtils.isEmpty(clazzName)) {
                    Fragment fragment = Fragment.instantiate(this, clazzName, args);
                    push(fragment, tag);
                }
            }
        }
    }

    public ActionBarView getActionBarView() {
        return mActionBar;
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.attachConfiguration();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mRootView may be null when onCreate took neither layout branch.
        if (mRootView != null) {
            DeviceUtils.hideSoftKeyboard(this, mRootView);
        }
    }

    @Override
    protected void onSystemBackStackChanged() {
        super.attachConfiguration();
    }

    @Override
    public void onBackPressed() {
        boolean intercept = false;
        // A BackInterceptor top fragment consumes the press by returning true from
        // shouldIntercept.
        Fragment stackFragment = getStackFragment();
        if (stackFragment instanceof BackInterceptor) {
            BackInterceptor interceptor = (BackInterceptor) stackFragment;
            intercept = interceptor.shouldIntercept();
        }

        if (!intercept) {
            FragmentManager fragmentManager = super.getSupportFragmentManager();
            if (fragmentManager != null) {
                // Pops only while more than one entry exists, so the last entry is never popped;
                // at one or zero entries the activity finishes instead.
                if (fragmentManager.getBackStackEntryCount() > 1) {
                    fragmentManager.popBackStackImmediate();
                } else {
                    super.finish();

                    // disable the exit transition animation
                    if (DeviceUtils.isTablet(this)) {
                        super.overridePendingTransition(0, 0);
                    }
                }
            }
        }
    }
}
