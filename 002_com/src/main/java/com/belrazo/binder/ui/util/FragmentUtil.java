/*
 * Static helpers that build and commit support-library fragment transactions on a FragmentManager
 * the caller passes in. Most entry points log and return when the manager is null. Several call
 * executePendingTransactions after committing, so the change is applied before the method returns
 * and a lookup right after can see the fragment. The addFragment and addFragmentById overloads all
 * end in addFragmentByIdWithAnimation with animation 0, filling in the shared content container or
 * a null tag.
 */
package com.belrazo.binder.ui.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

/**
 * A utility class for fragments.
 */
public class FragmentUtil {

    private static final String logTag = "FragmentUtil";

    public static final String ARGS_KEY_BACK_STACK_ENABLED = "backStackEnabled";
    public static final String NO_BACK_STACK = "noBackStack";

    private FragmentUtil() {
    }

    /**
     * Swaps whatever is in the shared content container for fragmentNew, tagged with title, and
     * records it on the back stack under backStackTag so Back restores the previous fragment.
     * Arguments are set even when args is null, and the plain commit throws IllegalStateException
     * if the activity has already saved its state.
     */
    public static void navigateTo(FragmentManager fm, Fragment fragmentNew, String backStackTag, String title, Bundle args) {
        if (fm == null) {
            Log.e(logTag, "navigateTo(), fm = null");
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        fragmentNew.setArguments(args);
        ft.replace(R.id.layout_content_container, fragmentNew, title);
        ft.addToBackStack(backStackTag);
        ft.commit();
        fm.executePendingTransactions();
    }

    /**
     * Replaces the contents of container id with no back-stack entry, so Back does not undo it;
     * arguments are set only when both the fragment and args are non-null.
     */
    public static void replaceFragmentById(FragmentManager fm, Fragment fragmentNew, Bundle args, String tag, int id) {
        if (fm == null) {
            Log.e(logTag, "replaceFragmentById(), fm = null");
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        if (null != fragmentNew && null != args) {
            fragmentNew.setArguments(args);
        }
        ft.replace(id, fragmentNew, tag);
        // Allowing state loss lets the replace go through after onSaveInstanceState, but it may be
        // lost if the activity is then recreated.
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Finds fragment by tag
     *
     * @param fm  Fragment manager.
     * @param tag Fragment tag.
     * @return The fragment, or {@code null} if not found.
     */
    public static Fragment findFragmentByTag(FragmentManager fm, String tag) {
        // A null manager or a null or empty tag returns null without a lookup.
        if (null == fm || TextUtils.isEmpty(tag)) {
            return null;
        }

        return fm.findFragmentByTag(tag);
    }

    public static Fragment findFragmentById(FragmentManager fm, int id) {
        // fm is dereferenced directly, so it must be non-null here.
        return fm.findFragmentById(id);
    }

    /**
     * It is possible to add multiple fragments with different tag into the same container.
     */
    public static void addFragment(FragmentManager fm, Fragment fragmentNew, Bundle args) {
        addFragment(fm, fragmentNew, args, null);
    }

    /**
     * It is possible to add multiple fragments with different tag into the same container.
     */
    public static void addFragment(FragmentManager fm, Fragment fragmentNew, Bundle args, String tag) {
        addFragmentById(fm, fragmentNew, args, tag, R.id.layout_content_container);
    }

    /**
     * With no container the fragment has no place in the layout and is reachable only by tag; the
     * commit is not executed at once, so an immediate lookup may miss it.
     */
    public static void addFragmentByTag(FragmentManager fm, Fragment fragmentNew, String tag) {
        if (fm == null) {
            Log.e(logTag, "addFragmentByTag(), fm = null");
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(fragmentNew, tag);
        ft.commit();
    }

    /**
     * It is possible to add multiple fragments with different tag into the same container.
     */
    public static void addFragmentById(FragmentManager fm, Fragment fragmentNew, Bundle args, String tag, int id) {
        addFragmentByIdWithAnimation(fm, fragmentNew, args, tag, id, 0);
    }

    public static void addFragmentById(FragmentManager fragmentManager, Fragment newFragment, Bundle args, int fragment_container) {
        addFragmentById(fragmentManager, newFragment, args, null, fragment_container);
    }

    public static void addFragmentById(FragmentManager fragmentManager, Fragment newFragment, int fragment_container) {
        addFragmentById(fragmentManager, newFragment, null, fragment_container);
    }

    /**
     * An empty container is a no-op; the removal is queued rather than run at once, and it
     * tolerates saved state.
     */
    public static void removeFragmentById(FragmentManager fragmentManager, int id) {
        Fragment fragment = findFragmentById(fragmentManager, id);
        if (null != fragment) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Unlike removeFragmentById this commits strictly, so it throws after state is saved.
     */
    public static void removeFragmentByTag(FragmentManager fragmentManager, String tag) {
        Fragment fragment = findFragmentByTag(fragmentManager, tag);
        if (null != fragment) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(fragment);
            ft.commit();
        }
    }

    /**
     * It is possible to add multiple fragments with different tag into the same container.
     */
    public static void addFragmentByIdWithAnimation(FragmentManager fm, Fragment fragmentNew, Bundle args, String tag, int id, int animationId) {
        // A positive animationId becomes the enter animation with no exit animation; 0 or a
        // negative value skips animations. Adding keeps existing fragments in container id, so
        // several can stack there.
        if (fm == null) {
            Log.e(logTag, "addFragmentById(), fm = null");
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        if (animationId > 0) {
            ft.setCustomAnimations(animationId, 0);
        }
        if (null != args) {
            fragmentNew.setArguments(args);
        }
        // An untagged fragment can later be found only by its container id.
        if (null == tag) {
            ft.add(id, fragmentNew);
        } else {
            ft.add(id, fragmentNew, tag);
        }
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    public static void showFragmentWithAnimation(FragmentManager fm, Fragment fragmentNew, int animationId) {
        if (fm == null) {
            Log.e(logTag, "showFragmentWithAnimation(), fm = null");
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        if (animationId > 0) {
            ft.setCustomAnimations(animationId, 0);
        }
        ft.show(fragmentNew);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    public static void hideFragmentWithAnimation(FragmentManager fm, Fragment fragmentNew, int animationId) {
        if (fm == null) {
            Log.e(logTag, "hideFragmentWithAnimation(), fm = null");
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        if (animationId > 0) {
            // When hiding, the animation goes in the exit slot, the reverse of
            // showFragmentWithAnimation.
            ft.setCustomAnimations(0, animationId);
        }
        ft.hide(fragmentNew);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Adding and hiding in one transaction leaves the fragment attached but not shown until it is
     * revealed, for example by showFragmentWithAnimation.
     */
    public static void addAndHideFragment(FragmentManager fm, Fragment fragmentNew, Bundle args, String tag, int id) {
        if (fm == null) {
            Log.e(logTag, "hideFragmentWithAnimation(), fm = null");
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        if (null != args) {
            fragmentNew.setArguments(args);
        }
        if (null == tag) {
            ft.add(id, fragmentNew);
        } else {
            ft.add(id, fragmentNew, tag);
        }
        ft.hide(fragmentNew).commitAllowingStateLoss();
        fm.executePendingTransactions();
    }
}
