/*
 * Declares a generic callback that receives a result together with an optional JWT string.
 */
package com.belrazo.binder.model

public interface CorePreActionCallback<T> {
    fun handle(result: T, jwtToken: String?);
}
