/*
 * Chooses what a web page UI shows from the page's type and drives that UI through the loading
 * steps. setPage stores the page and opens it through a new PageElementManager, with this object
 * as the document listener. attachView stores the UI. Both attachView and the sync-completed
 * callback run loadByType, which acts only once both page and view are set. detach drops the
 * controller and the view, so any download callbacks that arrive later do nothing.
 */
package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.entity.Entity;
import com.belrazo.binder.entity.PageEntity;
import com.belrazo.binder.entity.ResourceElement;
import com.belrazo.binder.todo.DocumentController;
import com.belrazo.binder.todo.PageElementManager;

import java.util.List;

public final class WebPagePresenterImpl implements DocumentController.DocumentListener, WebPagePresenter {
    private WebPageUi view;
    private PageEntity page;
    private DocumentController documentController;

    @Override
    public final void setPage(PageEntity page) {
        this.page = page;
        documentController = new PageElementManager();
        // Passing this as the listener is what lets onSyncCompleted trigger loadByType later.
        documentController.openPage(this.page,this);
        documentController.release();
    }

    @Override
    public final void attachView(WebPageUi view) {
        this.view = view;
        loadByType();
    }
    
    /**
     * Does nothing without a page or a view. Page types other than 60 and 20 load nothing.
     */
    private void loadByType(){
        if (page != null && view != null) {
            switch (page.getPageType()) {
                // Type 60 is a remote address, so the page URL is handed to the view with the
                // remote flag true.
                case 60:
                    view.load(page.getUrl(), true);
                    break;
                case 20:
                    // The progress layer is shown before the fetch starts, and both onSuccess and
                    // onError hide it again.
                    view.onShow();
                    page.fetchVector(new Entity.DownloadListener2() {
                        @Override
                        public void onSuccess(String localPath) {
                            // The view is checked on every callback because detach may have
                            // cleared it while the fetch was still running.
                            if (view != null) {
                                view.onHide();
                                view.loadWebDoc(localPath);
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            if (view != null) {
                                view.onHide();
                            }
                        }

                        @Override
                        public void onProgress(long downloaded, long total) {
                            if (view != null) {
                                view.onPageScrolled((int) downloaded, (int) total);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void detach() {
        if (documentController != null) {
            // The controller reference is cleared after reload, so calling detach again skips this
            // block.
            documentController.reload();
            documentController = null;
        }
        view = null;
    }

    @Override
    public void onDocumentsAdded(List<ResourceElement> list) {

    }

    @Override
    public void onDocumentsUpdated(List<ResourceElement> list) {

    }

    @Override
    public void onDocumentsDeleted(List<ResourceElement> list) {

    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onSyncCompleted() {
        // A finished sync retries loading, which covers a view that was attached before the sync
        // completed.
        loadByType();
    }

    @Override
    public void onFileOrderChanged() {

    }

    @Override
    public void onPageOrderChanged() {

    }

    @Override
    public void onSyncFailed() {

    }
}
