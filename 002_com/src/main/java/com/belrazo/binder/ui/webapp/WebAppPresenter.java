package com.belrazo.binder.ui.webapp;

import com.belrazo.core.webapp.WebAppManager;

/**
 * Hands a web app pane the page it loads; the manager is the signed-in user's side of that web
 * app.
 */
public class WebAppPresenter {

    private final WebAppContract.ViewData viewData;
    private final WebAppManager webAppManager;
    private WebAppContract.View view;

    public WebAppPresenter(WebAppContract.ViewData viewData, WebAppManager webAppManager) {
        this.viewData = viewData;
        this.webAppManager = webAppManager;
    }

    public void setView(WebAppContract.View view) {
        this.view = view;
        view.setPresenter(this);
        view.showViewData(viewData);
    }

    public WebAppManager getWebAppManager() {
        return webAppManager;
    }
}
