/*
 * Hosts a stack of fragments inside a layout chosen for the device: a full-screen stack, or a
 * dialog-style stack on tablets in portrait. On a fresh start, onCreate inflates the layout and
 * binds the action bar and view stub. It then pushes the primary fragment named by the launching
 * intent's extras. Back presses go first to the top fragment at R.id.layout_stack; otherwise they
 * pop the back stack or finish the activity. attachConfiguration is reapplied on resume and
 * whenever the system back stack changes.
 */
package com.belrazo.binder.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.ViewStub;

import com.belrazo.binder.R;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class MXStackActivity extends DialogStackActivity {
    private static final String logTag = MXStackActivity.class.getSimpleName();

    protected ViewStub viewStub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the activity open when the user touches outside its window.
        super.setFinishOnTouchOutside(false);
        // The order matters: the translucent, phone and landscape checks come first. So a tablet
        // in landscape, or a translucent subclass, still gets the full-screen layout, and only a
        // non-translucent tablet in portrait reaches the dialog layout.
        if (this.isTranslucent() || AndroidUtils.isPhone(this) || AndroidUtils.isLandscape(this)) {
            contentView = super.getLayoutInflater().inflate(R.layout.activity_stack, null);

        } else if (AndroidUtils.isTablet(this)) {// dialog
            contentView = super.getLayoutInflater().inflate(R.layout.activity_stack_dialog, null);
        }
        super.setContentView(contentView);

        actionBarView = (ActionBarView) super.findViewById(R.id.action_bar);
        viewStub = (ViewStub) super.findViewById(R.id.view_stub);

        prepareAlertDialog(savedInstanceState);

        // Phones keep portrait orientation unless landscape is allowed
        if (AndroidUtils.isPhone(this)) {
            // Subclasses opt out of the portrait lock by overriding isLandscapeAllowed; tablets
            // are never locked here.
            if (!isLandscapeAllowed()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    protected Fragment getPrimaryFragment() {
        // The fragment currently shown in the stack container; onBackPressed treats it as the top
        // of the stack.
        return findFragmentById(R.id.layout_stack);
    }

    public void popToRoot() {
        FragmentManager fm = getSupportFragmentManager();
        int fragmentCount = fm.getBackStackEntryCount();
        // Pops one entry fewer than the count read before the loop, so the root entry stays: with
        // 4 entries, pop runs 3 times; with 0 or 1 entries nothing happens.
        if (fragmentCount > 1) {
            for (int i = 1; i < fragmentCount; i++) {
                pop();
            }
        }
    }

    /**
     * Hook for subclasses; returning true forces the full-screen layout on tablets as well.
     */
    protected boolean isTranslucent() {
        return false;
    }

    /**
     * Hook for subclasses; it is only consulted on phones.
     */
    protected boolean isLandscapeAllowed() {
        return false;
    }

    protected void prepareAlertDialog(Bundle savedInstanceState) {
        // Only on a fresh start: after recreation the fragment manager restores the stack itself,
        // and pushing again would add a duplicate primary fragment.
        if (savedInstanceState != null)
            return;

        Intent intent = super.getIntent();
        if (intent != null) {
            String clazzName = intent.getStringExtra("primary_fragment_clazz");
            Bundle args = intent.getBundleExtra("primary_fragment_args");
            String tag = intent.getStringExtra("primary_fragment_tag");

            // No class name in the intent means no primary fragment is pushed; the args bundle and
            // tag may be null and are passed through as they are.
            if (TextUtils.isEmpty(clazzName))
                return;

            super.push(Fragment.instantiate(this, clazzName, args), tag);
        }
    }

    public ActionBarView getActionBarView() {
        return this.actionBarView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.attachConfiguration();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // contentView stays null if onCreate matched neither layout branch, hence the check before
        // hiding the keyboard.
        if (contentView != null) {
            AndroidUtils.hideKeyboard(this, contentView);
        }
    }

    @Override
    protected void onSystemBackStackChanged() {
        super.attachConfiguration();

    }

    /**
     * Handle back key event. find top fragment and let the top to handle back key event. If the top fragment not handle
     * the back key event, then pop the top fragment.
     */
    @Override
    public void onBackPressed() {
        boolean isHandled = false;
        Fragment top = this.getPrimaryFragment();
        if (top instanceof BackPressListener) {
            // A listener that returns true has consumed the back press, so nothing is popped or
            // finished.
            isHandled = ((BackPressListener) top).handleBack();
        }

        if (!isHandled) {
            FragmentManager mgr = super.getSupportFragmentManager();
            if (mgr != null) {
                // The primary fragment is itself a back stack entry, so popping only happens while
                // more than one entry remains; the last entry finishes the activity instead.
                if (mgr.getBackStackEntryCount() > 1) {// first item is also stack item
                    mgr.popBackStackImmediate();
                } else {
                    // finish activity
                    super.finish();
                    if (AndroidUtils.isTablet(this)) {
                        super.overridePendingTransition(0, 0); // remove activity's entering and exiting animation
                    }
                }
            }
        }
    }
}
