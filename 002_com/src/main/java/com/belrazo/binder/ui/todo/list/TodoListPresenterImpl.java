/*
 * Drives a binder's to-do list screen: it loads the list, forwards live list changes to the view
 * and tracks the user's write permission. initialize must run before onViewCreate, because
 * onViewCreate reads the stored binder and uses both interactors it creates. The list interactor
 * feeds an initial snapshot through subscribe and later changes through the OnBinderTodoCallback
 * methods. The binder interactor reports member and role changes, which refresh the view through
 * canWrite. cleanup clears the view reference and both interactors, so callbacks that arrive later
 * skip the view and canWrite returns false.
 */
package com.belrazo.binder.ui.todo.list;

import android.os.Bundle;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderTodoListInteractor;
import com.belrazo.binder.model.interactor.BinderTodoListInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.util.List;

public class TodoListPresenterImpl extends MyTodoListPresenterImpl implements TodoListPresenter, BinderTodoListInteractor.OnBinderTodoCallback {

    private final static String TAG = TodoListPresenterImpl.class.getSimpleName();

    /**
     * Source of binder load and member events; canWrite reads it, and it is null before initialize
     * and after cleanup.
     */
    private BinderInteractor binderInteractor;
    private UserBinder binder;
    private BinderTodoListInteractor todoListInteractor;

    @Override
    public void initialize(UserBinder binder) {
        this.binder = binder;
        // The list interactor comes from the refreshTodoList factory, not a direct constructor
        // call.
        todoListInteractor = refreshTodoList();
        binderInteractor = new BinderInteractorImpl();
    }

    @Override
    public void cleanup() {
        // Cleared first, so any callback still in flight sees a null view and skips its update.
        mView = null;
        if (todoListInteractor != null) {
            todoListInteractor.cleanup();
            todoListInteractor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    @Override
    public void onViewCreate(final TodoListView view) {
        mView = view;
        BinderObject bo = new BinderObject();
        bo.setObjectId(binder.getBinderId());
        // Registers this presenter for the created, updated and deleted callbacks further down;
        // the interactor is given a bare BinderObject that carries only the binder id.
        todoListInteractor.init(bo, this);

        // The progress indicator is hidden on both the completion and the error path of the
        // subscription.
        showProgress();
        todoListInteractor.subscribe(new Interactor.Callback<List<AbsTodo>>() {
            @Override
            public void onCompleted(List<AbsTodo> response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                hideProgress();
                if (mView != null) {
                    mView.showTodoList(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
                showError(message);
            }
        });

        // The listener must be registered before load is called below, so the load result has
        // somewhere to go.
        binderInteractor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderLoadSuccess(boolean hasLoadAll) {
                if (mView != null) {
                    // Write permission is known only once the binder has loaded, so role-dependent
                    // views are refreshed here first.
                    mView.updateViewsAfterRoleChange(canWrite());
                }
                // Subscribing to members makes later role changes arrive through
                // onBinderMembersUpdated.
                binderInteractor.subscribeMembers(null);
            }

            @Override
            public void onBinderLoadFailed(int mErrorCode, String mErrorMessage) {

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
                // A membership change can change this user's role, so write permission is checked
                // again.
                if (mView != null) {
                    mView.updateViewsAfterRoleChange(canWrite());
                }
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
            public void onBinderRoutingStatusUpdated() {
            }

            @Override
            public void onBinderRSVPUpdated() {
            }
        });
        binderInteractor.load(binder, null);
    }

    @Override
    public void onTodoListCreated(List<AbsTodo> todoList) {
        Log.i(TAG, "onTodoListCreated called with: todoList = {}", todoList);
        if (mView != null) {
            mView.onTodoListCreated(todoList);
        }
    }

    @Override
    public void onTodoListUpdated(List<AbsTodo> todoList) {
        Log.i(TAG, "onTodoListUpdated called with: todoList = {}", todoList);
        if (mView != null) {
            mView.onTodoListUpdated(todoList);
        }
    }

    @Override
    public void onTodoListDeleted(List<AbsTodo> todoList) {
        Log.i(TAG, "onTodoListDeleted called with: todoList = {}", todoList);
        if (mView != null) {
            mView.onTodoListDeleted(todoList);
        }
    }

    /**
     * initialize gets its list interactor here; it returns a new instance on each call.
     */
    BinderTodoListInteractor refreshTodoList() {
        return new BinderTodoListInteractorImpl();
    }

    @Override
    TodoProfileInteractor createTodoProfileInteractor() {
        return new TodoProfileInteractorImpl();
    }

    @Override
    public void onTodoClicked(final AbsTodo todo) {

        // Looks up a controller registered under this binder's id with the key "ChatController",
        // which may supply its own handler for opening a to-do.
        final ChatControllerImpl customActionController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getBinderId(), "ChatController");
        if (customActionController != null && customActionController.getOpenTodoActionListener() != null) {
            // When that handler exists it takes over completely, and neither the event nor the
            // built-in detail view below is used.
            customActionController.getOpenTodoActionListener().onAction(null, new TodoImpl(todo));
        } else {
            // Otherwise an event with code 108 is posted carrying the to-do as its tag and
            // start-from tag 2, and the view is also asked to open the detail.
            ActionEvent openTodoDetailEvent = new ActionEvent(108);
            openTodoDetailEvent.setTag(todo);
            Bundle args = new Bundle();
            args.putInt("arg_start_from_tag", 2);
            openTodoDetailEvent.setArguments(args);
            BusProvider.getInstance().post(openTodoDetailEvent);

            if (mView != null) {
                mView.openTodoDetail(todo);
            }
        }
    }

    @Override
    public void reorderTodo(AbsTodo moveTodo, AbsTodo nextTodo) {
        Log.i(TAG, "reorderTodo called with: moveTodo = {}, nextTodo = {}", moveTodo, nextTodo);
        // The result is only logged; the view is not updated from this callback.
        Interactor.Callback<Void> callback = new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
            }
        };
        // Moves moveTodo so that it sits relative to nextTodo; the ordering rule is left to the
        // interactor.
        todoListInteractor.moveTodo(moveTodo, nextTodo, callback);
    }

    @Override
    public void onTodoDetailClosed() {
        // Posts event code 109 with the same start-from tag 2 that onTodoClicked uses.
        ActionEvent openTodoListEvent = new ActionEvent(109);
        Bundle param = new Bundle();
        param.putInt("arg_start_from_tag", 2);
        openTodoListEvent.setArguments(param);
        BusProvider.getInstance().post(openTodoListEvent);
    }

    @Override
    public boolean canWrite() {
        // Returns false when there is no binder interactor, i.e. before initialize or after
        // cleanup.
        return (binderInteractor != null) ? binderInteractor.canWrite() : false;
    }

}
