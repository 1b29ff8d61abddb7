/*
 * Handles the outcome of loading the chat's binder before folders are shared. On success it binds
 * the repo's file-folder interactor to the loaded binder and asks it for a public view URL for the
 * folders. ShareFoldersUrlCallback turns the result into ShareData for the caller. Load failures
 * reach the caller as a mapped SDK code and message.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

import java.util.List;

class ShareFoldersCallback implements ApiCallback<BinderObject> {

    /**
     * Kept as a raw List; toBinderFolders later casts every element to FolderImpl.
     */
    final List folders;
    final ApiCallback callback;
    final FolderRepoImpl repo;

    ShareFoldersCallback(FolderRepoImpl repo, List folders, ApiCallback callback) {
        this.repo = repo;
        this.folders = folders;
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderObject entity) {
        Log.i(FolderRepoImpl.TAG, "shareFiles() and loadBinder() success!");
        repo.binderFileFolderInteractor.init(repo.binderInteractor.getBinder(), repo.folderCallback, null);
        // A null folders list becomes an empty list, so the request is still sent with no folders.
        // An element that is not a FolderImpl throws ClassCastException here.
        repo.binderFileFolderInteractor.requestPublicViewUrl(repo.toBinderFolders(folders), new ShareFoldersUrlCallback(this));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(FolderRepoImpl.TAG, "shareFolders() and loadBinder() failed with errorCode={}, message={}", errorCode, message);

        // The raw load error is mapped, and the message is taken from the mapped code.
        int error = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String msg = ErrorCodeUtils.convertToSDKErrorMessage(error);
        callback.onError(error, msg);
    }
}
