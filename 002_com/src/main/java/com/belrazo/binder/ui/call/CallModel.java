/*
 * Contract for starting, joining, rejecting and cancelling calls, each async operation reporting
 * through an ApiCallback, with CallConfig carrying the start options.
 */
package com.belrazo.binder.ui.call;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;

public interface CallModel {
    class CallConfig {
        public boolean isAudioOn;
        public boolean isVideoOn;
        public boolean isRecordOn;
        /**
         * The only option with a non-default starting value; the flags start false and
         * originalBinder starts null.
         */
        public boolean autoCreateBinder = true;
        public UserBinder originalBinder;
    }

    void startCall(UserBinder target, User tel, String memo, CallConfig cfg, ApiCallback<CallSession> callback);

    void joinCall(Meet meet, ApiCallback<CallSession> callback);

    void rejectCall(Meet meet, ApiCallback<Void> callback);

    void cancelCall(int requestId);
}
