/*
 * Receives the result of the CONNECTED update sent by AudioJoinCallback. Success needs no action.
 * Failure reports the error to the joining caller, if there is one, and ends the meet.
 */
package com.belrazo.sdk2.chat.impl;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.meet.LiveMeetManager;

class CallStatusUpdateCallback implements Interactor.Callback<Void> {
    final AudioJoinCallback audioJoinCallback;

    CallStatusUpdateCallback(AudioJoinCallback audioJoinCallback) {
        this.audioJoinCallback = audioJoinCallback;
    }

    @Override
    public void onCompleted(Void aVoid) {

    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (audioJoinCallback.callback != null) {
            audioJoinCallback.callback.onError(errorCode, errorMsg);
        }
        LiveMeetManager.getInst().leaveOrEndMeet(null);
    }
}
