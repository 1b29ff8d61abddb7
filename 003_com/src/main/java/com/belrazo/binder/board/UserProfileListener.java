/*
 * Callback contract for profile results: picture changes, logout, verification resend, email
 * update and group join outcomes, with failures as status and message.
 */
package com.belrazo.binder.board;

public interface UserProfileListener {

    void onPictureUpdated(String pictureSmall, String pictureMedium, long time);

    void onLogoutSucceeded();

    void onLogoutFailed(int status, String errMsg);

    void onResendSucceeded();

    void onResendFailed(int status, String errMsg);

    void onUpdateEmailFailed(int status, String errMsg);

    void onJoinSucceeded();

    void onJoinFailed(int status, String errMsg);

    void onCapLoaded(UserProfile profile);

}
