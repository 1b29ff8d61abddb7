package com.belrazo.binder.ui.common;

/**
 * URI schemes of local images: wrap puts the scheme before a path.
 */
public enum Scheme {
    FILE("file"),
    ANDROID_RESOURCE("android.resource");

    private final String prefix;

    Scheme(String scheme) {
        this.prefix = scheme + "://";
    }

    /**
     * "path" becomes "file://path" (or "android.resource://path").
     */
    public String wrap(String path) {
        return prefix + path;
    }
}
