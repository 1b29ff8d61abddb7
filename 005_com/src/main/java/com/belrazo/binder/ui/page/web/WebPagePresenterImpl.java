/*
 * Decides how a binder page is shown in a WebPageView. initialize() stores the page and subscribes
 * a page interactor that reports changes back through the callbacks here. onViewCreate() attaches
 * the view and loads, and onViewDestroy() ends the subscription and detaches. loadPage returns
 * without effect while either the page or the view is missing, and a vector update is the only
 * interactor callback that reloads.
 */
package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;

import java.util.List;

public class WebPagePresenterImpl implements WebPagePresenter, PageProfileInteractor.OnBinderPageCallback {

    private WebPageView view;
    private BinderPage binderPage;
    private PageProfileInteractor interactor;

    /**
     * URL pages load their address directly. Web pages with an original resource are shown through
     * showWebEmail with the vector URL; otherwise the vector file is downloaded with progress
     * shown and then opened with showWebDoc. Other page types show nothing.
     */
    private void loadPage() {
        if (binderPage != null && view != null) {
            switch (binderPage.getType()) {
                case Constants.BinderPageType.PAGE_TYPE_URL:
                    view.showWebContent(binderPage.getUrl(), true);
                    break;
                case Constants.BinderPageType.PAGE_TYPE_WEB:
                    if(binderPage.getOriginalResource()!=null){
                        view.showWebEmail(binderPage.getVectorUrl());
                    } else {
                        view.showProgress();
                        binderPage.downloadVectorPath(new EntityBase.OnDownloadListener() {
                            @Override
                            public void onComplete(String s, String path) {
                                // Each download callback checks the view, because onViewDestroy
                                // may have cleared it while the download ran.
                                if (view != null) {
                                    view.hideProgress();
                                    view.showWebDoc(path);
                                }
                            }

                            @Override
                            public void onError(String s, int errorCode, String message) {
                                if (view != null) {
                                    // On error only the progress indicator is hidden and no
                                    // content is shown.
                                    view.hideProgress();
                                }
                            }

                            @Override
                            public void onProgressUpdate(String s, long progress, long max) {
                                if (view != null) {
                                    view.setProgress((int) progress, (int) max);
                                }
                            }
                        });
                    }
                    break;
            }
        }
    }

    @Override
    public void initialize(BinderPage binderPage) {
        this.binderPage = binderPage;
        // Each call creates and subscribes a new interactor with this presenter as its callback.
        interactor = new PageProfileInteractorImpl();
        interactor.init(this.binderPage, this);
        interactor.subscribe();
    }

    @Override
    public void onViewCreate(WebPageView view) {
        this.view = view;
        loadPage();
    }

    @Override
    public void onViewDestroy() {
        // Ending the subscription and clearing the view stop later callbacks from reaching a
        // detached view. A second call finds no interactor to clean up, and the stored page is
        // kept.
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        this.view = null;
    }

    /**
     * Element, comment, page and activity changes are ignored here; the web content is reloaded
     * only through onPageVectorUpdated.
     */
    @Override
    public void onPageElementsCreated(List<BinderPageElement> elements) {

    }

    @Override
    public void onPageElementsUpdated(List<BinderPageElement> elements) {

    }

    @Override
    public void onPageElementsDeleted(List<BinderPageElement> elements) {

    }

    @Override
    public void onPageUpdated() {

    }

    @Override
    public void onPageVectorUpdated() {
        // A new vector version reloads through the same path as the first load, including the
        // download branch for web pages.
        loadPage();
    }

    @Override
    public void onPageDeleted() {

    }

    @Override
    public void onPageCommentsCreated(List<BinderComment> list) {

    }

    @Override
    public void onPageCommentsUpdated(List<BinderComment> list) {

    }

    @Override
    public void onPageCommentsDeleted(List<BinderComment> list) {

    }

    @Override
    public void onPositionCommentsCreated(List<BinderPositionComment> list) {

    }

    @Override
    public void onPositionCommentsUpdated(List<BinderPositionComment> list) {

    }

    @Override
    public void onPositionCommentsDeleted(List<BinderPositionComment> list) {

    }

    @Override
    public void onPageActivitiesCreated(List<BinderFeed> list) {

    }

    @Override
    public void onPageActivitiesUpdated(List<BinderFeed> list) {

    }

    @Override
    public void onPageActivitiesDeleted(List<BinderFeed> list) {

    }
}
