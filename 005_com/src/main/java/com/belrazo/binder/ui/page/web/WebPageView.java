package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.ui.page.PageView;

/**
 * A page that shows a web address, an email or a web document.
 */
public interface WebPageView extends PageView {
    void showWebContent(String content, boolean url);

    void showWebEmail(String content);

    void showWebDoc(String path);
}
