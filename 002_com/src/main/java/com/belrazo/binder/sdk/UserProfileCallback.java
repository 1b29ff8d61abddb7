package com.belrazo.binder.sdk;

import android.os.Bundle;

/**
 * Set by the app to show a user's profile itself instead of the SDK's screen.
 */
public interface UserProfileCallback {
    void openUserProfile(String userId, Bundle args);
}
