/*
 * Second step of a forced end of sharing, after the presenter role is held. Once all session files
 * are deleted, it asks the session to stop page sharing and hands off to StopPageSharingCallback.
 * If deletion fails, it reports error 774 with the server message to the caller kept in
 * ForceEndSharePresenterCallback, and only logs the original code.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

class DeleteAllFilesCallback implements Interactor.Callback<Void> {
    final ForceEndSharePresenterCallback forceEndCallback;

    DeleteAllFilesCallback(ForceEndSharePresenterCallback endSharePresenterCallback) {
        this.forceEndCallback = endSharePresenterCallback;
    }

    @Override
    public void onCompleted(Void aVoid) {
        // The provider and the caller's callback are both reached through forceEndCallback, so
        // nothing extra has to be passed down the chain.
        forceEndCallback.presentingProvider.sessionInteractor.stopPageSharing(new StopPageSharingCallback(this));
    }

    @Override
    public void onError(int code, String message) {
        if (forceEndCallback.callback != null) {
            forceEndCallback.callback.onFailed(
                    SessionErrorImp.getError(774, message));
        }
        Log.e(FilePresentingProviderImpl.TAG, "Failed to delete sharing files and error code is " + code + ", error message is " + message);
    }
}
