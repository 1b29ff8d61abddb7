/*
 * Handles the outcome of loading the chat's binder before a folder is deleted. On success it binds
 * the repo's file-folder interactor to the loaded binder and the repo's change callback, then asks
 * that interactor to delete the folder. DeleteFolderResultCallback reads this object's fields to
 * report the final result. On failure the caller hears a mapped SDK error code and message.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class DeleteFolderCallback implements ApiCallback<BinderObject> {

    final Folder folder;
    final ApiCallback callback;
    final FolderRepoImpl repo;

    DeleteFolderCallback(FolderRepoImpl repo, Folder folder, ApiCallback callback) {
        this.repo = repo;
        this.folder = folder;
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderObject entity) {
        Log.i(FolderRepoImpl.TAG, "deleteFolders() and loadBinder() success!");
        // The interactor has to be bound to the binder that was just loaded before deleteFolder
        // runs, because the delete works on that binder.
        repo.binderFileFolderInteractor.init(repo.binderInteractor.getBinder(), repo.folderCallback, null);
        // The folder must be a FolderImpl, or the cast throws ClassCastException before any delete
        // is sent.
        repo.binderFileFolderInteractor.deleteFolder(((FolderImpl) folder).getBinderFolder(), true, new DeleteFolderResultCallback(this));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(FolderRepoImpl.TAG, "deleteFolders() and loadBinder() failed with errorCode={}, message={}",
                errorCode, message);

        // The message comes from the mapped code, so the server's own message is logged but never
        // reaches the caller.
        int error = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String msg = ErrorCodeUtils.convertToSDKErrorMessage(error);
        callback.onError(error, msg);
    }
}
