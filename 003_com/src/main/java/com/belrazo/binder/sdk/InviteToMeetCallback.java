package com.belrazo.binder.sdk;

import android.os.Bundle;

/**
 * A callback when a user is invited to join a meet.
 */
public interface InviteToMeetCallback {
    /**
     * Called on invite to meet.
     */
    void onInviteToMeet(String binderId, String topic, Bundle extras);
}
