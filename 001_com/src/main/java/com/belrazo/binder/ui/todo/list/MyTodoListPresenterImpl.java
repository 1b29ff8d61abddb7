package com.belrazo.binder.ui.todo.list;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderTodoListInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyTodoListInteractor;
import com.belrazo.binder.model.interactor.MyTodoListInteractorImpl;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.List;

public class MyTodoListPresenterImpl extends MvpPresenterBase<TodoListView, UserBinder> implements TodoListPresenter {
    private static final String tag = MyTodoListPresenterImpl.class.getSimpleName();

    /**
     * Set in initialize and cleared in cleanup; processEvent treats null as the presenter being
     * torn down.
     */
    MyTodoListInteractor interactor;

    TodoProfileInteractor createProfileInteractor() {
        return new TodoProfileInteractorImpl();
    }

    MyTodoListInteractor createInteractor() {
        return new MyTodoListInteractorImpl();
    }

    @Override
    public void initialize(UserBinder data) {
        interactor = createInteractor();
        // From here until cleanup unregisters it, processEvent receives the ActionEvents posted on
        // the bus.
        BusProvider.getInstance().register(this);
    }

    private void reloadTodoListExcluding(final String todoItemId, final String todoBinderId) {
        showProgress();
        interactor.retrieveTodoList(new Interactor.Callback<List<BinderTodo>>() {
            @Override
            public void onCompleted(List<BinderTodo> response) {
                Log.i(tag, "onCompleted called with: response = {}", response);
                // Drop the first todo matching both ids from the shown list
                if (!TextUtils.isEmpty(todoItemId) && !TextUtils.isEmpty(todoBinderId)) {
                    for (final BinderTodo todo: response) {
                        if (TextUtils.equals(todo.getId(), todoItemId) && TextUtils.equals(todo.getBinderId(), todoBinderId)) {
                            response.remove(todo);
                            // Leaving the loop right after remove is required, because continuing
                            // a for-each over a list changed this way can throw
                            // ConcurrentModificationException.
                            break;
                        }
                    }
                }

                hideProgress();
                // Progress is hidden first, but the list is shown only if a view is still
                // attached.
                if (mView != null) {
                    mView.showTodoList(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(tag, "onError called with: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
                showError(message);
            }
        });
    }

    private void loadTodoList() {
        this.reloadTodoListExcluding(null, null);
    }

    @Override
    public void onViewCreate(TodoListView view) {
        super.onViewCreate(view);
        // The interactor must be initialised before the first retrieveTodoList call, and it exists
        // only if initialize ran earlier.
        interactor.init();
        loadTodoList();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        BusProvider.getInstance().unregister(this);
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void completeTodo(BinderTodo binderTodo, boolean isCompleted) {
        Log.i(tag, "completeTodo called with: binderTodo = {}, isCompleted = {}", binderTodo, isCompleted);
        if (mView != null) {
            mView.showProgress();
        }
        TodoProfileInteractor interactor = createProfileInteractor();
        interactor.init(binderTodo, null);
        interactor.markCompleted(isCompleted, getCallbackWithHideProgressOnly(Void.class, tag));
    }

    @Override
    public void reorderTodo(BinderTodo moveTodo, BinderTodo nextTodo) {

    }

    @Override
    public void flagTodo(BinderTodo binderTodo, boolean isFlag) {
        Log.i(tag, "flagTodo called with: binderTodo = {}, isFlag = {}", binderTodo, isFlag);
        if (mView != null) {
            mView.showProgress();
        }
        TodoProfileInteractor interactor = createProfileInteractor();
        interactor.init(binderTodo, null);
        interactor.markFlagged(isFlag, getCallbackWithHideProgressOnly(Void.class, tag));
    }

    @Override
    public void onTodoClicked(BinderTodo binderTodo) {
        // Event 108: todo detail opened
        ActionEvent actionEvent = new ActionEvent(ActionEvent.ACTION_OPEN_TODO_DETAIL);
        actionEvent.setTag(binderTodo);
        Bundle data = new Bundle();
        data.putInt("arg_start_from_tag", 1);
        actionEvent.setArguments(data);
        BusProvider.getInstance().post(actionEvent);

        if (mView != null) {
            mView.openTodoDetail(binderTodo);
        }
    }

    @Override
    public void onTodoDetailClosed() {
        // Event 109: todo detail closed
        ActionEvent actionEvent = new ActionEvent(ActionEvent.ACTION_CLOSE_TODO_DETAIL);
        Bundle data = new Bundle();
        data.putInt("arg_start_from_tag", 1);
        actionEvent.setArguments(data);
        BusProvider.getInstance().post(actionEvent);

        // Reloads so the list reflects whatever changed while the detail was open.
        loadTodoList();
    }

    @Subscribe
    public void processEvent(final ActionEvent event) {
        // Events arriving after cleanup, and null events, are dropped.
        if (interactor == null || event == null) {
            return;
        }
        switch (event.getId()) {
            case ActionEvent.ACTION_TODO_DELETED:
                // When the interactor is also a BinderTodoListInteractor, this presenter does not
                // handle deletions.
                if (interactor instanceof BinderTodoListInteractor) {
                    break;
                }
                final Bundle data = event.getArguments();
                final String itemId = data.getString("ItemId");
                final String binderId = data.getString("BinderId");
                reloadTodoListExcluding(itemId, binderId);
                break;
        }
    }
}
