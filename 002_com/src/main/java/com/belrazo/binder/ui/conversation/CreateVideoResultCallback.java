/*
 * Ends a video creation: both outcomes dismiss the large-file alert that createVideoFile may have
 * shown, and a failure also shows the upload error dialog. Videos do not use pendingUploadCount,
 * so the alert is dismissed directly.
 */
package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.util.Log;

class CreateVideoResultCallback implements Callback<BinderFile> {
    final CreateVideoCallback createVideoCallback;

    CreateVideoResultCallback(CreateVideoCallback createVideoCallback) {
        this.createVideoCallback = createVideoCallback;
    }

    @Override
    public void onCompleted(BinderFile data) {
        if (createVideoCallback.presenter.mView != null) {
            createVideoCallback.presenter.mView.dismissLargerFileAlertDialog();
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(BinderPresenterImpl.TAG, "createVideoFile(), errorCode={}, message={}", errorCode, errorMessage);
        if (createVideoCallback.presenter.mView != null) {
            createVideoCallback.presenter.mView.dismissLargerFileAlertDialog();
            createVideoCallback.presenter.mView.showUploadFileErrorDialog(errorCode, errorMessage);
        }
    }
}
