/*
 * Presenter for media pages that keeps the bound page, the attached view and a cached media URL.
 * bindPage stores the page and registers the presenter on the EventBus, and it must come before
 * attachView, which throws IllegalStateException without a page. The first attach fetches the page
 * background and reports progress and completion to the view. A success stores the URL so later
 * attaches reuse it without fetching again. Every callback checks the view for null because
 * detachView may have run. onPlayClicked picks a download or an open request from the page type.
 */
package com.belrazo.binder.ui.page.media;

import com.belrazo.binder.entity.Entity;
import com.belrazo.binder.entity.PageEntity;
import com.belrazo.binder.ui.message.EventBus;

import org.apache.commons.lang3.StringUtils;

public class MediaPagePresenterImpl implements MediaPagePresenter {
    MediaPageView view;
    /**
     * The {@link PageEntity} model to bind.
     */
    private PageEntity page;
    /**
     * Empty until a fetch succeeds. An error leaves it empty, so the next attach starts a new
     * fetch.
     */
    String mediaUrl;

    static {
        MediaPagePresenterImpl.class.getSimpleName();
    }

    @Override
    public final void bindPage(PageEntity model) {
        this.page = model;
        EventBus.getInstance().register(this);
    }

    @Override
    public final void unregisterBus() {
        EventBus.getInstance().unregister(this);
    }

    @Override
    public final void onPlayClicked() {
        if (page != null) {
            String url = page.getVectorUrl();
            // Types 30 and 70 request a download named by the vector resource name, type 40
            // requests an open, and any other type does nothing.
            switch (page.getPageType()) {
                case 30:
                case 70:
                    view.requestDownload(url, page.getVectorResourceName());
                    return;
                case 40:
                    view.requestOpen(url);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void detachView() {
        view = null;
    }

    @Override
    public final void attachView(Object view) {
        final MediaPageView v = (MediaPageView)view;
        if (page == null) {
            throw new IllegalStateException();
        }
        this.view = v;
        // StringUtils.isEmpty is true for null or "", so only a stored non-empty URL skips the
        // fetch.
        if (StringUtils.isEmpty(mediaUrl)) {
            this.view.onShow();
            page.fetchBackground(new Entity.DownloadListener2() {
                @Override
                public void onSuccess(final String mediaUrl) {
                    // The URL is cached even if the view has been detached, so the next attach
                    // shows it at once.
                    MediaPagePresenterImpl.this.mediaUrl = mediaUrl;
                    if (MediaPagePresenterImpl.this.view != null) {
                        MediaPagePresenterImpl.this.view.onHide();
                        MediaPagePresenterImpl.this.view.onTextUpdated(mediaUrl);
                    }
                }
                @Override
                public void onError(int error_code, String error_msg) {
                    if (MediaPagePresenterImpl.this.view != null) {
                        MediaPagePresenterImpl.this.view.onHide();
                    }
                }

                @Override
                public void onProgress(long done, long total) {
                    if (MediaPagePresenterImpl.this.view != null) {
                        // done and total are narrowed to int for the action layer's progress.
                        MediaPagePresenterImpl.this.view.onPageScrolled((int) done, (int) total);
                    }
                }
            });
        } else {
            this.view.onTextUpdated(mediaUrl);
        }
    }
}
