/*
 * Bridges signee creation to assignment: a found or created NullEntity is passed to the manager's
 * assignSignee along with the stored element and the caller's callback. Errors are logged and
 * forwarded unchanged.
 */
package com.belrazo.binder.todo;

import com.belrazo.binder.entity.NullEntity;
import com.belrazo.binder.entity.ResourceElement;
import com.belrazo.util.Log;

final class SigneeAssignCallback implements ApiCallbacks.Callback {

    private ResourceElement element;
    private PageElementManager manager;
    private ApiCallbacks.Callback callback;

    SigneeAssignCallback(PageElementManager manager, ResourceElement element, ApiCallbacks.Callback callback) {
        this.manager = manager;
        this.element = element;
        this.callback = callback;
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(PageElementManager.TAG, "onError: errorCode={}, message={}", errorCode, message);
        if (callback != null) {
            callback.onError(errorCode, message);
        }
    }

    @Override
    public void onSuccess(Object result) {
        NullEntity object = (NullEntity) result;
        Log.i(PageElementManager.TAG, "onCompleted");
        // A null result, which comes from a SUCCESS reply without data, ends the chain here, and
        // the caller's callback is never called.
        if (object != null) {
            manager.assignSignee(element, object, callback);
        }
    }
}
