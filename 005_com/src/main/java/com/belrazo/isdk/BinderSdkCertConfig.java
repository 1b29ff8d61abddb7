package com.belrazo.isdk;

/**
 * This is the configuration object of the certificate.
 */
public class BinderSdkCertConfig {
    /** he certification organization name */
    public String certOrgnization;
    /** The PEM string. */
    public String sslPemstring;
    /** whether ignor the bad certification or not */
    public boolean ignorBadCert;

    @Override
    public String toString() {
        // Every value is masked, so the certificate data never reaches logs through toString.
        return "certOrgnization=[*], sslPemstring=[*], IgnorBadCert=[*]";
    }
}
