/*
 * Receives the result of an image creation started by CreateImageCallback: success needs no
 * action, and a failure shows the upload error dialog through the presenter reached via that
 * callback.
 */
package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.util.Log;

class CreateImageResultCallback implements Callback<BinderFile> {

    final CreateImageCallback createImageCallback;

    CreateImageResultCallback(CreateImageCallback createImageCallback) {
        this.createImageCallback = createImageCallback;
    }

    @Override
    public void onCompleted(BinderFile data) {
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(BinderPresenterImpl.TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
        if (createImageCallback.presenter.mView != null) {
            createImageCallback.presenter.mView.showUploadFileErrorDialog(errorCode, errorMessage);
        }
    }
}
