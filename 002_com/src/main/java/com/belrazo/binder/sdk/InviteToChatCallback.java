package com.belrazo.binder.sdk;

import android.os.Bundle;

/**
 * Set by the app to invite members into a chat itself instead of the SDK's invite screen.
 */
public interface InviteToChatCallback {
    void onInviteToChat(String binderId, Bundle args);
}
