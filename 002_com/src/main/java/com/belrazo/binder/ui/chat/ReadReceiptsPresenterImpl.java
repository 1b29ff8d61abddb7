/*
 * Loads the read status of a feed for the read-receipts screen and forwards status changes to the
 * view. initialize stores the binder. onViewCreate creates a binder interactor for it, registers
 * itself as the callback and starts loading the binder, and fetchReadReceipts then asks that
 * interactor for the feed's read statuses. Of the binder callbacks, only onUserEnterBinder does
 * anything.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

public class ReadReceiptsPresenterImpl implements ReadReceiptsPresenter, BinderInteractor.OnBinderCallback {
    private BinderObject binder;
    /**
     * Exists from onViewCreate until cleanup; fetchReadReceipts does nothing while it is null.
     */
    private BinderInteractor interactor;
    private ReadReceiptsView view;

    @Override
    public void initialize(BinderObject binder) {
        // Must run before onViewCreate, which dereferences binder to get its object id.
        this.binder = binder;
    }

    @Override
    public void fetchReadReceipts(BinderFeed feed) {
        if (view != null) {
            // Progress is shown first; hideProgress runs on error, or on success together with
            // setReadStatus when the result is non-null.
            view.showProgress();
        }
        if (interactor != null) {
            interactor.fetchFeedStatus(feed, new Interactor.Callback<List<BinderInteractor.ReadStatus>>() {
                @Override
                public void onCompleted(List<BinderInteractor.ReadStatus> items) {
                    if (items != null && view != null) {
                        view.hideProgress();
                        view.setReadStatus(items);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void onViewCreate(ReadReceiptsView view) {
        this.view = view;
        // A new interactor is made each time a view attaches, with this presenter as its callback,
        // which is how onUserEnterBinder arrives.
        interactor = new BinderInteractorImpl(binder);
        interactor.init(this);
        // Loading starts as soon as the view attaches, keyed by the binder's object id.
        interactor.load(binder.getObjectId(), null);
    }

    @Override
    public void onViewDestroy() {

    }

    @Override
    public void onBinderLoadSuccess(boolean isLocal) {

    }

    @Override
    public void onBinderLoadFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onBinderLoadError(int errorCode, String errorMessage) {

    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderUpToDateFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> items) {

    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> items) {

    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> items) {

    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onBinderMemberTyping(BinderMember binderMember, long seconds) {

    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {
        // Passed straight to the view when one is attached.
        if (view != null) {
            view.onUserEnterBinder(readStatus);
        }
    }

    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
