/*
 * Asynchronous callbacks: onCompleted receives the value, onError a numeric code and description;
 * Callback2 also reports a file descriptor.
 */
package com.belrazo.binder.model.interactor;

public interface Interactor {
    interface Callback<T> {
        void onCompleted(T t);

        void onError(int errorCode, String description);
    }

    interface Callback2<T> extends Callback<T> {
        void onFileDescriptorCompleted(String fd);
    }
}
