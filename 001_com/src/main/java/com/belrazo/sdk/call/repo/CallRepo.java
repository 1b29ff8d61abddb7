/*
 * Declares call operations over a BaseRepo of Call: calling a user or a PBX number yields a Call,
 * and answering an incoming Call yields its CallSession.
 */
package com.belrazo.sdk.call.repo;

import com.belrazo.sdk.call.model.Call;
import com.belrazo.sdk.call.model.CallSession;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.model.User;

public interface CallRepo extends BaseRepo<Call> {
    public void startCall(User peerUser, ApiCallback<Call> callback);
    public void startPBXCall(String number, ApiCallback<Call> callback);
    public void answer(Call call, ApiCallback<CallSession> callback);
    public void reject(Call call, ApiCallback<Void> callback);

}
