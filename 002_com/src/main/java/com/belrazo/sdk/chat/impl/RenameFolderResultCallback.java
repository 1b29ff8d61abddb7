/*
 * Final step of renameFolder: it reports the interactor's rename result to the caller through the
 * parent RenameFolderCallback and logs the new name on success.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class RenameFolderResultCallback implements Interactor.Callback<Void> {

    final RenameFolderCallback parent;

    RenameFolderResultCallback(RenameFolderCallback callback) {
        this.parent = callback;
    }

    @Override
    public void onCompleted(Void result) {
        Log.i(FolderRepoImpl.TAG, "renameFolder() success with name = {}", parent.newName);
        // The API is typed Void, so success carries null and the caller does not get the renamed
        // folder back.
        parent.callback.onCompleted(null);
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(FolderRepoImpl.TAG, "renameFolder() failed with errorCode={}, message={}", errorCode, message);

        // The raw interactor code is mapped to an SDK code, and the message is derived from that
        // code.
        int error = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String msg = ErrorCodeUtils.convertToSDKErrorMessage(error);
        parent.callback.onError(error, msg);
    }
}
