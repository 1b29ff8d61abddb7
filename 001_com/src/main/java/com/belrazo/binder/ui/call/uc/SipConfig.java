/*
 * Holds SIP account settings parsed from a JSON string. The private constructor means instances
 * come only from build, and the setters can change fields afterwards. Every setting is kept as a
 * string, including the port, except the multiple-device flag.
 */
package com.belrazo.binder.ui.call.uc;

import org.json.JSONException;
import org.json.JSONObject;

public class SipConfig {
    /**
     * Fields are package-private, so code in this package can read and write them without the
     * accessors.
     */
    String sipGtwyAddr;
    String sipProxyAddr;
    String sipProxyTran;
    String sipProxyPort;
    String sipUserName;
    String sipPassword;
    String sipAuthName;
    String sipNumber;
    String workPhoneNumber;
    boolean supportMultipleDev;

    private SipConfig() {
    }

    /**
     * Never returns null. A missing key becomes an empty string through optString. If the text is
     * not valid JSON, the JSONObject constructor throws before any setter runs, so the result has
     * every string null and the flag false.
     */
    public static SipConfig build(String strJsonSipConfig) {
        SipConfig config = new SipConfig();
        try {
            JSONObject jsonObj = new JSONObject(strJsonSipConfig);
            config.setSipGtwyAddr(jsonObj.optString("SipGtwyAddr"));
            config.setSipProxyAddr(jsonObj.optString("SipProxyAddr"));
            config.setSipProxyTran(jsonObj.optString("SipProxyTran"));
            config.setSipProxyPort(jsonObj.optString("SipProxyPort"));
            config.setSipUserName(jsonObj.optString("SipUserName"));
            config.setSipPassword(jsonObj.optString("SipPassword"));
            config.setSipAuthName(jsonObj.optString("SipAuthName"));
            config.setSipNumber(jsonObj.optString("SipNumber"));
            config.setWorkPhoneNumber(jsonObj.optString("WorkPhoneNumber"));
            // The flag is read from the key SipMultiReg, not from a key named after the field, and
            // it defaults to false when absent.
            config.setSupportMultipleDev(jsonObj.optBoolean("SipMultiReg", false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    public String getSipGtwyAddr() {
        return sipGtwyAddr;
    }

    public void setSipGtwyAddr(String sipGtwyAddr) {
        this.sipGtwyAddr = sipGtwyAddr;
    }

    public String getSipProxyAddr() {
        return sipProxyAddr;
    }

    public void setSipProxyAddr(String sipProxyAddr) {
        this.sipProxyAddr = sipProxyAddr;
    }

    public String getSipProxyTran() {
        return sipProxyTran;
    }

    public void setSipProxyTran(String sipProxyTran) {
        this.sipProxyTran = sipProxyTran;
    }

    public String getSipProxyPort() {
        return sipProxyPort;
    }

    public void setSipProxyPort(String sipProxyPort) {
        this.sipProxyPort = sipProxyPort;
    }

    public String getSipUserName() {
        return sipUserName;
    }

    public void setSipUserName(String sipUserName) {
        this.sipUserName = sipUserName;
    }

    public String getSipPassword() {
        return sipPassword;
    }

    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    public String getSipAuthName() {
        return sipAuthName;
    }

    public void setSipAuthName(String sipAuthName) {
        this.sipAuthName = sipAuthName;
    }

    public String getSipNumber() {
        return sipNumber;
    }

    public void setSipNumber(String sipNumber) {
        this.sipNumber = sipNumber;
    }

    public String getWorkPhoneNumber() {
        return workPhoneNumber;
    }

    public void setWorkPhoneNumber(String workPhoneNumber) {
        this.workPhoneNumber = workPhoneNumber;
    }

    public boolean getSupportMultipleDev() {
        return supportMultipleDev;
    }

    public void setSupportMultipleDev(boolean supportMultipleDev) {
        this.supportMultipleDev = supportMultipleDev;
    }
}
