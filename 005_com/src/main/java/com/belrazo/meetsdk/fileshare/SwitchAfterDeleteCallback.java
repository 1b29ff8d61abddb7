/*
 * Last step of deleteCurrentPage. A successful switch to the replacement page is reported as TRUE,
 * and a failed switch forwards its code and message to the callback held by DeleteFilesCallback.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.meetsdk.error.SessionErrorImp;

class SwitchAfterDeleteCallback implements Interactor.Callback<Void> {
    final DeleteFilesCallback deleteFilesCallback;

    SwitchAfterDeleteCallback(DeleteFilesCallback deleteFilesCallback) {
        this.deleteFilesCallback = deleteFilesCallback;
    }

    @Override
    public void onCompleted(Void aVoid) {
        deleteFilesCallback.callback.onCompleted(Boolean.TRUE);
    }

    @Override
    public void onError(int code, String message) {
        deleteFilesCallback.callback.onFailed(SessionErrorImp.getError(code, message));
    }
}
