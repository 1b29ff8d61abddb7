package com.belrazo.binder;

import android.os.Bundle;

import java.util.Map;

/**
 * Callback interface for a BinderClient to notify its listeners of
 * events.
 */
public interface ConnectionListener {

    /**
     * A connection to the server has been established.
     */
    void onConnected();

    /**
     * The connection to the server has been closed.
     */
    void onDisconnected();

    /**
     * Called when the HTTP proxy authorization fails.
     */
    void onAuthFailed();

    /**
     * @param state
     *            the new user state
     */
    void onUserStateChanged(UserState state);

    /**
     * @param online
     *            true to indicate that we have network connectivity
     */
    void onNetworkChanged(boolean online);

    /**
     * Called if the group status changed
     */
    void onGroupStatusChanged();

    /**
     * Called when the presence status changed
     */
    void onPresenceChanged(Map<String, Boolean> presenceMap);

    /**
     * Push notification
     */
    void onNotification(Bundle bundle);
}
