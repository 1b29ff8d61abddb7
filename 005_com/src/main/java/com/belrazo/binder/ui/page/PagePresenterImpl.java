/*
 * Presenter that, on initialize, creates a page profile interactor for one BinderPage, registers
 * itself as the interactor's callback and subscribes to its updates. cleanup releases and drops
 * the interactor, and the view reference is held only between onViewCreate and onViewDestroy.
 * Every interactor callback (elements, page, comments, position comments, activities) has an empty
 * body, so updates are received but produce no effect.
 */
package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.isdk.MxBinderSdk;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PagePresenterImpl
    implements PageProfileInteractor.OnBinderPageCallback,
    PagePresenter<PageView> {

    private static final Logger logger = LoggerFactory.getLogger(PagePresenterImpl.class);

    /**
     * Obtained once from SdkFactory when the presenter is constructed.
     */
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();

    private PageProfileInteractor pageProfileInteractor;

    private PageView pageView;

    private BinderPage binderPage;

    public PagePresenterImpl() {
    }

    @Override
    public void initialize(BinderPage binderPage) {
        this.binderPage = binderPage;
        pageProfileInteractor = new PageProfileInteractorImpl();
        pageProfileInteractor.init(binderPage, this);
        pageProfileInteractor.subscribe();
    }

    @Override
    public void cleanup() {
        // Nulling the interactor makes a second cleanup, or a cleanup without initialize, do
        // nothing.
        if (pageProfileInteractor != null) {
            pageProfileInteractor.cleanup();
            pageProfileInteractor = null;
        }
    }

    @Override
    public void onViewCreate(PageView view) {
        this.pageView = view;
    }

    @Override
    public void onViewDestroy() {
        // Cleared so the presenter keeps no reference to a destroyed view.
        this.pageView = null;
    }

    /**
     * The callbacks from here on are empty; the lists delivered to them are discarded.
     */
    @Override
    public void onPageElementsCreated(List<BinderPageElement> pageElements) {
    }

    @Override
    public void onPageElementsUpdated(List<BinderPageElement> pageElements) {
    }

    @Override
    public void onPageElementsDeleted(List<BinderPageElement> pageElements) {
    }

    @Override
    public void onPageUpdated() {
    }

    @Override
    public void onPageVectorUpdated() {
    }

    @Override
    public void onPageDeleted() {
    }

    @Override
    public void onPageCommentsCreated(List<BinderComment> binderComments) {
    }

    @Override
    public void onPageCommentsUpdated(List<BinderComment> binderComments) {
    }

    @Override
    public void onPageCommentsDeleted(List<BinderComment> binderComments) {
    }

    @Override
    public void onPositionCommentsCreated(List<BinderPositionComment> binderPositionComments) {
    }

    @Override
    public void onPositionCommentsUpdated(List<BinderPositionComment> binderPositionComments) {
    }

    @Override
    public void onPositionCommentsDeleted(List<BinderPositionComment> binderPositionComments) {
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
