/*
 * Holds an access token string and its expiredIn value as a plain mutable pair, with no validation
 * in either setter.
 */
package com.belrazo.binder.model.vo;

public class AccessToken {
    private String token;
    private long expiredIn;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpiredIn() {
        return expiredIn;
    }

    public void setExpiredIn(long expiredIn) {
        this.expiredIn = expiredIn;
    }
}
