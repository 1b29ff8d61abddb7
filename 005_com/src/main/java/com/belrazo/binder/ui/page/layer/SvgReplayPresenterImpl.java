/*
 * Presents a page's elements to a replay view. initialize builds a PageProfileInteractorImpl for
 * the page and registers this object as its page-change callback. onViewCreate then subscribes to
 * the interactor's element list and passes each completed result to the attached view. The view
 * reference is the only state shared between the lifecycle calls and the asynchronous callbacks,
 * and onViewDestroy clears it so that late results are dropped. initialize has to run before
 * onViewCreate.
 */
package com.belrazo.binder.ui.page.layer;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SvgReplayPresenterImpl implements SvgReplayPresenter, PageProfileInteractor.OnBinderPageCallback {
    private final static Logger logger = LoggerFactory.getLogger(SvgReplayPresenterImpl.class);

    /**
     * Set only between onViewCreate and onViewDestroy, and null otherwise; callbacks check it
     * before using it.
     */
    private SvgReplayView mView;

    /**
     * Created in initialize, so initialize has to run before onViewCreate dereferences it.
     */
    private PageProfileInteractor mInteractor;

    @Override
    public void initialize(BinderPage page) {
        mInteractor = new PageProfileInteractorImpl();
        mInteractor.init(page, this);
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void onViewCreate(SvgReplayView view) {
        mView = view;
        mInteractor.subscribeElements(new Interactor.Callback<List<BinderPageElement>>() {
            @Override
            public void onCompleted(List<BinderPageElement> response) {
                // The response can arrive after onViewDestroy has cleared the view; in that case
                // the element list is discarded.
                if (mView != null) {
                    mView.setElements(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Failures are only logged here; no method on the view is called.
                logger.error("retrieveElements(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void onViewDestroy() {
        // Clearing the reference makes any later subscription result a no-op and stops the
        // presenter from holding on to the destroyed view.
        mView = null;
    }

    /**
     * Page-change notifications reach this method and the callbacks below but are not forwarded,
     * so the view gets elements only through the subscription.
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
    public void onPageDeleted() {

    }

    @Override
    public void onPageCommentsCreated(List<BinderComment> comments) {

    }

    @Override
    public void onPageCommentsUpdated(List<BinderComment> comments) {

    }

    @Override
    public void onPageCommentsDeleted(List<BinderComment> comments) {

    }

    @Override
    public void onPageVectorUpdated() {

    }

    @Override
    public void onPositionCommentsCreated(List<BinderPositionComment> comments) {

    }

    @Override
    public void onPositionCommentsUpdated(List<BinderPositionComment> comments) {

    }

    @Override
    public void onPositionCommentsDeleted(List<BinderPositionComment> comments) {

    }

    @Override
    public void onPageActivitiesCreated(List<BinderFeed> feeds) {

    }

    @Override
    public void onPageActivitiesUpdated(List<BinderFeed> feeds) {

    }

    @Override
    public void onPageActivitiesDeleted(List<BinderFeed> feeds) {

    }
}
