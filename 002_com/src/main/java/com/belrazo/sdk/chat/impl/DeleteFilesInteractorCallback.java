/*
 * Second stage of deleting files: it reports the interactor's delete result to the app callback
 * held by the DeleteFilesCallback it was built with, passing null on success because the result
 * type is Void.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class DeleteFilesInteractorCallback implements Interactor.Callback<Void> {
    final DeleteFilesCallback deleteCallback;

    DeleteFilesInteractorCallback(DeleteFilesCallback fileCallback) {

        this.deleteCallback = fileCallback;
    }

    @Override
    public void onCompleted(Void aVoid) {

        Log.i(FileRepoImpl.TAG, "deleteFiles() success!");
        deleteCallback.callback.onCompleted(null);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {

        Log.e(FileRepoImpl.TAG, "deleteFiles(), errorCode={}, message={}", errorCode, errorMsg);
        // Interactor codes are mapped to SDK codes, and the message is taken from the mapped code,
        // not from errorMsg.
        int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String msg = ErrorCodeUtils.convertToSDKErrorMessage(code);
        deleteCallback.callback.onError(code, msg);
    }
}
