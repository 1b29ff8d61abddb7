/*
 * Holds optional certificate settings for a link call, which configureBizServer copies into the
 * internal SDK's certificate config. Each field stays null or false until its setter is called.
 */
package com.belrazo.sdk;

public class LinkConfig {
    private String certOrganization;
    private String certPublicKey;
    private boolean ignoreBadCert;

    public String getCertOrganization() {
        return certOrganization;
    }

    public void setCertOrganization(String certOrganization) {
        this.certOrganization = certOrganization;
    }

    public String getCertPublicKey() {
        return certPublicKey;
    }

    public void setCertPublicKey(String certPublicKey) {
        this.certPublicKey = certPublicKey;
    }

    public boolean isIgnoreBadCert() {
        return ignoreBadCert;
    }

    public void setIgnoreBadCert(boolean ignoreBadCert) {
        this.ignoreBadCert = ignoreBadCert;
    }
}
