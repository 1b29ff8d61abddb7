/*
 * Declares the callback that asynchronous loads report through: a result on success, or an error
 * code and message.
 */
package com.belrazo.binder.todo;

public interface ResourceLoader {

    public interface LoadCallback<T> {

        public void onSuccess(T result);

        public void onError(int errorCode, String errorMessage);
    }

}
