/*
 * Finishes the recording start chain by delivering the fetched recording URL, or an error, to the
 * caller's callback held by the RecordingStartCallback that created it.
 */
package com.belrazo.meetsdk.internal;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

class RecordingUrlCallback implements Interactor.Callback<String> {

    final RecordingStartCallback startCallback;

    RecordingUrlCallback(RecordingStartCallback startCallback) {
        this.startCallback = startCallback;
    }

    @Override
    public void onCompleted(String recordingUrl) {
        Log.i("MxSessionProvider", "Get recording url successfully and url is " + recordingUrl);

        // The callback is a raw ApiCallback, so the String URL is passed even though the start
        // step was typed as Void.
        ApiCallback callback = startCallback.callback;
        if (callback != null) {
            callback.onCompleted(recordingUrl);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e("MxSessionProvider", "Fail to get the recording url and error code is " + errorCode + ", error message is " + errorMessage);

        ApiCallback callback = startCallback.callback;
        if (callback != null) {
            // Only the message is kept; the interactor's errorCode is logged and replaced by 1794.
            callback.onFailed(SessionErrorImp.getError(1794, errorMessage));
        }
    }
}
