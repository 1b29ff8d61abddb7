/*
 * Declares the contract for a user's call logs. `init` binds a user and a callback that receives
 * created, updated or deleted batches. Each operation reports its own result through a per-call
 * `Callback`.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.entity.UserObject;

import java.util.List;

public interface UserCallLogsInteractor extends Interactor {

    public interface OnUserCallLogCallback {

        public void onUserCallLogsCreated(List<UserCallLog> callLogs);

        public void onUserCallLogsUpdated(List<UserCallLog> callLogs);

        public void onUserCallLogsDeleted(List<UserCallLog> callLogs);
    }

    /**
     * Mutable value holder for `createCallLog`; every field is public and filled directly by the
     * caller.
     */
    public static class CallLogParam {
        public String meetId;
        public String meetBinderId;
        public int callType;
        public int callStatus;
        public String peerUserId;
        public String peerSipAddress;
        public int peerClientType;
        public int clientType;
    }

    void init(UserObject user, OnUserCallLogCallback callback);

    void subscribeCallLogs(Callback<List<UserCallLog>> callback);

    void retrieveCallLogs(Callback<List<UserCallLog>> callback);

    void createCallLog(CallLogParam param, Callback<UserCallLog> callback);

    void updateCallLog(UserCallLog log, int callStatus, Callback<Void> callback);

    /**
     * This overload also carries the peer SIP address and meeting id.
     */
    void updateCallLog(UserCallLog log, int callStatus, String peerSipAddress, String meetId, Callback<Void> callback);

    void deleteCallLog(UserCallLog log, Callback<Void> callback);

    void clearLogs();

    void cleanup();
}
