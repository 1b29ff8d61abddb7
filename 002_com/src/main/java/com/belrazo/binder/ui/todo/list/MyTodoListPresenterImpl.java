package com.belrazo.binder.ui.todo.list;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractorImpl;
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

import java.util.Iterator;
import java.util.List;

public class MyTodoListPresenterImpl extends MvpPresenterBase<TodoListView, UserBinder> implements TodoListPresenter {

    private static final String TAG = "MyTodoListPresenterImpl";

    /**
     * Set in initialize and cleared in cleanup; processEvent checks it for null so bus events
     * arriving after cleanup are ignored.
     */
    MyTodoListInteractor interactor;

    @Override
    public void initialize(UserBinder binder) {
        interactor = createMyTodoListInteractor();
        // Registering lets processEvent receive bus events; cleanup unregisters to end delivery.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onViewCreate(TodoListView v) {
        super.onViewCreate(v);
        interactor.init();
        // load todo list
        refreshTodoList();

    }

    /**
     * Package-private factory, so a subclass in the same package can supply another
     * implementation.
     */
    TodoProfileInteractor createTodoProfileInteractor() {
        return new TodoProfileInteractorImpl();
    }

    MyTodoListInteractor createMyTodoListInteractor() {
        return new MyTodoListInteractorImpl();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        BusProvider.getInstance().unregister(this);
        interactor = null;
    }

    /**
     * Progress is shown first; for a BinderTodo or BinderFlow the request callback hides it when
     * the request finishes, while any other subtype makes no request and hides it at once.
     */
    @Override
    public void completeTodo(final AbsTodo todo, final boolean isCompleted) {
        Log.i(TAG, "completeTodo called with: binderTodo = {}, isCompleted = {}", todo, isCompleted);
        if (mView != null) {
            mView.showProgress();
        }
        if (todo instanceof BinderTodo) {
            TodoProfileInteractor todoProfileInteractor = createTodoProfileInteractor();
            todoProfileInteractor.init((BinderTodo) todo, null);
            todoProfileInteractor.markCompleted(isCompleted, getCallbackWithHideProgressOnly(Void.class, TAG));
        } else if (todo instanceof BinderFlow) {
            // This local interactor shadows the field; a fresh one is built for each call.
            BinderFlowInteractor interactor = new BinderFlowInteractorImpl();
            interactor.init((BinderFlow) todo, null, null, null, null);
            interactor.setCompleted(isCompleted, getCallbackWithHideProgressOnly(Void.class, TAG));
        } else {
            if (mView != null) {
                mView.hideProgress();
            }
        }
    }

    /**
     * Follows the same dispatch and progress handling as completeTodo, but sets the flagged state.
     */
    @Override
    public void flagTodo(final AbsTodo todo, final boolean isFlag) {
        Log.i(TAG, "flagTodo called with: binderTodo = {}, isFlag = {}", todo, isFlag);
        if (mView != null) {
            mView.showProgress();
        }
        if (todo instanceof BinderTodo) {
            TodoProfileInteractor todoProfileInteractor = createTodoProfileInteractor();
            todoProfileInteractor.init((BinderTodo) todo, null);
            todoProfileInteractor.markFlagged(isFlag, getCallbackWithHideProgressOnly(Void.class, TAG));
        } else if (todo instanceof BinderFlow) {
            BinderFlowInteractor interactor = new BinderFlowInteractorImpl();
            interactor.init((BinderFlow) todo, null, null, null, null);
            interactor.setFlagged(isFlag, getCallbackWithHideProgressOnly(Void.class, TAG));
        } else {
            if (mView != null) {
                mView.hideProgress();
            }
        }
    }


    @Override
    public void reorderTodo(AbsTodo todo, AbsTodo resultTodo) {

    }

    @Override
    public void onTodoClicked(AbsTodo todo) {
        // Posts an event tagged with the clicked item, with arg_start_from_tag set to 1, before
        // the view opens the detail.
        ActionEvent event = new ActionEvent(108);
        event.setTag(todo);
        Bundle bundle = new Bundle();
        bundle.putInt("arg_start_from_tag", 1);
        event.setArguments(bundle);
        BusProvider.getInstance().post(event);

        if (mView != null) {
            mView.openTodoDetail(todo);
        }
    }

    @Override
    public void onTodoDetailClosed() {
        ActionEvent event = new ActionEvent(109);
        Bundle bundle = new Bundle();
        bundle.putInt("arg_start_from_tag", 1);
        event.setArguments(bundle);
        BusProvider.getInstance().post(event);

        // Reloads after the detail closes so that changes made there show in the list.
        refreshTodoList();
    }

    private void refreshTodoList() {
        // Null ids mean no item is excluded by id, so only the type filter applies.
        loadTodoList(null, null);
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Subscribe
    public void processEvent(ActionEvent event) {
        if (interactor == null || event == null) {
            return;
        }

        // Only deletion events are handled; the list is reloaded with the deleted item excluded by
        // its item and binder ids.
        if (event.getId() == ActionEvent.ACTION_TODO_DELETED) {
            if (interactor instanceof BinderTodoListInteractor) {
                return;
            }
            final Bundle args = event.getArguments();
            final String todoId = args.getString("ItemId");
            final String binderId = args.getString("BinderId");
            loadTodoList(todoId, binderId);
        }
    }

    private void loadTodoList(final String todoId, final String binderId) {
        showProgress();
        interactor.retrieveTodoList(new Interactor.Callback<List<AbsTodo>>() {
            @Override
            public void onCompleted(List<AbsTodo> result) {
                Log.i(TAG, "onCompleted called with: response = {}", result);
                // An explicit Iterator lets entries be removed in place while walking the list.
                Iterator<AbsTodo> iterator = result.iterator();
                while (iterator.hasNext()) {
                    AbsTodo absTodo = iterator.next();
                    if (!TextUtils.isEmpty(todoId) && !TextUtils.isEmpty(binderId)
                            && TextUtils.equals(absTodo.getId(), todoId) && TextUtils.equals(absTodo.getBinderId(), binderId)) {
                        iterator.remove();
                        continue;
                    }
                    // Of the remaining entries, only those whose type is "old_todo" survive;
                    // getType must not return null here.
                    if (!absTodo.getType().equals("old_todo")) {
                        iterator.remove();
                    }
                }

                hideProgress();
                if (mView != null) {
                    // The same list, already filtered in place, is what the view receives.
                    mView.showTodoList(result);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                // On failure, progress is hidden and the message is shown, and the view's current
                // list is left unchanged.
                hideProgress();
                showError(message);
            }
        });
    }
}
