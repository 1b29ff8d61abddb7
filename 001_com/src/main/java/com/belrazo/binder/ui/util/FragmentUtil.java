/*
 * Static helpers wrap support-library FragmentTransaction calls that replace, add, remove, show
 * and hide fragments. Several of them use the layout_content_container view by default. The
 * addFragment and addFragmentById overloads fill in missing arguments and all end in
 * addFragmentByIdWithAnimation. Most methods log and return when fm is null. Most call
 * executePendingTransactions after committing, so the change is applied before they return.
 * addFragmentByTag, removeFragmentById and removeFragmentByTag leave their commit pending.
 */
package com.belrazo.binder.ui.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.util.Log;

public class FragmentUtil {

    public static final String NO_BACK_STACK = "noBackStack";
    public static final String ARGS_KEY_BACK_STACK_ENABLED = "backStackEnabled";

    private FragmentUtil() {
    }

    private static final String logTag = FragmentUtil.class.getSimpleName();

    /**
     * Replaces whatever is in layout_content_container and records the step under name on the back
     * stack, so Back restores the previous fragment. args are applied even when null. The plain
     * commit() throws if the host state has already been saved.
     */
    public static void navigateTo(FragmentManager fm, android.support.v4.app.Fragment fragment, String name, String tag, Bundle args) {
        if (null == fm) {
            Log.e(logTag, "navigateTo(), fm = null");
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        fragment.setArguments(args);
        ft.replace(R.id.layout_content_container, fragment, tag);
        ft.addToBackStack(name);
        ft.commit();
        fm.executePendingTransactions();
    }

    /**
     * Unlike navigateTo, this adds no back-stack entry and allows state loss. Arguments are set
     * only when both fragment and args are non-null.
     */
    public static void replaceFragmentById(FragmentManager fm, android.support.v4.app.Fragment fragment, Bundle args, String tag, int resId) {
        if (null == fm) {
            Log.e(logTag, "replaceFragmentById(), fm = null");
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        if (fragment != null && args != null) {
            fragment.setArguments(args);
        }
        ft.replace(resId, fragment, tag);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Returns null for a null fm or an empty tag instead of querying.
     */
    public static android.support.v4.app.Fragment findFragmentByTag(FragmentManager fm, String tag) {
        if (fm == null || TextUtils.isEmpty(tag)) {
            return null;
        }

        return fm.findFragmentByTag(tag);
    }

    /**
     * Requires a non-null fm, and removeFragmentById depends on this method too.
     */
    public static android.support.v4.app.Fragment findFragmentById(FragmentManager fm, int id) {
        return fm.findFragmentById(id);
    }

    public static void addFragment(FragmentManager fm, android.support.v4.app.Fragment fragment, Bundle args) {
        addFragment(fm, fragment, args, null);
    }

    public static void addFragment(FragmentManager fm, android.support.v4.app.Fragment fragment, Bundle args, String tag) {
        addFragmentById(fm, fragment, args, tag, R.id.layout_content_container);
    }


    /**
     * Adds the fragment with no container view, so it gets no place in the layout. The plain
     * commit is not run immediately and throws if state was already saved.
     */
    public static void addFragmentByTag(FragmentManager fm, android.support.v4.app.Fragment fragment, String tag) {
        if (null == fm) {
            Log.e(logTag, "addFragmentByTag(), fm = null");
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(fragment, tag);
        ft.commit();
    }

    public static void addFragmentById(FragmentManager fm, android.support.v4.app.Fragment fragment, Bundle args, String tag, int resId) {
        addFragmentByIdWithAnimation(fm, fragment, args, tag, resId, 0);
    }

    public static void addFragmentById(FragmentManager fm, android.support.v4.app.Fragment fragment, Bundle args, int resId) {
        addFragmentById(fm, fragment, args, null, resId);
    }

    public static void addFragmentById(FragmentManager fm, android.support.v4.app.Fragment fragment, int resId) {
        addFragmentById(fm, fragment, null, resId);
    }

    public static void removeFragmentById(FragmentManager fm, int resId) {
        android.support.v4.app.Fragment f = findFragmentById(fm, resId);
        if (f != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(f);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * A null fm or an empty tag makes findFragmentByTag return null, so nothing is removed.
     */
    public static void removeFragmentByTag(FragmentManager fm, String tag) {
        android.support.v4.app.Fragment f = findFragmentByTag(fm, tag);
        if (f != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(f);
            ft.commit();
        }
    }

    /**
     * All addFragment and addFragmentById overloads end here. An enterAnim of 0 or less skips
     * custom animations, and the exit animation is always set to none.
     */
    public static void addFragmentByIdWithAnimation(FragmentManager fm, android.support.v4.app.Fragment fragment, Bundle args, String tag, int resId, int enterAnim) {
        if (null == fm) {
            Log.e(logTag, "addFragmentById(), fm = null");
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();

        if (enterAnim > 0) {
            ft.setCustomAnimations(enterAnim, 0);
        }

        if (args != null) {
            fragment.setArguments(args);
        }

        // A null tag takes the untagged add, so the fragment can later be found only by container
        // id.
        if (tag == null) {
            ft.add(resId, fragment);
        } else {
            ft.add(resId, fragment, tag);
        }

        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    public static void showFragmentWithAnimation(FragmentManager fm, android.support.v4.app.Fragment fragment, int enterAnim) {
        if (null == fm) {
            Log.e(logTag, "showFragmentWithAnimation(), fm = null");
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();

        if (enterAnim > 0) {
            ft.setCustomAnimations(enterAnim, 0);
        }
        ft.show(fragment);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    public static void hideFragmentWithAnimation(FragmentManager fm, android.support.v4.app.Fragment fragment, int exitAnim) {
        if (null == fm) {
            Log.e(logTag, "hideFragmentWithAnimation(), fm = null");
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();

        if (exitAnim > 0) {
            ft.setCustomAnimations(0, exitAnim);
        }

        ft.hide(fragment);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    public static void addAndHideFragment(FragmentManager fm, android.support.v4.app.Fragment fragment, Bundle args, String tag, int resId) {
        if (null == fm) {
            Log.e(logTag, "hideFragmentWithAnimation(), fm = null");
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();

        if (args != null) {
            fragment.setArguments(args);
        }

        if (tag == null) {
            ft.add(resId, fragment);
        } else {
            ft.add(resId, fragment, tag);
        }

        // Hiding in the same transaction as the add attaches the fragment without showing it, and
        // showFragmentWithAnimation can reveal it later.
        ft.hide(fragment);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }
}
