/*
 * Continues an upload once the name check is done. A non-empty name with a live import interactor
 * starts the upload, whose result UploadResultCallback handles. Every other ending counts the file
 * as finished through finishWithoutUpload, so the batch's large-file alert can still be dismissed.
 * On these early endings the caller's optional callback is not called.
 */
package com.belrazo.binder.ui.conversation;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.util.Log;

class UploadResourceCallback implements Callback<String> {
    final BinderPresenterImpl presenter;
    final BinderFolder folder;
    final String filePath;
    final Callback callback;

    UploadResourceCallback(BinderPresenterImpl presenter,
                           BinderFolder folder,
                           String filePath,
                           Callback callback) {
        this.presenter = presenter;
        this.folder = folder;
        this.filePath = filePath;
        this.callback = callback;
    }

    @Override
    public void onCompleted(String data) {
        if (TextUtils.isEmpty(data)) {
            finishWithoutUpload();
            return;
        }

        if (presenter.fileImportInteractor == null) {
            finishWithoutUpload();
            return;
        }

        presenter.fileImportInteractor.uploadResourceFile(folder, filePath, data, false, null, new UploadResultCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(BinderPresenterImpl.TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);

        finishWithoutUpload();
        if (presenter.mView != null) {
            presenter.mView.showUploadFileErrorDialog(errorCode, errorMessage);
        }
    }

    /**
     * Mirrors the decrement in UploadResultCallback; the test for zero or below also covers a
     * count driven below zero by uploads that never set it.
     */
    private void finishWithoutUpload() {
        presenter.pendingUploadCount--;
        if (presenter.pendingUploadCount <= 0 && presenter.mView != null) {
            presenter.mView.dismissLargerFileAlertDialog();
        }
    }
}
