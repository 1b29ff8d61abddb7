/*
 * Listener for the results of authentication work: registration, login and token verification,
 * reading SSO options, and fetching tokens. Each operation has a success method and a failure
 * method, and every failure method carries an error code and a message.
 */
package com.belrazo.binder.board;

/**
 * 
 * Callback for session auth.
 * 
 */
public interface AuthCallback {
    
    public void onRegisterSuccess();
    
    public void onRegisterFailed(int errorCode, String errorMessage);
    
    public void onLoginSuccess2();
    
    public void onLoginFailed2(int errorCode, String errorMessage);
    
    public void onUpgradeRequired();
    
    public void onSsoOptionsLoaded(BoardMember sso_options);
    
    public void onSsoOptionsFailed(int errorCode, String errorMessage);
    
    public void onTokenReceived(String access_token, String refresh_token, long expires_time);
    
    public void onTokenFailed(int errorCode, String errorMessage);    
}
