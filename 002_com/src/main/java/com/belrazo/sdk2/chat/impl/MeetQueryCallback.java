/*
 * The step of startCall that runs after audio joins. It receives the meet's binder and asks the
 * call-logs interactor to create a call log that ties the meet id, the binder id and the peer user
 * together, handing the result to CallLogCreateCallback. If the meet query fails, it reports the
 * error and ends the meet.
 */
package com.belrazo.sdk2.chat.impl;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserCallLogsInteractor;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

class MeetQueryCallback implements Interactor.Callback<UserBinder> {
    final ChatClientImpl chatClient;
    final String meetId;
    final UserObject peerUser;
    final ApiCallback callback;

    MeetQueryCallback(ChatClientImpl chatClient, String meetId, UserObject peerUser, ApiCallback callback) {
        this.chatClient = chatClient;
        this.meetId = meetId;
        this.peerUser = peerUser;
        this.callback = callback;
    }

    @Override
    public void onCompleted(UserBinder userBinder) {
        Log.i(ChatClientImpl.TAG, "queryMeet: success.");
        // While no call event listener is set, callLogsInteractor is null: no log is created and
        // the callback is never called.
        if (chatClient.callLogsInteractor != null) {
            UserCallLogsInteractor.CallLogParam logParam = new UserCallLogsInteractor.CallLogParam();
            logParam.callStatus = 100;
            logParam.callType = 10;
            logParam.clientType = 10;
            logParam.meetId = meetId;
            logParam.meetBinderId = userBinder.getBinderId();
            // peerUser is dereferenced here, so it must be non-null. startCall supplies it from
            // the UserImpl it already checked.
            logParam.peerUserId = peerUser.getUserId();
            chatClient.callLogsInteractor.createCallLog(logParam, new CallLogCreateCallback(this, userBinder));
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.i(ChatClientImpl.TAG, "queryMeet: error with errorCode = {}, errorMessage = {}.", errorCode, errorMessage);
        if (callback != null) {
            callback.onError(errorCode, errorMessage);
        }
        LiveMeetManager.getInst().leaveOrEndMeet(null);
    }
}
