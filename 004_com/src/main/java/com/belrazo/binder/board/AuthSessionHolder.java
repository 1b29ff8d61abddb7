/*
 * Process-wide holder for the app key, the access token, a loggedIn flag and two listener
 * references. getInstance lazily creates the single shared instance under a lock. The fields
 * themselves are read and written without synchronization.
 */
package com.belrazo.binder.board;

public class AuthSessionHolder {
    private static AuthSessionHolder instance = null;
    private String appKey;
    private String accessToken;
    /**
     * A public mutable field; callers set and read it directly.
     */
    public boolean loggedIn = false;
    private BasePageHolder connectionListener;

    private BoardBase sessionListener;

    /**
     * @return the accessToken
     */
    public String getAccessToken() {
        // Returns "" when no token is set, so callers get a string and never null.
        if (accessToken == null) {
            return "";
        } else {
            return accessToken;
        }

    }

    /**
     * @param accessToken the accessToken to set
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * @return the appKey
     */
    public String getAppKey() {
        return appKey;
    }

    /**
     * @param appKey the appKey to set
     */
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setConnectionListener(BasePageHolder connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setSessionListener(BoardBase sessionListener) {
        this.sessionListener = sessionListener;
    }

    /**
     * Private, so getInstance is the only way to get the object.
     */
    private AuthSessionHolder() {

    }

    /**
     * The method is synchronized, so two threads making the first call cannot create two
     * instances.
     */
    public static synchronized AuthSessionHolder getInstance() {
        if (instance == null) {
            instance = new AuthSessionHolder();
        }
        return instance;
    }
}
