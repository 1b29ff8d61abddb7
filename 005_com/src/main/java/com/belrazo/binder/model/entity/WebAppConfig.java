/*
 * Holds four values describing a web app; they are set once by the constructor and only read back
 * through getters, and toString prints all four on one line.
 */
package com.belrazo.binder.model.entity;

public class WebAppConfig {

    private String webAppClientId;
    private String webAppId;
    private String webAppName;
    private boolean universal;

    /**
     * Nothing is checked here, so null or empty ids and names are stored exactly as given.
     */
    public WebAppConfig(String webAppClientId, final String webAppId, final String webAppName, boolean isUniversal) {
        this.webAppClientId = webAppClientId;
        this.webAppId = webAppId;
        this.webAppName = webAppName;
        this.universal = isUniversal;
    }

    public String getWebAppClientId() {
        return webAppClientId;
    }

    public String getWebAppId() {
        return webAppId;
    }

    public String getWebAppName() {
        return webAppName;
    }

    public boolean isUniversal() {
        return universal;
    }

    @Override
    public String toString() {
        return "WebAppConfig{" +
                "webAppClientId='" + webAppClientId + '\'' +
                ", webAppId='" + webAppId + '\'' +
                ", webAppName='" + webAppName + '\'' +
                ", isUniversal=" + universal +
                '}';
    }
}
