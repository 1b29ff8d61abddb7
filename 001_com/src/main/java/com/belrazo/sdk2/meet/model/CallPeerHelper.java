package com.belrazo.sdk2.meet.model;

import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.sdk.common.model.User;

/**
 * Gives the call screens what Call keeps to its package: whether its peer has been looked up, the
 * peer found, and the call log it wraps.
 */
public class CallPeerHelper {

    /**
     * True once a peer has been set, even a null one (no user found).
     */
    public static boolean isPeerResolved(Call call) {
        return call.isPeerUserSet();
    }

    public static void setPeer(Call call, User peer) {
        call.setPeerUser(peer);
    }

    public static UserCallLog toUserCallLog(Call call) {
        return call.getCallLog();
    }
}
