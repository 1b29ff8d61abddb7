/*
 * Declares the SDK's client contract and hands out one shared instance: getClient builds an
 * MxClientImpl on its first call and returns that same object afterwards. Connecting,
 * disconnecting and joining a session report their results through callbacks.
 */
package com.belrazo.meetsdk;

import android.content.Context;

import com.belrazo.meetsdk.internal.MxClientImpl;

public abstract class MeetClient {

    /**
     * Shared by getClient; stays null until the first call creates the instance.
     */
    protected static MeetClient s_meetClient = null;

    public interface OnClientListener {
        void onConnected();

        void onDisconnected(SessionError error);
    }

    /**
     * Creates the implementation only while the field is still null, so later calls share one
     * client.
     */
    public static MeetClient getClient() {
        if(s_meetClient == null) {
            s_meetClient = new MxClientImpl();
        }

        return s_meetClient;
    }

    public abstract void setEventListener(OnClientListener listener);

    public abstract void connectWithAccessToken(Context context,String accessToken, String apiDomain, ApiCallback<Boolean> listener);

    public abstract void connectWithUniqueId(Context context,String uniqueId, String screenName, String email, String orgId, String timeZone, ApiCallback<Boolean> listener);

    public abstract void disconnect(ApiCallback<Boolean> listener);

    public abstract boolean isOnline();

    public abstract String getVersion();

    public abstract void joinSession(SessionProvider.SessionConfig sessionConfig, ApiCallback<Void> listener, SessionProvider.OnSessionEventsListener sListener,
                                     SessionProvider.OnComponentEventsListener cListener,
                                     SessionProvider.OnRosterEventsListener rListener) throws Exception;

    public abstract SessionProvider getSession();
}
