/*
 * Completes the stage 4 create, assign and sign chain once signing returns. It maps the caller's
 * id to the new element's server id, reloads the element's resource when a name and path were
 * signed, and completes the caller's callback. All state comes from the wrapped
 * AssignSignatureCallback and its CreateSignatureCallback, and failures go to the presenter's
 * showError.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

class SignElementOfflineCallback implements Interactor.Callback<Void> {
    final AssignSignatureCallback assignCallback;

    SignElementOfflineCallback(AssignSignatureCallback callback) {
        this.assignCallback = callback;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(ImagePagePresenterImpl.TAG, "signElementOffline - onCompleted() called with: response = {}", response);
        if (assignCallback.createCallback.presenter.view != null) {
            assignCallback.createCallback.presenter.view.idMap(assignCallback.createCallback.id, assignCallback.pageElement.getId());
        }
        // The resource reload is skipped when the name or the path is null.
        if (assignCallback.createCallback.presenter.view != null && assignCallback.name != null && assignCallback.path != null) {
            assignCallback.createCallback.presenter.view.loadResourceForElement(assignCallback.elementId);
        }
        if (assignCallback.createCallback.callback != null) {
            assignCallback.createCallback.callback.onCompleted(null);
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(ImagePagePresenterImpl.TAG, "signElementOffline - onError() called with: errorCode = {}," +
                " message = {}", errorCode, message);
        assignCallback.createCallback.presenter.showError(errorCode, message, assignCallback.createCallback.callback);
    }
}
