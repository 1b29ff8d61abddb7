package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.BinderTodoListInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.repo.TodoRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TodoRepoImpl extends BaseToDoRepo implements TodoRepo {
    static final String TAG9 = "TodoRepoImpl";
    private final Chat chat;
    /**
     * Read each time an event arrives, so setting it to null silences later created, updated and
     * deleted events.
     */
    BaseRepo.OnRepoChangedListener<Todo> repoListener;
    BinderTodoListInteractor todoListInteractor;
    /**
     * Set to true once subscribe has been called on the current interactor, and reset when
     * setOnChangedListener cleans that interactor up.
     */
    boolean subscribed = false;

    public TodoRepoImpl(Chat chat) {
        this.chat = chat;
    }

    @Override
    public void setOnChangedListener(BaseRepo.OnRepoChangedListener<Todo> listener) {
        Log.i(TAG9, "setTodoEventListener() called with: eventListener = {}", listener);
        this.repoListener = listener;

        //clean up before add a new one.
        if (listener == null && todoListInteractor != null) {
            todoListInteractor.cleanup();
            subscribed = false;
            return;
        }

        if (listener != null) {
            // Registering again cleans up the old subscription and clears the flag, so the reload
            // below subscribes afresh.
            if (todoListInteractor != null) {
                todoListInteractor.cleanup();
                subscribed = false;
            } else {
                todoListInteractor = InteractorFactory.getInstance().makeBinderTodoListInteractor();
            }
            // With a null callback the load only subscribes, and results reach the listener
            // through BinderTodoCallback.
            loadTodoBinder(null);
        }
    }

    @Override
    public List<Todo> getList() {
        throw new UnsupportedOperationException("Use API fetchTodos() instead.");
    }

    @Override
    public void fetchTodos(final ApiCallback<List<Todo>> callback) {
        Log.i(TAG9, "fetchTodos() called");
        // Created here too, so a fetch works without a listener ever being set.
        if (todoListInteractor == null) {
            todoListInteractor = InteractorFactory.getInstance().makeBinderTodoListInteractor();
        }

        loadTodoBinder(new Interactor.Callback<List<AbsTodo>>() {
            @Override
            public void onCompleted(List<AbsTodo> todoEntityList) {
                Log.i(TAG9, "fetchTodos() onCompleted called.");
                callback.onCompleted(wrapTodos(todoEntityList));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG9, "fetchTodos() onError called with: errorCode = {}, message = {}", errorCode, errorMsg);
                // The message is derived from the converted SDK code, not from the errorMsg
                // received.
                int error = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(error);
                callback.onError(error, errMsg);
            }
        });
    }

    private void loadTodoBinder(Interactor.Callback<List<AbsTodo>> callback) {
        // The binder is found by chat id through the base class's binder interactor, and
        // BinderLoadCallback continues the chain once it loads.
        UserBinderUtils.loadBinder(getBinderInteractor(), chat.getId(), new BinderLoadCallback(this, callback));
    }

    private List<Todo> wrapTodos(List<AbsTodo> binderTodoEntities) {
        List<Todo> result = new ArrayList<>(binderTodoEntities.size());
        for (AbsTodo binderTodo : binderTodoEntities) {
            result.add(new TodoImpl(binderTodo));
        }
        return result;
    }

    @Override
    public void cleanup() {
        super.cleanup();

        if (todoListInteractor != null) {
            todoListInteractor.cleanup();
        }
    }

    class BinderLoadCallback implements ApiCallback<BinderObject> {
        final TodoRepoImpl todoRepo;
        /**
         * Null when the load came from setOnChangedListener rather than fetchTodos.
         */
        final Interactor.Callback callback;

        BinderLoadCallback(TodoRepoImpl todoRepo, Interactor.Callback callback) {
            this.todoRepo = todoRepo;
            this.callback = callback;
        }

        @Override
        public void onCompleted(BinderObject binder) {
            Log.e(TAG9, "initBinderTodoListInteractor: loadBinder onComplete()");
            // init must run before subscribe so that change events are routed to
            // BinderTodoCallback.
            todoRepo.todoListInteractor.init(binder, new BinderLoadCallback.BinderTodoCallback(this));
            // Subscribes on every fetch, and on a listener-only load only when no subscription
            // exists. For example, a second setOnChangedListener resets subscribed to false, so
            // with a null callback it subscribes again.
            if (callback != null || !subscribed) {
                todoRepo.todoListInteractor.subscribe(callback);
                subscribed = true;
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            Log.e(TAG9, "initBinderTodoListInteractor: loadBinder onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
            // A load failure is reported only to fetch callers; listener-only loads just log it.
            if (callback != null) {
                int error = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(error);
                callback.onError(error, errMsg);
            }
        }

        class BinderTodoCallback implements BinderTodoListInteractor.OnBinderTodoCallback {
            final BinderLoadCallback loadCallback;

            BinderTodoCallback(BinderLoadCallback loadCallback) {
                this.loadCallback = loadCallback;
            }

            @Override
            public void onTodoListCreated(List<AbsTodo> binderTodoList) {
                if (loadCallback.todoRepo.repoListener != null) {
                    loadCallback.todoRepo.repoListener.onCreated(loadCallback.todoRepo.wrapTodos(binderTodoList));
                }
            }

            @Override
            public void onTodoListUpdated(List<AbsTodo> binderTodoList) {
                if (loadCallback.todoRepo.repoListener != null) {
                    loadCallback.todoRepo.repoListener.onUpdated(loadCallback.todoRepo.wrapTodos(binderTodoList));
                }
            }

            @Override
            public void onTodoListDeleted(List<AbsTodo> binderTodoList) {
                if (loadCallback.todoRepo.repoListener != null) {
                    loadCallback.todoRepo.repoListener.onDeleted(loadCallback.todoRepo.wrapTodos(binderTodoList));
                }
            }
        }
    }
}
