/*
 * Presenter contract for image pages that joins the annotation API and page callbacks with play,
 * context setting and media loading.
 */
package com.belrazo.binder.ui.page.element;

import android.content.Context;

import com.belrazo.binder.ui.annotation.pageview.callback.AnnotationApi;
import com.belrazo.binder.ui.page.PageCallback;

public interface ImagePagePresenter extends AnnotationApi, PageCallback<ImagePageView> {
    void play();

    void setContext(Context context);

    void loadMedia();
}
