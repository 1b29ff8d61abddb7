/*
 * First stage of deleting files: once the chat's binder has loaded, it binds the repo's
 * file-folder interactor to that binder and asks it to delete the files. It hands itself to
 * DeleteFilesInteractorCallback, so that the second stage can reach the app's callback.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Callback for deleteFiles when getting binder object
 */

class DeleteFilesCallback implements ApiCallback<BinderObject> {
    /**
     * The app's callback, which both stages report to.
     */
    final ApiCallback callback;
    final FileRepoImpl repo;
    final List files;

    DeleteFilesCallback(FileRepoImpl repo,
            List files,
            ApiCallback callback) {

        this.repo = repo;
        this.files = files;
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderObject binderObject) {

        Log.i(FileRepoImpl.TAG, "deleteFiles() and loadBinder() success!");
        // Loaded binder now, delete the files
        repo.fileFolderInteractor.init(repo.binderInteractor.getBinder(), repo.changeCallback, null);
        repo.fileFolderInteractor.deleteFiles(repo.unwrapFiles(files),
                new DeleteFilesInteractorCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {

        Log.e(FileRepoImpl.TAG,
                "deleteFiles() and loadBinder() failed with errorCode={}, message={}",
                errorCode,
                errorMsg);
        // The message sent to the app comes from the converted code; the original errorMsg is only
        // logged.
        int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String msg = ErrorCodeUtils.convertToSDKErrorMessage(code);
        callback.onError(code, msg);
    }
}
