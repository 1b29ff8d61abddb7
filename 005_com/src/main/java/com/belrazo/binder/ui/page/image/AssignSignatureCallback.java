/*
 * Receives the result of assigning a newly created signature element in sign stage 4. On success
 * it signs that element through the presenter's interactor and passes itself to a
 * SignElementOfflineCallback, which finishes the flow. It carries the element and the first
 * resource name and path picked by CreateSignatureCallback. It reaches the presenter, svg tag and
 * caller callback through that CreateSignatureCallback.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

class AssignSignatureCallback implements Interactor.Callback<Void> {
    final CreateSignatureCallback createCallback;
    final BinderSignatureElement element;
    final String name;
    final String path;
    final BinderPageElement pageElement;
    final String elementId;

    AssignSignatureCallback(CreateSignatureCallback callback,
                            BinderSignatureElement element,
                            String name, String path,
                            BinderPageElement pageElement,
                            String elementId) {
        super();
        this.createCallback = callback;
        this.element = element;
        this.name = name;
        this.path = path;
        this.pageElement = pageElement;
        this.elementId = elementId;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(ImagePagePresenterImpl.TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", response);
        // Signing starts only after the assignment succeeds. Passing this instance on lets the
        // final step read the name, path, page element and element id.
        createCallback.presenter.interactor.signElement(element, createCallback.svgTag, name, path,
                new SignElementOfflineCallback(AssignSignatureCallback.this));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(ImagePagePresenterImpl.TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, message);
        // A failed assignment skips signing and goes straight to the caller's callback through
        // showError.
        createCallback.presenter.showError(errorCode, message, createCallback.callback);
    }
}
