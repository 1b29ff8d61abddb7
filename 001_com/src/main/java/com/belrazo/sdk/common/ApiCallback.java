package com.belrazo.sdk.common;

/**
 * The result of an asynchronous SDK call: onCompleted with its result, or onError.
 */
public interface ApiCallback<T> {

    void onCompleted(T result);

    void onError(int errorCode, String errorMsg);
}
