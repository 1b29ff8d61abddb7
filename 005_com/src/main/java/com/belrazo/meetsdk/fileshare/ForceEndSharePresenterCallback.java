/*
 * First step of forceEndShare. Once the local user holds the presenter role, it deletes every
 * session file and passes itself on, so that DeleteAllFilesCallback and StopPageSharingCallback
 * can reach the provider and the caller. If the presenter role cannot be taken, it reports error
 * 770 to the caller and only logs the original code.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

class ForceEndSharePresenterCallback implements Interactor.Callback<Boolean> {
    final FilePresentingProviderImpl presentingProvider;
    final ApiCallback callback;

    ForceEndSharePresenterCallback(
            FilePresentingProviderImpl filePresentingProvider, ApiCallback apiCallback) {
        this.presentingProvider = filePresentingProvider;
        this.callback = apiCallback;
    }

    @Override
    public void onCompleted(Boolean aBoolean) {
        presentingProvider.sessionInteractor.deleteAllFiles(new DeleteAllFilesCallback(this));
    }

    @Override
    public void onError(int code, String message) {
        if (callback != null) {
            callback.onFailed(SessionErrorImp.getError(770));
        }
        Log.e(FilePresentingProviderImpl.TAG, "Failed to get presenter privilege and error code is " + code + ", error message is " + message);
    }
}
