// Stand-in for the Radaee PDF SDK, which no registry serves: a plain PDF engine that reads the
// page count and page sizes of a file and renders blank (white) pages.
package com.radaee.util;

public final class RadaeePluginCallback {
    private static final RadaeePluginCallback INSTANCE = new RadaeePluginCallback();

    private RadaeePluginCallback() {
    }

    public static RadaeePluginCallback getInstance() {
        return INSTANCE;
    }

    public void willShowReader() {
    }

    public void didShowReader() {
    }

    public void willCloseReader() {
    }

    public void didCloseReader() {
    }
}
