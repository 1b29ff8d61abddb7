package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.model.entity.BinderPage;

/**
 * Loads a web page for its view. The page subscription ends with the view, in onViewDestroy.
 */
public interface WebPagePresenter {
    void initialize(BinderPage binderPage);

    void onViewCreate(WebPageView view);

    void onViewDestroy();
}
