/*
 * Handles the outcome of loading the chat's binder before a rename. On success it binds the repo's
 * file-folder interactor to the loaded binder and change callback, then asks it to rename the
 * folder to newName. RenameFolderResultCallback reads newName and the caller's callback from this
 * object. Load failures go to the caller as a mapped SDK code and message.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class RenameFolderCallback implements ApiCallback<BinderObject> {

    final Folder folder;
    final String newName;
    final ApiCallback callback;
    final FolderRepoImpl repo;

    RenameFolderCallback(FolderRepoImpl repo, Folder folder, String newName, ApiCallback callback) {
        this.repo = repo;
        this.folder = folder;
        this.newName = newName;
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderObject entity) {
        Log.i(FolderRepoImpl.TAG, "renameFolder() and loadBinder() success!");
        // The cast runs before init, so a folder that is not a FolderImpl throws before the
        // interactor is re-bound.
        BinderFolder binderFolder = ((FolderImpl) folder).getBinderFolder();
        repo.binderFileFolderInteractor.init(repo.binderInteractor.getBinder(), repo.folderCallback, null);
        // newName is passed as given; nothing here checks it for null or empty.
        repo.binderFileFolderInteractor.renameFolder(binderFolder, newName, new RenameFolderResultCallback(this));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(FolderRepoImpl.TAG, "renameFolder() and loadBinder() failed with errorCode={}, message={}", errorCode, message);

        // The caller's message comes from the mapped code rather than from the server message.
        int error = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String msg = ErrorCodeUtils.convertToSDKErrorMessage(error);
        callback.onError(error, msg);
    }
}
