/*
 * This is the last step of startPBXCall. It takes the SIP call log created by
 * SipMeetQueryCallback, builds a Call from it and a MeetSessionImpl from the binder, stores the
 * resulting CallSessionImpl in the shared chatClient.callSession and reports it. The client and
 * the caller's callback are reached through the SipMeetQueryCallback.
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

class SipCallLogCreateCallback implements Interactor.Callback<UserCallLog> {
    final SipMeetQueryCallback sipMeetQueryCallback;
    final UserBinder binder;

    SipCallLogCreateCallback(SipMeetQueryCallback sipMeetQueryCallback, UserBinder binder) {
        this.sipMeetQueryCallback = sipMeetQueryCallback;
        this.binder = binder;
    }

    @Override
    public void onCompleted(UserCallLog userCallLog) {
        Log.i(ChatClientImpl.TAG, "createCallLog: completed");
        // Passing the new log means a cancelled PBX call also has that log updated, besides having
        // its meet ended.
        if (sipMeetQueryCallback.chatClient.tryCancelCall(sipMeetQueryCallback.callback, userCallLog)) {
            return;
        }
        Call call = new Call(userCallLog);
        MeetSessionImpl meetSession = new MeetSessionImpl(binder);
        sipMeetQueryCallback.chatClient.callSession = new CallSessionImpl(call, meetSession);
        sipMeetQueryCallback.callback.onCompleted(sipMeetQueryCallback.chatClient.callSession);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(ChatClientImpl.TAG, "createCallLog: errorCode={}, message={}", errorCode, errorMsg);
        // The meet already started for this call is ended after the caller hears of the error.
        sipMeetQueryCallback.callback.onError(errorCode, errorMsg);
        LiveMeetManager.getInst().leaveOrEndMeet(null);
    }
}
