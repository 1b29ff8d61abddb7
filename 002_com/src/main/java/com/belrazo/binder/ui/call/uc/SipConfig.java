/*
 * Holds one SIP account's settings as parsed from a JSON string. The constructor is private, so
 * build is the only way to create an instance; it copies each known key into its field through the
 * setters. The setters also let callers change values afterwards. toString renders every field for
 * logging except the password.
 */
package com.belrazo.binder.ui.call.uc;

import org.json.JSONException;
import org.json.JSONObject;

public class SipConfig {
    /**
     * Fields have package access, so code in the same package can read or write them without going
     * through the accessors.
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
    /**
     * Stays false unless the JSON key SipMultiReg is present and true.
     */
    boolean supportMultipleDev;
    String sipVoiceMail;

    private SipConfig() {

    }

    /**
     * optString turns a missing key into an empty string, not null. Invalid JSON makes the
     * JSONObject constructor throw before any setter runs, and the exception is only printed. The
     * returned object then has all strings null and supportMultipleDev false. For example,
     * {"SipNumber":"100"} yields sipNumber "100", every other string empty and supportMultipleDev
     * false.
     */
    public static SipConfig build(String json) {
        SipConfig sipConfig = new SipConfig();
        try {
            JSONObject msgJSONObject = new JSONObject(json);
            sipConfig.setSipGtwyAddr(msgJSONObject.optString("SipGtwyAddr"));
            sipConfig.setSipProxyAddr(msgJSONObject.optString("SipProxyAddr"));
            sipConfig.setSipProxyTran(msgJSONObject.optString("SipProxyTran"));
            sipConfig.setSipProxyPort(msgJSONObject.optString("SipProxyPort"));
            sipConfig.setSipUserName(msgJSONObject.optString("SipUserName"));
            sipConfig.setSipPassword(msgJSONObject.optString("SipPassword"));
            sipConfig.setSipAuthName(msgJSONObject.optString("SipAuthName"));
            sipConfig.setSipNumber(msgJSONObject.optString("SipNumber"));
            sipConfig.setWorkPhoneNumber(msgJSONObject.optString("WorkPhoneNumber"));
            // JSON keys do not always match field names: SipMultiReg fills supportMultipleDev, and
            // SipVoicemail, with a lowercase m, fills sipVoiceMail.
            sipConfig.setSupportMultipleDev(msgJSONObject.optBoolean("SipMultiReg", false));
            sipConfig.setSipVoiceMail(msgJSONObject.optString("SipVoicemail"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sipConfig;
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

    /**
     * The boolean accessor uses the get prefix, not is, so callers must use this name.
     */
    public boolean getSupportMultipleDev() {
        return supportMultipleDev;
    }

    public void setSupportMultipleDev(boolean supportMultipleDev) {
        this.supportMultipleDev = supportMultipleDev;
    }

    public String getSipVoiceMail() {
        return sipVoiceMail;
    }

    public void setSipVoiceMail(String sipVoiceMail) {
        this.sipVoiceMail = sipVoiceMail;
    }

    @Override
    public String toString() {
        // the password is masked so it does not end up in logs
        return "SipConfig{" +
                "sipGtwyAddr='" + sipGtwyAddr + '\'' +
                ", sipProxyAddr='" + sipProxyAddr + '\'' +
                ", sipProxyTran='" + sipProxyTran + '\'' +
                ", sipProxyPort='" + sipProxyPort + '\'' +
                ", sipUserName='" + sipUserName + '\'' +
                ", sipPassword='******'" +
                ", sipAuthName='" + sipAuthName + '\'' +
                ", sipNumber='" + sipNumber + '\'' +
                ", workPhoneNumber='" + workPhoneNumber + '\'' +
                ", supportMultipleDev=" + supportMultipleDev +
                ", sipVoiceMail='" + sipVoiceMail + '\'' +
                '}';
    }
}
