/*
 * Media page callbacks through which the presenter asks for a download or an open.
 */
package com.belrazo.binder.ui.page.media;

import com.belrazo.binder.ui.page.PageEventListener;

public interface MediaPageView extends PageEventListener {
    void requestDownload(String url, String name);
    void requestOpen(String url);
}
