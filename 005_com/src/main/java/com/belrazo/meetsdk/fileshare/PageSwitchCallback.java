/*
 * Last step of startShareWithPage: it reports the page switch result to the caller stored in
 * SwitchPageAfterPresenterCallback.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

class PageSwitchCallback implements Interactor.Callback<Void> {
    final SwitchPageAfterPresenterCallback switchCallback;

    PageSwitchCallback(SwitchPageAfterPresenterCallback callback) {
        this.switchCallback = callback;
    }

    @Override
    public void onCompleted(Void param) {
        Log.i(FilePresentingProviderImpl.TAG, "Share page successfully");
        // If the component was invalidated while the switch was in flight, the success is dropped
        // without calling back.
        if(!switchCallback.presentingProvider.componentValid) {
            return;
        }
        if (switchCallback.callback != null) {
            switchCallback.callback.onCompleted(null);
        }
    }

    @Override
    public void onError(int code, String message) {
        Log.e(FilePresentingProviderImpl.TAG, "switchToPage onError: errorCode=" + code + " message=" + message);
        // A failed switch is reported as error 773 with the server message, whether or not the
        // component is still valid.
        if (switchCallback.callback != null) {
            switchCallback.callback.onFailed(
                    SessionErrorImp.getError(773, message));
        }
    }
}
