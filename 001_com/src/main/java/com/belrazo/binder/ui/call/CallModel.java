/*
 * Contract for call operations: starting a call to a user and joining a meet each deliver a
 * CallSession through a callback, while rejecting takes a meet and cancelling takes a numeric call
 * id.
 */
package com.belrazo.binder.ui.call;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;

public interface CallModel {

    void startCall(User user, ApiCallback<CallSession> cb);

    void joinCall(Meet meet,ApiCallback<CallSession> cb);

    void rejectCall(Meet meet,ApiCallback<Void> cb);

    void cancelCall(int callID);
}
