package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.entity.BinderPage;

/**
 * Presenter of one page container. initialize subscribes to the page, the view is attached with
 * onViewCreate and detached with onViewDestroy, and cleanup drops the subscription.
 */
public interface PagePresenter<V> {
    void initialize(BinderPage binderPage);

    void cleanup();

    void onViewCreate(V view);

    void onViewDestroy();
}
