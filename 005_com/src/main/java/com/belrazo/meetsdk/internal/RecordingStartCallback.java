/*
 * Handles the result of starting a recording. On success it asks the session core's interactor for
 * the recording URL, handing itself to RecordingUrlCallback, which reads the stored caller
 * callback. On failure it forwards the error to that callback, if one was given.
 */
package com.belrazo.meetsdk.internal;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.util.Log;

class RecordingStartCallback implements ApiCallback<Void> {

    final ApiCallback callback;
    final MxSessionCoreImpl sessionCore;

    RecordingStartCallback(MxSessionCoreImpl sessionCore, ApiCallback callback) {
        this.sessionCore = sessionCore;
        this.callback = callback;
    }

    @Override
    public void onCompleted(Void aVoid) {
        Log.i("MxSessionProvider", "Start recording successfully!");

        sessionCore.interactor.fetchRecordingUrl(new RecordingUrlCallback(this));
    }

    @Override
    public void onFailed(SessionError error) {
        Log.e("MxSessionProvider", "Fail to start recording and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());

        if (callback != null) {
            callback.onFailed(error);
        }
    }
}
