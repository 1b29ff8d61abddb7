/*
 * Continues a video creation once checkReplaceFile has settled on a name, passing the file's
 * absolute path, byte length, dimensions, background and thumbnail paths and duration to the
 * import interactor. A null or empty name, or an interactor cleared by cleanup, stops it without
 * creating anything. CreateVideoResultCallback handles the creation's outcome.
 */
package com.belrazo.binder.ui.conversation;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.util.Log;

import java.io.File;

class CreateVideoCallback implements Callback<String> {
    final BinderPresenterImpl presenter;
    final BinderFolder folder;
    final File file;
    final ImageProcessor.VideoInfo videoInfo;

    CreateVideoCallback(BinderPresenterImpl presenter,
                        BinderFolder folder,
                        File file,
                        ImageProcessor.VideoInfo videoInfo) {
        this.presenter = presenter;
        this.folder = folder;
        this.file = file;
        this.videoInfo = videoInfo;
    }

    @Override
    public void onCompleted(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }

        if (presenter.fileImportInteractor == null) {
            return;
        }
        presenter.fileImportInteractor.createVideoFile(folder, null, file.getAbsolutePath(), data, file.length(),
                videoInfo.width, videoInfo.height,
                videoInfo.backgroupPath, videoInfo.thumbnailPath, videoInfo.length, false, false, null,
                new CreateVideoResultCallback(this));
    }

    /**
     * A failed name check also dismisses the large-file alert that createVideoFile may have shown,
     * then reports the error.
     */
    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(BinderPresenterImpl.TAG, "createVideoFile(), errorCode={}, message={}", errorCode, errorMessage);
        if (presenter.mView != null) {
            presenter.mView.dismissLargerFileAlertDialog();
            presenter.mView.showUploadFileErrorDialog(errorCode, errorMessage);
        }
    }
}
