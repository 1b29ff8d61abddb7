package com.belrazo.sdk.common;

/**
 * Told of each event of one kind, with the data the event carries.
 */
public interface EventListener<T> {

    void onEvent(T data);
}
