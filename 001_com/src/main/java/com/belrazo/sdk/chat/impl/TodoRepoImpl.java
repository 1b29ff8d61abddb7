package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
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

/**
 * Default implementation for {@link TodoRepo}
 */
public class TodoRepoImpl extends BaseToDoRepo implements TodoRepo {

    private static final String LOG_TAG = TodoRepoImpl.class.getSimpleName();

    private final Chat chat;
    private BinderTodoListInteractor binderTodoListInteractor;
    /**
     * The event callbacks read this field when each event arrives, so events always go to
     * whichever listener is current, including events from an init started by fetchTodos.
     */
    private BaseRepo.OnRepoChangedListener<Todo> changedListener;
    /**
     * Set to true after subscribe is called, and reset to false whenever the interactor is cleaned
     * up by setOnChangedListener.
     */
    private boolean subscribed = false;

    public TodoRepoImpl(Chat chat) {
        this.chat = chat;
    }

    /**
     * Set the Action item event listener
     *
     * @param listener the event listener
     */
    @Override
    public void setOnChangedListener(BaseRepo.OnRepoChangedListener<Todo> listener) {
        Log.i(LOG_TAG, "setTodoEventListener() called with: eventListener = {}", listener);
        this.changedListener = listener;
        // Clearing the listener tears down an existing interactor's subscription. If no interactor
        // exists yet, only the null listener is stored.
        if (listener == null && binderTodoListInteractor != null) {
            binderTodoListInteractor.cleanup();
            subscribed = false;
        } else if (listener != null) {
            // When the listener is replaced, the existing interactor is cleaned up and the flag is
            // reset, so the init below subscribes again. The same interactor object is reused
            // rather than rebuilt.
            if (binderTodoListInteractor != null) {
                binderTodoListInteractor.cleanup();
                subscribed = false;
            } else {
                binderTodoListInteractor = InteractorFactory.getInstance().makeBinderTodoListInteractor();
            }
            // With a null callback, the subscribe in onBinderLoaded happens only because
            // subscribed was just set to false.
            initTodoInteractor(null);
        }
    }

    /**
     * Gets the todo list.
     *
     * @return the todo list.
     */
    @Override
    public List<Todo> getList() {
        throw new UnsupportedOperationException("Use API fetchTodos() instead.");
    }

    /**
     * Fetch the todo list.
     */
    @Override
    public void fetchTodos(final ApiCallback<List<Todo>> apiCallback) {
        Log.i(LOG_TAG, "fetchTodos() called");

        // Lazy creation lets a fetch work even if no listener was ever set.
        if (binderTodoListInteractor == null) {
            binderTodoListInteractor = InteractorFactory.getInstance().makeBinderTodoListInteractor();
        }

        initTodoInteractor(new Interactor.Callback<List<BinderTodo>>() {
            @Override
            public void onCompleted(List<BinderTodo> binderTodos) {
                Log.i(LOG_TAG, "fetchTodos() onCompleted called.");
                // The result is delivered only on the fetch's own callback. Any concurrent change
                // events still go to changedListener.
                apiCallback.onCompleted(toTodos(binderTodos));
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(LOG_TAG, "fetchTodos() onError called with: errorCode = {}, message = {}",
                        errorCode, message);

                int errorCodeSdk = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errorMessageSdk = ErrorCodeUtils.convertToSDKErrorMessage(errorCodeSdk);
                apiCallback.onError(errorCodeSdk, errorMessageSdk);
            }
        });
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if (binderTodoListInteractor != null) {
            binderTodoListInteractor.cleanup();
        }
    }

    // Loads the binder, then binds the todo interactor to it and subscribes if needed
    private void initTodoInteractor(final Interactor.Callback<List<BinderTodo>> callback) {
        // Loading the binder by chat id is asynchronous. The init and subscribe steps happen only
        // after it completes.
        UserBinderUtils.loadBinder(getBinderInteractor(), chat.getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                onBinderLoaded(binderObject);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(LOG_TAG, "initBinderTodoListInteractor: loadBinder onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMessage);
                // On the listener path the callback is null, so a failed binder load is only
                // logged.
                if (callback != null) {

                    int errorCodeSdk = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    String errorMessageSdk = ErrorCodeUtils.convertToSDKErrorMessage(errorCodeSdk);
                    callback.onError(errorCodeSdk, errorMessageSdk);
                }
            }

            public void onBinderLoaded(BinderObject binder) {
                Log.e(LOG_TAG, "initBinderTodoListInteractor: loadBinder onComplete()");
                // Init runs again on each successful load, each time with callbacks that read
                // changedListener at event time.
                binderTodoListInteractor.init(binder, new BinderTodoListInteractor.OnBinderTodoCallback() {
                    @Override
                    public void onTodoListCreated(List<BinderTodo> binderTodoList) {
                        if (changedListener != null) {
                            changedListener.onCreated(toTodos(binderTodoList));
                        }
                    }

                    @Override
                    public void onTodoListUpdated(List<BinderTodo> binderTodoList) {
                        if (changedListener != null) {
                            changedListener.onUpdated(toTodos(binderTodoList));
                        }
                    }

                    @Override
                    public void onTodoListDeleted(List<BinderTodo> binderTodoList) {
                        if (changedListener != null) {
                            changedListener.onDeleted(toTodos(binderTodoList));
                        }
                    }
                });

                // A fetch always subscribes, because its callback is non-null; a listener-only
                // init subscribes only while the flag is false. For example, setOnChangedListener
                // followed by fetchTodos gives two subscribes: first with null, then with the
                // fetch callback.
                if (callback != null || !subscribed) {
                    binderTodoListInteractor.subscribe(callback);
                    subscribed = true;
                }
            }
        });
    }

    private List<Todo> toTodos(List<BinderTodo> binderTodoList) {
        List<Todo> todoList = new ArrayList<>(binderTodoList.size());
        for (BinderTodo binderTodo : binderTodoList) {
            todoList.add(new TodoImpl(binderTodo));
        }
        return todoList;
    }
}
