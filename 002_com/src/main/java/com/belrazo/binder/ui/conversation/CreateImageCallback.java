/*
 * Continues an image creation once checkReplaceFile has settled on a name. A null or empty name,
 * or an import interactor cleared by cleanup, ends it without creating anything; otherwise the
 * image is created under that name. A failed name check shows the upload error dialog, and
 * CreateImageResultCallback reports the creation's own outcome.
 */
package com.belrazo.binder.ui.conversation;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

class CreateImageCallback implements Callback<String> {
    final BinderPresenterImpl presenter;
    final ImageProcessor.BitmapInfo bitmapInfo;
    final BinderFolder targetFolder;

    CreateImageCallback(BinderPresenterImpl presenter,
                        ImageProcessor.BitmapInfo bitmapInfo,
                        BinderFolder targetFolder) {
        this.presenter = presenter;
        this.bitmapInfo = bitmapInfo;
        this.targetFolder = targetFolder;
    }

    @Override
    public void onCompleted(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }

        if (presenter.fileImportInteractor == null) {
            return;
        }

        // A GIF source forces the original size, which also makes the original path be passed
        // below; this changes the shared BitmapInfo object.
        if (!TextUtils.isEmpty(bitmapInfo.originalPath) && AndroidUtils.isGif(bitmapInfo.originalPath)) {
            bitmapInfo.useOriginalSize = true;
        }
        // The original path is passed only when the original size is used.
        presenter.fileImportInteractor.createImageFile(targetFolder, bitmapInfo.path, data,
                bitmapInfo.outWidth, bitmapInfo.outHeight,
                bitmapInfo.thumbnailPath, bitmapInfo.useOriginalSize ? bitmapInfo.originalPath : null,
                false, null, new CreateImageResultCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(BinderPresenterImpl.TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
        if (presenter.mView != null) {
            presenter.mView.showUploadFileErrorDialog(errorCode, errorMessage);
        }
    }
}
