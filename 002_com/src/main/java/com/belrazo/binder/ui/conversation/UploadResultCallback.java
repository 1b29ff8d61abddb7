/*
 * Ends one upload: both outcomes decrement the presenter's pendingUploadCount and dismiss the
 * large-file alert once it reaches zero or below, then pass the result or error to the caller's
 * callback if one was given. A failure also shows the upload error dialog. Example: a batch of two
 * sets the count to 2; the first completion leaves 1, and the second leaves 0 and dismisses the
 * alert.
 */
package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.util.Log;

class UploadResultCallback implements Callback<BinderFile> {

    final UploadResourceCallback uploadResourceCallback;

    UploadResultCallback(UploadResourceCallback uploadResourceCallback) {
        this.uploadResourceCallback = uploadResourceCallback;
    }

    @Override
    public void onCompleted(BinderFile data) {
        Log.d(BinderPresenterImpl.TAG, "uploadResourceFile onCompleted");
        uploadResourceCallback.presenter.pendingUploadCount--;
        if (uploadResourceCallback.presenter.pendingUploadCount <= 0 && uploadResourceCallback.presenter.mView != null) {
            uploadResourceCallback.presenter.mView.dismissLargerFileAlertDialog();
        }
        // uploadFileScanResource passes a callback that logs the scan; uploadResourceFile passes
        // null.
        if (uploadResourceCallback.callback != null) {
            uploadResourceCallback.callback.onCompleted(data);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(BinderPresenterImpl.TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);

        uploadResourceCallback.presenter.pendingUploadCount--;
        if (uploadResourceCallback.presenter.pendingUploadCount <= 0 && uploadResourceCallback.presenter.mView != null) {
            uploadResourceCallback.presenter.mView.dismissLargerFileAlertDialog();
        }
        if (uploadResourceCallback.presenter.mView != null) {
            uploadResourceCallback.presenter.mView.showUploadFileErrorDialog(errorCode, errorMessage);
        }

        if (uploadResourceCallback.callback != null) {
            uploadResourceCallback.callback.onError(errorCode, errorMessage);
        }
    }
}
