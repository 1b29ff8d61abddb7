/*
 * Presents the list of binder transactions assigned to the current user, keeping only items whose
 * status is at most 30. initialize creates one binder interactor and registers this object for
 * binder events and transaction events. onViewCreate then loads the binder by id. A successful
 * load starts a transaction subscription, whose first result fills the view. Later create, update
 * and delete events are filtered and forwarded. Updated items whose status rises above 30 are
 * passed to the delete path so the view drops them. The view reference is cleared by
 * onViewDestroy, and later events skip it.
 */
package com.belrazo.binder.ui.transactionlist;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;

import java.util.ArrayList;
import java.util.List;

public class TransListPresenterImpl implements TransListContract.Presenter, BinderInteractor.OnBinderCallback, BinderInteractor.OnTransactionCallback {

    private BinderInteractor binderInteractor;
    private TransListContract.View view;
    private String binderId;

    @Override
    public void fetchFlow(BinderTransaction transaction, Interactor.Callback<BinderFlow> callback) {
        // After cleanup the interactor is null, so the request is dropped and the callback is
        // never invoked.
        if (binderInteractor != null) {
            binderInteractor.fetchFlow(transaction, callback);
        }
    }

    @Override
    public void initialize(String args) {
        binderId = args;
        binderInteractor = new BinderInteractorImpl();
        // The same object receives both binder callbacks and transaction callbacks.
        binderInteractor.init(this);
        binderInteractor.setOnTransactionCallback(this);
    }

    @Override
    public void cleanup() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    @Override
    public void onViewCreate(TransListContract.View view) {
        this.view = view;
        // The load goes by the binder id given to initialize; its outcome arrives in
        // onBinderLoadSuccess or one of the failure callbacks.
        binderInteractor.load(binderId, null);
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void onBinderLoadSuccess(boolean hasLoadAll) {
        // Transactions are subscribed only after the binder has loaded; the subscription's first
        // result replaces the whole view list.
        binderInteractor.subscribeTransactions(new Interactor.Callback<List<BinderTransaction>>() {
            @Override
            public void onCompleted(List<BinderTransaction> items) {
                List<BinderTransaction> assignedList = assignedItems(items);
                if (view != null) {
                    view.setListItems(assignedList);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Keeps items that are non-null, assigned to this user and at status 30 or below: statuses 10,
     * 30 and 40 keep the first two. A null input gives an empty list, never null.
     */
    private static List<BinderTransaction> assignedItems(List<BinderTransaction> items) {
        List<BinderTransaction> assignedList = new ArrayList<>();
        if (items != null) {
            for (BinderTransaction item : items) {
                if (item != null && item.isAssignedToMe() && item.getStatus() <= 30) {
                    assignedList.add(item);
                }
            }
        }
        return assignedList;
    }

    @Override
    public void onBinderLoadFailed(int errorCode, String errorMsg) {

    }

    @Override
    public void onBinderLoadError(int errorCode, String errorMsg) {

    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderUpToDateFailed(int errorCode, String errorMsg) {

    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> members) {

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
    public void onBinderMemberTyping(BinderMember member, long ts) {

    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus status) {

    }

    @Override
    public void onBinderTransactionsCreated(List<BinderTransaction> list) {
        List<BinderTransaction> assignedList = assignedItems(list);
        // Nothing is sent when no created item passes the filter.
        if (view != null && !assignedList.isEmpty()) {
            view.notifyTransactionsCreated(assignedList);
        }
    }

    @Override
    public void onBinderTransactionsUpdated(List<BinderTransaction> list) {
        if (view != null) {
            // The whole update list goes to the view unfiltered; the fragment checks assignment
            // itself.
            view.notifyTransactionsUpdated(list);
        }

        List<BinderTransaction> unassignedList = new ArrayList<>();
        for (BinderTransaction item : list) {
            // An item whose status has risen above 30 must leave the list, so it is routed through
            // the delete path below.
            if (item.getStatus() > 30) {
                unassignedList.add(item);
            }
        }
        if (!unassignedList.isEmpty()) {
            onBinderTransactionsDeleted(unassignedList);
        }
    }

    @Override
    public void onBinderTransactionsDeleted(List<BinderTransaction> list) {
        if (view != null) {
            view.notifyTransactionsDeleted(list);
        }
    }

    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
