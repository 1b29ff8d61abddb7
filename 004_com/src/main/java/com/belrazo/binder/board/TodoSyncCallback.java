package com.belrazo.binder.board;

import java.util.Map;

/**
 * 
 * Callback of the user account: user updates, and the outcome of logout, email update, verify
 * email, group joining and the bandwidth, cloud size and user cap reads.
 * 
 */
public interface TodoSyncCallback {

    public void onUserUpdated();

    public void onLogoutSuccess();

    public void onLogoutFailed(int errorCode, String errorMessage);

    public void onResendVerifyEmailSuccess();

    public void onResendVerifyEmailFailed(int errorCode, String errorMessage);

    public void onUpdateEmailSuccess();

    public void onJoinGroupSuccess();

    public void onUpdateEmailFailed(int errorCode, String errorMessage);

    public void onJoinGroupFailed(int errorCode, String errorMessage);

    public void onBandwidthLoaded(Map<String, Long> ids);

    public void onBandwidthFailed(int errorCode, String errorMessage);

    public void onCloudSizeMaxLoaded(Map<String, Long> ids);

    public void onCloudSizeMaxFailed(int errorCode, String errorMessage);

    public void onUserCapFailed(int errorCode, String errorMessage);

    public void onUserCapLoaded(Map<String, Long> ids);
}
