/*
 * Generic callback binding a model and a page, plus show and hide notifications.
 */
package com.belrazo.binder.ui.page;

import com.belrazo.binder.entity.PageEntity;

public interface PageCallback<T> {

    void bindModel(T model);

    void bindPage(PageEntity page);

    void onShow();

    void onHide();
}
