/*
 * Presenter contract for a web page: give it a page, attach a UI to show it in, and detach it
 * before teardown.
 */
package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.entity.PageEntity;

public interface WebPagePresenter {
    /**
     * 设置page，设置当前的网页内容；
     */
    void setPage(PageEntity page);

    /**
     * 设置pageView，给页面可以设置显示内容
     */
    void attachView(WebPageUi pageUi);

    /**
     * 页面将要去销毁了，给presenter处理一些整理，避免空指针异常等；
     */
    void detach();
}
