/*
 * First stage of sharing files: once the binder has loaded, it binds the interactor to that binder
 * and requests a public view URL for the unwrapped files. It hands itself to
 * ShareFilesUrlCallback, which answers the app's callback.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

import java.util.List;

class ShareFilesCallback implements ApiCallback<BinderObject> {
    final ApiCallback callback;
    final FileRepoImpl repo;
    final List files;

    ShareFilesCallback(FileRepoImpl repo,
            List files,
            ApiCallback callback) {

        this.repo = repo;
        this.files = files;
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderObject binderObject) {

        Log.i(FileRepoImpl.TAG, "shareFiles() and loadBinder() success!");
        // Loaded binder now, request the public view url of the files
        repo.fileFolderInteractor.init(repo.binderInteractor.getBinder(), repo.changeCallback, null);
        // unwrapFiles turns a null list into an empty one, and it needs every element to be a
        // FileImpl.
        repo.fileFolderInteractor.requestPublicViewUrl(repo.unwrapFiles(files),
                null,
                new ShareFilesUrlCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {

        Log.e(FileRepoImpl.TAG,
                "shareFiles() and loadBinder() failed with errorCode={}, message={}",
                errorCode,
                errorMsg);
        // As in the other callbacks, the message comes from the converted code, not from errorMsg.
        int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String msg = ErrorCodeUtils.convertToSDKErrorMessage(code);
        callback.onError(code, msg);
    }
}
