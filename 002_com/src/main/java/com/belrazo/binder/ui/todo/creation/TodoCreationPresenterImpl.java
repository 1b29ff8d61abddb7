/*
 * Loads a binder to learn whether the current user may write in it, and tells the view to refresh
 * when that may have changed. initialize must run first; it creates a to-do list interactor bound
 * to the binder's id and a binder interactor. onViewCreate registers a callback on the binder
 * interactor and starts the load, and cleanup releases both interactors. A successful load calls
 * updateViews, while member and binder updates call updateViewsAfterRoleChange; the remaining
 * binder events do nothing. canWrite answers from the binder interactor and returns false once
 * cleanup has run.
 */
package com.belrazo.binder.ui.todo.creation;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderTodoListInteractor;
import com.belrazo.binder.model.interactor.BinderTodoListInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;

import java.util.List;

/**
 * A specific presenter entity for {@link TodoCreationFragment}.
 */
public class TodoCreationPresenterImpl extends MvpPresenterBase<TodoCreationView, UserBinder> implements TodoCreationPresenter {

    /**
     * Set in initialize. Its id addresses the to-do board, and it is the binder loaded in
     * onViewCreate.
     */
    private UserBinder binder;
    private BinderInteractor binderInteractor;
    /**
     * Bound to the binder's to-do board in initialize and released in cleanup.
     */
    private BinderTodoListInteractor todoListInteractor;

    public TodoCreationPresenterImpl() {
    }

    /**
     * Creates the interactor used to load the binder.
     */
    BinderInteractor createBinderInteractor() {
        return new BinderInteractorImpl();
    }

    /**
     * Creates the interactor for the binder's to-do list.
     */
    BinderTodoListInteractor createTodoListInteractor() {
        return new BinderTodoListInteractorImpl();
    }

    /*
     **********************************************************************************************
     * mvp public methods
     **********************************************************************************************
     */

    @Override
    public void initialize(UserBinder binder) {
        // Until this runs both interactors are null: canWrite returns false, and onViewCreate
        // would throw a NullPointerException.
        this.binder = binder;
        this.todoListInteractor = createTodoListInteractor();
        BinderObject todoBoard = new BinderObject();
        todoBoard.setObjectId(this.binder.getBinderId());
        this.todoListInteractor.init(todoBoard, null);
        this.binderInteractor = createBinderInteractor();
    }

    @Override
    public void onViewCreate(TodoCreationView view) {
        super.onViewCreate(view);
        // Registered before load is called, so the load result reaches it. The anonymous callback
        // keeps a reference to this presenter.
        this.binderInteractor.init(
                new BinderInteractor.OnBinderCallback() {
                    @Override
                    public void onBinderLoadSuccess(boolean b) {
                        // Only an attached view is refreshed; callbacks that arrive while mView is
                        // null are dropped.
                        if (mView != null) {
                            mView.updateViews();
                        }
                    }

                    @Override
                    public void onBinderLoadError(int i, String s) {
                    }

                    @Override
                    public void onBinderLoadFailed(int i, String s) {
                    }

                    @Override
                    public void onBinderUpToDateFailed(int i, String s) {

                    }

                    @Override
                    public void onBinderUpToDate() {
                    }

                    @Override
                    public void onBinderMembersCreated(List<BinderMember> list) {
                    }

                    @Override
                    public void onBinderMembersUpdated(List<BinderMember> list) {
                        if (mView != null) {
                            mView.updateViewsAfterRoleChange();
                        }
                    }

                    @Override
                    public void onBinderMembersDeleted(List<BinderMember> list) {
                    }

                    @Override
                    public void onBinderThumbnailUpdated() {

                    }

                    // A binder update triggers the same refresh as a member update, re-checking
                    // write permission.
                    @Override
                    public void onBinderUpdated() {
                        if (mView != null) {
                            mView.updateViewsAfterRoleChange();
                        }
                    }

                    @Override
                    public void onBinderDeleted() {

                    }


                    @Override
                    public void onBinderMemberTyping(BinderMember binderMember, long l) {
                    }

                    @Override
                    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

                    }

                    @Override
                    public void onBinderRoutingStatusUpdated() {
                    }

                    @Override
                    public void onBinderRSVPUpdated() {
                    }
                }
        );
        // Starts the load. Its success callback above is what first makes updateViews read
        // canWrite from the loaded binder.
        this.binderInteractor.load(this.binder, null);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Each interactor is cleaned up and nulled once. The null checks make a repeated cleanup
        // call do nothing.
        if (this.todoListInteractor != null) {
            this.todoListInteractor.cleanup();
            this.todoListInteractor = null;
        }

        if (this.binderInteractor != null) {
            this.binderInteractor.cleanup();
            this.binderInteractor = null;
        }
    }

    @Override
    public boolean canWrite() {
        // After cleanup the interactor is null, and writing is reported as not allowed.
        if (this.binderInteractor != null) {
            return this.binderInteractor.canWrite();
        }
        return false;
    }
}
