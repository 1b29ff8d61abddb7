/*
 * Presenter for PDF pages that downloads the page's vector file, reports progress to the view, and
 * passes the local path with the page rotation to showBackground. initialize must run before
 * onViewCreate. It also subscribes a page profile interactor whose page-updated callback re-sends
 * the cached path, while the other interactor callbacks do nothing. cleanup releases the
 * interactor, and onViewDestroy detaches the view so late download callbacks are dropped.
 */
package com.belrazo.binder.ui.page.pdf;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;

import java.util.List;

public class PdfPagePresenterImpl implements PdfPagePresenter, PageProfileInteractor.OnBinderPageCallback {
    private BinderPage page;
    private PdfPageView view;
    /**
     * Set by the download callback and reused by onPageUpdated; null until a download completes.
     */
    private String vectorPath;
    private PageProfileInteractor interactor;

    public PdfPagePresenterImpl() {
    }

    @Override
    public void initialize(BinderPage page) {
        this.page = page;
        // The page field falls back to a new empty BinderPage, while the interactor below receives
        // the argument as it was passed.
        if (page == null) {
            this.page = new BinderPage();
        }

        PageProfileInteractorImpl it = new PageProfileInteractorImpl();
        it.init(page, this);
        interactor = it;
        // Subscribing here means onPageUpdated can fire before a view is attached, which is why it
        // checks for a null view.
        interactor.subscribe();
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void onViewCreate(PdfPageView view) {
        this.view = view;
        // Progress is shown before the download starts; completion and error both hide it if the
        // view is still attached.
        view.showProgress();
        // Without a prior initialize the page is null and no download starts.
        if (page != null) {
            page.downloadVectorPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onComplete(String binderId, String pdfPath) {
                    vectorPath = pdfPath;
                    // The presenter's view field is read rather than the parameter, so a view
                    // destroyed during the download receives nothing.
                    if (PdfPagePresenterImpl.this.view != null) {
                        PdfPagePresenterImpl.this.view.hideProgress();

                        // The rotation is reduced modulo 360, e.g. 450 gives 90; a negative
                        // rotation stays negative because Java's remainder keeps the sign of the
                        // dividend.
                        int rotation = (int) (page.getRotation() % 360);
                        PdfPagePresenterImpl.this.view.showBackground(pdfPath, rotation);
                    }
                }

                @Override
                public void onError(String binderId, int errCode, String errMsg) {
                    if (PdfPagePresenterImpl.this.view != null) {
                        PdfPagePresenterImpl.this.view.hideProgress();
                    }
                }

                @Override
                public void onProgressUpdate(String binderId, long pro, long total) {
                    if (PdfPagePresenterImpl.this.view != null) {
                        // The byte counts are narrowed to int for the view.
                        PdfPagePresenterImpl.this.view.setProgress((int) pro, (int) total);
                    }
                }
            });
        }
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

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
        // Re-shows the background only when a view is attached, the page type is non-zero and the
        // annotation manager's sign stage is 0; vectorPath is still null if the download has not
        // finished.
        if (view != null && page.getType() != 0 && AnnotationDataMgr.getInstance().getSignStage() == 0) {
            int rotation = (int) (page.getRotation() % 360);
            view.showBackground(vectorPath, rotation);
        }
    }

    @Override
    public void onPageVectorUpdated() {

    }

    @Override
    public void onPageDeleted() {

    }

    @Override
    public void onPageCommentsCreated(List<BinderComment> commentList) {

    }

    @Override
    public void onPageCommentsUpdated(List<BinderComment> commentList) {

    }

    @Override
    public void onPageCommentsDeleted(List<BinderComment> commentList) {

    }

    @Override
    public void onPositionCommentsCreated(List<BinderPositionComment> commentList) {

    }

    @Override
    public void onPositionCommentsUpdated(List<BinderPositionComment> commentList) {

    }

    @Override
    public void onPositionCommentsDeleted(List<BinderPositionComment> commentList) {

    }

    @Override
    public void onPageActivitiesCreated(List<BinderFeed> binderFeedList) {

    }

    @Override
    public void onPageActivitiesUpdated(List<BinderFeed> binderFeedList) {

    }

    @Override
    public void onPageActivitiesDeleted(List<BinderFeed> binderFeedList) {

    }
}
