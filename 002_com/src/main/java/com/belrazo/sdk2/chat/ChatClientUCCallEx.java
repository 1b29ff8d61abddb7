package com.belrazo.sdk2.chat;

import android.support.annotation.NonNull;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;

import java.util.List;

/**
 * Client entry point for one-to-one calls: start a call, cancel one, join or reject an incoming
 * one, and listen for incoming calls.
 */
public interface ChatClientUCCallEx {

    /**
     * Listener for incoming calls. Each callback gets a list of calls, so one notification can
     * cover several pending calls at once.
     */
    interface CallEventListener {

        /**
         * Be called when new incoming call is received
         *
         * @param calls (pendingCalls - incoming calls)
         */
        void onCallsReceived(List<Call> calls);

        /**
         * Be called when update incoming call. e.g. cancelled by caller
         *
         * @param calls the updated incoming calls
         */
        void onCallsUpdated(List<Call> calls);
    }

    /**
     * Start audio call
     *  @param user              [In] - peer for a call
     * @param callback          [In] - retrieve result
     */
    void startCall(User user, ApiCallback<CallSession> callback);

    /**
     * Cancel a call with specified call id.
     *
     * @param callId - [In] - id of a call
     */
    void cancelCall(int callId);

    /**
     * Start a PBX audio call.
     *  @param number       [In] - The number
     * @param callback     [In] - retrieve result
     */
    void startPBXCall(@NonNull String number, ApiCallback<CallSession> callback);

    /**
     * Join an incoming audio call.
     *
     * @param call     [In] - the call
     * @param callback [In] - retrieve result
     */
    void joinCall(Call call, ApiCallback<CallSession> callback);

    /**
     * Reject an incoming audio call
     *
     * @param call     [In] - the call
     * @param callback [In] - retrieve result
     */
    void rejectCall(Call call, ApiCallback<Void> callback);

    /**
     * Set incoming-call event listener.
     *
     * @param listener - the UC call event listener
     */
    void setCallEventListener(CallEventListener listener);
}
