package com.belrazo.binder.sdk;

/**
 * The limits of UserActionExceededCallback, and those met when scheduling or joining a meet.
 */
public interface MXUserActionExceededCallback extends UserActionExceededCallback {
    void onSessionDurationExceededWhenSchedule(long maxDuration);

    void onNumberOfMeetMemberExceededWhenJoinMeet(String sessionKey, long maxNumber);
}
