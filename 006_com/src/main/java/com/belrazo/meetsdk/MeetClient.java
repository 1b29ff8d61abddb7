package com.belrazo.meetsdk;

import android.content.Context;

import com.belrazo.meetsdk.e.a_2;

/**
 * <p>
 * MeetClient为Moxtra MeetSDK开发框架提供的核心方法类，负责登录和会话的核心操作
 * </p>
 */

public abstract class MeetClient {

    /**
     * Creates an a_2 on the first call and returns that same instance afterwards. Because
     * s_meetClient is protected, a subclass can assign it before the first call, and that instance
     * is then returned.
     */
    public static MeetClient getClient() {
        if (s_meetClient == null) {
            s_meetClient = new a_2();
        }
        return s_meetClient;
    }

    /**
     * 是否已经连接上Moxtra并能使用不同的功能了
     * @return true to represent its fully connected.
     */
    public abstract boolean isConnected();

    /**
     *设置用于回调客户端连接状态变化的监听
     * @param listener The class which implements the listener.
     */
    public abstract void setEventListener(OnClientListener listener);

    /**
     *使用唯一标识连接
     */
    public abstract void connectWithUniqueId(Context context, String uniqueId, String clientId, String clientSecret, String urlScheme, String displayName, ApiCallback<Boolean> callback);


    /**
     *使用访问令牌连接
     */
    public abstract void connectWithAccessToken(Context context, String accessToken, String urlScheme, final ApiCallback<Boolean> callback);
    /**
     *断开连接
     *
     */
    public abstract void disconnect(ApiCallback<Boolean> callback);

    /**
     * 加入会话
     *
     */
    public abstract void joinSession(SessionProvider.SessionConfig sessionConfig, SessionProvider.OnSessionEventsListener sessionEvents, SessionProvider.OnRosterEventsListener rosterEvents, ApiCallback<Void> callback);

    public abstract SessionProvider getSessionProvider();

    /**
     * 获得SDK版本信息
     * @return 版本信息
     */
    public abstract String getVersion();

    /**
     * Shared instance behind getClient. It is null until the first call.
     */
    protected static MeetClient s_meetClient;

    /**
     * Receives connection changes. Register it with setEventListener.
     */
    public interface OnClientListener {
        /**
         * 连接成功时调用此方法
         * @param client The handle of MeetClient
         */
        void onConnected(MeetClient client);

        /**
         * 断开服务器连接时调用此方法
         */

        void onDisconnected(MeetClient client, SessionError error);

    }
}
