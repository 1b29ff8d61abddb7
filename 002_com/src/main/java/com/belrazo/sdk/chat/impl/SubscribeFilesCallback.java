/*
 * Final stage of fetching files: it receives the BinderFiles of the subscribed folder, wraps each
 * one in a FileImpl through the repo, and hands the list to the app callback kept by
 * FetchFilesCallback. Errors are mapped to SDK codes first.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Callback for fetchFiles when subscribing file list from interactor
 */

class SubscribeFilesCallback implements Interactor.Callback<List<BinderFile>> {
    final FetchFilesCallback fetchCallback;

    SubscribeFilesCallback(FetchFilesCallback fetchFilesCallback) {

        // Keep backing callback which is registered by app in fetchFiles API.
        this.fetchCallback = fetchFilesCallback;
    }

    @Override
    public void onCompleted(List<BinderFile> binderFileList) {

        // The list must not be null at this point, since its size is read for the log.
        Log.i(FileRepoImpl.TAG, "fetchFiles success with file size = {}", binderFileList.size());
        fetchCallback.callback.onCompleted(fetchCallback.repo.wrapBinderFiles(binderFileList));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {

        Log.e(FileRepoImpl.TAG, "fetchFiles() failed with errorCode={}, message={}", errorCode, errorMsg);
        // The SDK message comes from the mapped code, and errorMsg only reaches the log.
        int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String msg = ErrorCodeUtils.convertToSDKErrorMessage(code);
        fetchCallback.callback.onError(code, msg);
    }
}
