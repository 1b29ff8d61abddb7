package com.belrazo.binder.sdk;

/**
 * Set by the app to share a file's, page's or binder's public link itself; told too when the link could not be had.
 */
public interface ShareResourceCallback {
    void shareResource(String url, String itemId);

    void shareResourceFailed(int errorCode, String message);
}
