/*
 * This is the last step of startCall. It takes the call log that MeetQueryCallback asked for,
 * builds a Call from it and a MeetSessionImpl from the binder, stores the resulting
 * CallSessionImpl in the shared chatClient.callSession and reports it. The client and the caller's
 * callback are reached through the MeetQueryCallback.
 */
package com.belrazo.sdk2.chat.impl;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

class CallLogCreateCallback implements Interactor.Callback<UserCallLog> {
    final MeetQueryCallback meetQueryCallback;
    final UserBinder binder;

    CallLogCreateCallback(MeetQueryCallback meetQueryCallback, UserBinder binder) {
        this.meetQueryCallback = meetQueryCallback;
        this.binder = binder;
    }

    @Override
    public void onCompleted(UserCallLog userCallLog) {
        Log.i(ChatClientImpl.TAG, "createCallLog: completed");

        // Passing the new log means a cancelled call also has that log updated, besides having its
        // meet ended.
        if (meetQueryCallback.chatClient.tryCancelCall(meetQueryCallback.callback, userCallLog)) {
            return;
        }
        Call call = new Call(userCallLog);
        MeetSessionImpl meetSession = new MeetSessionImpl(binder);
        meetQueryCallback.chatClient.callSession = new CallSessionImpl(call, meetSession);
        meetQueryCallback.callback.onCompleted(meetQueryCallback.chatClient.callSession);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(ChatClientImpl.TAG, "createCallLog: errorCode={}, message={}", errorCode, errorMsg);
        // The meet already started for this call is ended after the caller hears of the error.
        meetQueryCallback.callback.onError(errorCode, errorMsg);
        LiveMeetManager.getInst().leaveOrEndMeet(null);
    }
}
