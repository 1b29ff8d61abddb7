/*
 * Enumerates three error domains; each constant carries a fixed identifier string, and toString
 * returns that string in place of the constant's name.
 */
package com.belrazo.mepsdk;

/**
 * ErrorDomain - domains for error codes.
 */
public enum ErrorDomain {
    DOMAIN_ISDK("com.belrazo.isdk.error"),
    DOMAIN_CHAT_SDK("com.belrazo.chatsdk.error"),
    DOMAIN_MEP_SDK("com.belrazo.mepsdk.error");

    private String domain;

    ErrorDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public String toString() {
        return domain;
    }
}
