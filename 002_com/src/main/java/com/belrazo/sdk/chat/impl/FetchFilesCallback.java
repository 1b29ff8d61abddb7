package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

/**
 * Callback for fetchFiles when getting binder object
 */

class FetchFilesCallback implements ApiCallback<BinderObject> {
    /**
     * Receives a List<File> on success, or an SDK error code and message.
     */
    final ApiCallback callback;
    final FileRepoImpl repo;
    final Folder folder;

    FetchFilesCallback(FileRepoImpl repo,
            Folder folder,
            ApiCallback callback) {

        this.repo = repo;
        this.folder = folder;
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderObject binderObject) {

        // Loaded binder now, subscribe the files of the folder
        repo.fileFolderInteractor.init(repo.binderInteractor.getBinder(), repo.changeCallback, null);
        // The folder must be a FolderImpl, or null for the root. The subscription result goes to SubscribeFilesCallback,
        // which completes the app's callback.
        repo.fileFolderInteractor.subscribeSubFiles(folder == null ? null : ((FolderImpl) folder).getBinderFolder(),
                new SubscribeFilesCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {

        Log.e(FileRepoImpl.TAG,
                "fetchFiles() and loadBinder() failed with errorCode={}, message={}",
                errorCode,
                errorMsg);
        // The message is derived from the mapped SDK code, so the internal errorMsg is only
        // logged, never passed to the app.
        int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String msg = ErrorCodeUtils.convertToSDKErrorMessage(code);
        callback.onError(code, msg);
    }
}
