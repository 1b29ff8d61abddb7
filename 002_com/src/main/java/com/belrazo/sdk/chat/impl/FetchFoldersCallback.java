package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

/**
 * First step of fetchFolders. It runs once the chat's binder has loaded.
 */
class FetchFoldersCallback implements ApiCallback<BinderObject> {

    final Folder folder;
    final ApiCallback callback;
    final FolderRepoImpl repo;

    FetchFoldersCallback(FolderRepoImpl repo, Folder folder, ApiCallback callback) {
        this.repo = repo;
        this.folder = folder;
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderObject entity) {
        // Binds the interactor to the binder just loaded; this must come before the subscribe
        // call, which works on that binder. The folder must be a FolderImpl, or null for the root.
        repo.binderFileFolderInteractor.init(repo.binderInteractor.getBinder(), repo.folderCallback, null);
        repo.binderFileFolderInteractor.subscribeSubFolders(folder == null ? null : ((FolderImpl) folder).getBinderFolder(), new FetchFoldersSubscribeCallback(this));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(FolderRepoImpl.TAG, "fetchFolders() loadBinder() failed, errorCode={}, message={}", errorCode, message);

        // Load failures are reported with an SDK code, and the message is derived from that code.
        int error = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String msg = ErrorCodeUtils.convertToSDKErrorMessage(error);
        callback.onError(error, msg);
    }
}
