package com.belrazo.binder.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrazo.binder.R;

/**
 * Adds, finds, replaces and removes fragments in a container of a fragment manager.
 */
public class FragmentUtils {

    /** Adds the fragment, with its arguments (may be null), to the container. */
    public static void addFragment(FragmentManager fm, Fragment fragment, Bundle args, int containerId) {
        if (args != null) {
            fragment.setArguments(args);
        }
        fm.beginTransaction().add(containerId, fragment).commitAllowingStateLoss();
    }

    /**
     * Adds the fragment, with its arguments (may be null), to the screen's content container
     * (layout_content_container, where its callers look it up again).
     */
    public static void addFragment(FragmentManager fm, Fragment fragment, Bundle args) {
        addFragment(fm, fragment, args, R.id.layout_content_container);
    }

    /** Puts the fragment, with its arguments (may be null), in place of what the container holds. */
    public static void replaceFragment(FragmentManager fm, Fragment fragment, Bundle args, int containerId) {
        if (args != null) {
            fragment.setArguments(args);
        }
        fm.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
    }

    public static Fragment findFragment(FragmentManager fm, int containerId) {
        return fm.findFragmentById(containerId);
    }

    public static Fragment findFragmentByTag(FragmentManager fm, String tag) {
        return fm.findFragmentByTag(tag);
    }

    /** Removes what the container holds, if anything. */
    public static void removeFragment(FragmentManager fm, int containerId) {
        remove(fm, fm.findFragmentById(containerId));
    }

    /** Removes the fragment of that tag, if there is one. */
    public static void removeFragment(FragmentManager fm, String tag) {
        remove(fm, fm.findFragmentByTag(tag));
    }

    private static void remove(FragmentManager fm, Fragment fragment) {
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
}
