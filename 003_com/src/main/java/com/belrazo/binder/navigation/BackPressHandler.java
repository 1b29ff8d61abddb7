package com.belrazo.binder.navigation;

/**
 * The app-wide back press handler PageViewLauncher asks before finishing: it says whether the
 * back press was consumed outside the page view. No part of the older client hands it a back
 * press of its own, so it consumes none and the page view finishes as usual.
 */
public class BackPressHandler {

    private static final BackPressHandler instance = new BackPressHandler();

    private BackPressHandler() {
    }

    public static BackPressHandler getInstance() {
        return instance;
    }

    public boolean handleBackPressed() {
        return false;
    }
}
