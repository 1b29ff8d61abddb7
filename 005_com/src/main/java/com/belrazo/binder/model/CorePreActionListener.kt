/*
 * Declares an event listener called before an action with its data and an optional Boolean
 * callback for the answer.
 */
package com.belrazo.binder.model

import java.util.EventListener

public interface CorePreActionListener<T> : EventListener {
    fun onPreAction(data: T, callback: CorePreActionCallback<Boolean>?);
}
