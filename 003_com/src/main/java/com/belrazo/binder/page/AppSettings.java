package com.belrazo.binder.page;

/**
 * Page-wide settings read by PageFragment: while locked, the page's scroll views don't intercept
 * touches, so the page content gets them. Nothing in this client locks it, so it stays unlocked.
 */
public class AppSettings {

    private static AppSettings instance = new AppSettings();

    private boolean locked = false;

    public static AppSettings getInstance() {
        return instance;
    }

    public boolean isLocked() {
        return locked;
    }
}
