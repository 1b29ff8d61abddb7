/*
 * Forwards the outcome of a search inside one binder to the presenter's view, tagging it with the
 * binder held by the InBinderLoadCallback it was built from. The view is read from the presenter
 * when the result arrives, so results that come in after onViewDestroy are dropped.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.interactor.BinderSearchInteractor;

import java.util.List;

class BinderSearchResultCallback implements BinderSearchInteractor.OnSearchCallback {
    final InBinderLoadCallback loadCallback;

    BinderSearchResultCallback(InBinderLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onSearchRequestSuccess(List<BinderFeed> feeds, List<BinderPage> pages, List<BinderFile> files, List<BinderTodo> todos, String keyword) {
        if (loadCallback.presenter.view != null) {
            loadCallback.presenter.view.onBinderSearchRequestSuccess(feeds, pages, files, todos, loadCallback.binder, keyword);
        }

    }

    @Override
    public void onSearchRequestFailed(int errorCode, String errorMessage) {
        // On failure the keyword comes from the presenter, which a later search() may have
        // replaced or cleanup() may have set to null. The success path instead passes the keyword
        // reported with the result.
        if (loadCallback.presenter.view != null) {
            loadCallback.presenter.view.onBinderSearchRequestFailed(errorCode, errorMessage, loadCallback.binder, loadCallback.presenter.keyword);
        }
    }
}
