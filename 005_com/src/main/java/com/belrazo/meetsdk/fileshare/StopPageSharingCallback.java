/*
 * Last step of a forced end. It finds the provider and the caller by walking back through
 * DeleteAllFilesCallback and ForceEndSharePresenterCallback. On success it runs stopPresenting,
 * which cancels uploads, clears the flags and notifies the lifecycle listener, and then completes
 * the caller. On failure it passes the server code and message through and logs them.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

class StopPageSharingCallback implements Interactor.Callback<Void> {
    final DeleteAllFilesCallback deleteAllCallback;

    StopPageSharingCallback(DeleteAllFilesCallback deleteAllFilesCallback) {
        this.deleteAllCallback = deleteAllFilesCallback;
    }

    @Override
    public void onCompleted(Void aVoid) {
        deleteAllCallback.forceEndCallback.presentingProvider.stopPresenting();
        if (deleteAllCallback.forceEndCallback.callback != null) {
            deleteAllCallback.forceEndCallback.callback.onCompleted(null);
        }
    }

    @Override
    public void onError(int code, String message) {
        if (deleteAllCallback.forceEndCallback.callback != null) {
            deleteAllCallback.forceEndCallback.callback.onFailed(
                    SessionErrorImp.getError(code, message));
        }
        Log.e(FilePresentingProviderImpl.TAG, "Failed to stop file sharing and error code is " + code + ", error message is " + message);
    }
}
