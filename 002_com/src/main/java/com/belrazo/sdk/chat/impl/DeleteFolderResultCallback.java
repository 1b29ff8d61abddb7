/*
 * Final step of deleteFolder: it relays the interactor's delete result to the caller's
 * ApiCallback, which it reaches through the parent DeleteFolderCallback.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

class DeleteFolderResultCallback implements Interactor.Callback<Void> {

    final DeleteFolderCallback parent;

    DeleteFolderResultCallback(DeleteFolderCallback callback) {
        this.parent = callback;
    }

    @Override
    public void onCompleted(Void result) {
        Log.i(FolderRepoImpl.TAG, "deleteFolders() success!");
        // The caller's callback is typed ApiCallback<Void>, so success carries null.
        parent.callback.onCompleted(null);
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(FolderRepoImpl.TAG, "deleteFolders(), errorCode={}, message={}", errorCode, message);
        // The code and message go to the caller exactly as the interactor gave them.
        parent.callback.onError(errorCode, message);
    }
}
