/*
 * Final step of fetchFolders. It receives the sub-folders returned by the interactor's
 * subscription and hands them to the caller as Folder objects. On failure it maps the error to an
 * SDK code and message. It reaches the repo and the caller's callback through its parent
 * FetchFoldersCallback.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

import java.util.List;

class FetchFoldersSubscribeCallback implements Interactor.Callback<List<BinderFolder>> {

    final FetchFoldersCallback parent;

    FetchFoldersSubscribeCallback(FetchFoldersCallback callback) {
        this.parent = callback;
    }

    @Override
    public void onCompleted(List<BinderFolder> result) {
        Log.i(FolderRepoImpl.TAG, "fetchFolders() success with file size = {}", result.size());
        // toFolders wraps each BinderFolder in a FolderImpl and keeps the list order, so the
        // caller gets one Folder per entry.
        parent.callback.onCompleted(parent.repo.toFolders(result));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(FolderRepoImpl.TAG, "fetchFolders() failed, errorCode={}, message={}", errorCode, message);

        // The message is built from the mapped code, not taken from the interactor's message.
        int error = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String msg = ErrorCodeUtils.convertToSDKErrorMessage(error);
        parent.callback.onError(error, msg);
    }
}
