/*
 * Continues startPBXCall once audio joins. Unless the call was cancelled, it builds a call log
 * that ties the meet id and binder id to a SIP address for the dialled number, and asks the
 * call-logs interactor to create it, with SipCallLogCreateCallback building the session. If the
 * meet query fails, it reports the error and ends the meet.
 */
package com.belrazo.sdk2.chat.impl;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserCallLogsInteractor;
import com.belrazo.binder.ui.call.uc.SipConfig;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

class SipMeetQueryCallback implements Interactor.Callback<UserBinder> {
    final ChatClientImpl chatClient;
    final ApiCallback callback;
    final String meetId;
    final String sipNumber;
    final UserObject peerUser;

    SipMeetQueryCallback(ChatClientImpl chatClient, ApiCallback callback, String meetId, String sipNumber, UserObject peerUser) {
        this.chatClient = chatClient;
        this.callback = callback;
        this.meetId = meetId;
        this.sipNumber = sipNumber;
        this.peerUser = peerUser;
    }

    @Override
    public void onCompleted(UserBinder userBinder) {
        Log.i(ChatClientImpl.TAG, "queryMeet: completed");
        // Unlike MeetQueryCallback, this checks for cancellation before the log is created, so a
        // cancelled PBX call gets no log from this step.
        if (chatClient.tryCancelCall(callback, null)) {
            return;
        }
        // While no call event listener is set, callLogsInteractor is null: no log is created and
        // the callback is never called.
        if (chatClient.callLogsInteractor != null) {
            UserCallLogsInteractor.CallLogParam logParam = new UserCallLogsInteractor.CallLogParam();
            logParam.callStatus = 100;
            logParam.callType = 10;
            logParam.clientType = 10;
            logParam.meetId = meetId;
            logParam.meetBinderId = userBinder.getBinderId();

            // The gateway address for the SIP URI comes from the current user's SIP configuration.
            SipConfig config = SipConfig.build(MyProfileInteractorImpl.getInstance().getSIPConfiguration());
            // SIP address
            Log.i(ChatClientImpl.TAG, "makeUserCallLog: sip address={}", logParam.peerSipAddress);
            // Strips everything except digits, '*', '#' and '+', as startPBXCall did, e.g. "(12)
            // 34-5#" gives "12345#".
            String dialString = sipNumber.replaceAll(ChatClientImpl.PHONE_NUM_PATTERN, "");
            Log.i(ChatClientImpl.TAG, "makeUserCallLog: dialString={}", dialString);
            // A display name is taken from the peer's first name, otherwise the last name, and is
            // left out if neither is set. Example: first name "Ana", dial string "12345#" and
            // gateway G give "Ana" <sip:12345#@G>. With no name or no peer the address is
            // <sip:12345#@G>.
            if (peerUser != null) {
                if (!StringUtils.isEmpty(peerUser.getFirstName())) {
                    logParam.peerSipAddress = String.format("\"%s\" <sip:%s@%s>",
                            peerUser.getFirstName(), dialString, config.getSipGtwyAddr());
                } else if (!StringUtils.isEmpty(peerUser.getLastName())) {
                    logParam.peerSipAddress = String.format("\"%s\" <sip:%s@%s>",
                            peerUser.getLastName(), dialString, config.getSipGtwyAddr());
                } else {
                    logParam.peerSipAddress = String.format("<sip:%s@%s>",
                            dialString, config.getSipGtwyAddr());
                }
            } else {
                logParam.peerSipAddress = String.format("<sip:%s@%s>",
                        dialString, config.getSipGtwyAddr());
            }

            // The binder is handed on so the session can wrap it once the log exists.
            chatClient.callLogsInteractor.createCallLog(logParam, new SipCallLogCreateCallback(this, userBinder));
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
