/*
 * Second stage of renaming a file: it reports the interactor's rename result to the app's callback
 * held by RenameFileCallback, passing null on success.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class RenameFileInteractorCallback implements Interactor.Callback<Void> {
    final RenameFileCallback renameCallback;

    RenameFileInteractorCallback(RenameFileCallback renameFileCallback) {

        this.renameCallback = renameFileCallback;
    }

    @Override
    public void onCompleted(Void aVoid) {

        // Logs the name as the app gave it, without the extension that RenameFileCallback
        // appended.
        Log.i(FileRepoImpl.TAG, "renameFile() success with name = {}", renameCallback.newName);
        renameCallback.callback.onCompleted(null);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {

        Log.e(FileRepoImpl.TAG, "renameFile() failed with errorCode={}, message={}", errorCode, errorMsg);
        // Maps the interactor code to an SDK code and takes the message from that code; errorMsg
        // is only logged.
        int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String msg = ErrorCodeUtils.convertToSDKErrorMessage(code);
        renameCallback.callback.onError(code, msg);
    }
}
