package com.belrazo.binder;

import android.os.Bundle;

import com.belrazo.binder.board.BinderGroup;

import java.util.Map;

/**
 * SDKEventListener 用于监听SDK发送的各种事件和通知.
 *
 */
public interface SDKEventListener {

    /**
     * Called once initialization finishes. In async mode it is posted to the main thread after
     * connectSocket has run.
     */
    void onSdkReady();

    /**
     * 该回调在websocket连通后回调。
     */
    void onSessionStarted();

    /**
     * 当websocket断开后回调.
     */
    void onSessionStopped();

    /**
     * 当proxy需要认证后回调
     */
    void onProxyAuthRequired();


    /**
     * 当用户状态发生变化后回调
     *
     * @param state 用户状态
     */
    void onUserStateChanged(UserState state);

    /**
     * 网络状态变化回调
     *
     * @param state 网络状态,true表示网络可连通,false表示网络不通
     */
    void onNetworkStateChanged(boolean state);

    /**
     * group状态变化回调
     *
     * @param groups 变化的group
     */
    void onGroupStatusChanged(BinderGroup groups);


    /**
     * 联系人在线状态变化回调.
     *
     * @param userStatusMap 联系人在线状态
     */
    void onPresenceChanged(Map<String, Boolean> userStatusMap);



    void onDataChanged(Map<String, Object> changes);

    /**
     * A resource upload was refused for its size (HTTP 413 or EXCEED_UPLOAD_CLIENT_BODY_MAX).
     */
    void onResourceUploadExceedSizeLimitation();

    /**
     * Receives the Bundle built in BinderSession.onPushReceived. Only pushes that arrive while
     * subOff is set reach here, and any key may be missing.
     */
    void onNotification(Bundle data);

    void onSdkStopped();

}
