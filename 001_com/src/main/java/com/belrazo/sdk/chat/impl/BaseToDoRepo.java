package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

public class BaseToDoRepo {
    /**
     * Log lines from this class are tagged with MyTodoRepoImpl's simple name.
     */
    private static final String logTag = MyTodoRepoImpl.class.getSimpleName();
    private BinderInteractor binderInteractor;

    public BaseToDoRepo() {
        binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();
    }

    /**
     * Package-private access to the shared interactor; it returns null once cleanup has run.
     */
    BinderInteractor getBinderInteractor() {
        return this.binderInteractor;
    }

    public void cleanup() {
        // The null check makes a second cleanup call a no-op, because the first call nulls the
        // field.
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    /**
     * Flag/unflag a todo.
     * @param todo the todo
     * @param isFlag true to flag a todo; false to unflag.
     * @param apiCallback To notify the result
     */
    public void flagTodo(final Todo todo, final boolean isFlag, final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "flagTodo() called with: isFlagged = {}, apiCallback = {}", isFlag, apiCallback);
        // Held as a final local so the nested callbacks below can reach it after the binder loads.
        final TodoProfileInteractor interactor = InteractorFactory.getInstance().makeTodoProfileInteractor();
        BinderTodo binderTodo = ((TodoImpl)todo).getBinderTodo();
        interactor.init(binderTodo, null);

        UserBinderUtils.loadBinder(binderInteractor, todo.getChat().getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject result) {
                interactor.markFlagged(isFlag, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(logTag, "flagTodo: success");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(logTag, "flagTodo: marFlagged onError() called with: errorCode = {}, message = {}", errorCode, message);
                        // The interactor code is converted first, and the caller's message is
                        // derived from the converted code, so the interactor's own message text
                        // appears only in the log.
                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // A load failure takes the same conversion, so the caller gets one error shape
                // whichever stage failed.
                Log.e(logTag, "flagTodo: loadBinder onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Complete/uncomplete a todo.
     * @param todo the todo.
     * @param isCompleted true to completed a todo; false to uncomplete.
     * @param apiCallback To notify the result
     */
    public void completeTodo(final Todo todo, final boolean isCompleted, final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "completeTodo() called with: isCompleted = {}, apiCallback = {}", isCompleted, apiCallback);
        final TodoProfileInteractor interactor = InteractorFactory.getInstance().makeTodoProfileInteractor();
        BinderTodo binderTodo = ((TodoImpl)todo).getBinderTodo();
        interactor.init(binderTodo, null);

        // Same load-then-act order as flagTodo; markCompleted waits for this binder load to
        // succeed.
        UserBinderUtils.loadBinder(binderInteractor, todo.getChat().getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject result) {
                interactor.markCompleted(isCompleted, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(logTag, "completeTodo success");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(logTag, "completeTodo: onError() called with: errorCode = {}, message = {}", errorCode, message);
                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(logTag, "completeTodo: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Delete a todo
     * @param todo the todo
     * @param apiCallback To notify the result
     */
    public void deleteTodo(final Todo todo, final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "deleteTodo() called with apiCallback = {}", apiCallback);
        final TodoProfileInteractor interactor = InteractorFactory.getInstance().makeTodoProfileInteractor();
        BinderTodo binderTodo = ((TodoImpl)todo).getBinderTodo();
        interactor.init(binderTodo, null);

        UserBinderUtils.loadBinder(binderInteractor, todo.getChat().getId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject result) {
                // Runs only after the binder loads; success and failure are reported exactly as in
                // the two methods above.
                interactor.deleteTodo(new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(logTag, "deleteTodo success");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(logTag, "deleteTodo: onError() called with: errorCode = {}, message = {}", errorCode, message);
                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(logTag, "deleteTodo: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }
}
