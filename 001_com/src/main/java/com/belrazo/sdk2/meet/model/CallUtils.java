/*
 * Static helpers that reach Call's package-private log and peer-user members for code elsewhere,
 * treating a null call as a no-op that gives a null log, sets nothing, or returns false.
 */
package com.belrazo.sdk2.meet.model;

import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.sdk.common.model.User;

public class CallUtils {
    public static UserCallLog getCallLog(Call call) {
        if (call == null) return null;
        return call.getCallLog();
    }

    public static void setPeerUser(Call call, User user) {
        if (call != null) {
            call.setPeerUser(user);
        }
    }

    public static boolean isPeerUserSet(Call call) {
        if (call != null) {
            return call.isPeerUserSet();
        }
        return false;
    }
}
