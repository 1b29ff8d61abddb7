package com.belrazo.binder.ui.util;

import android.text.TextUtils;

/**
 * Reads the parts of a SIP contact such as {@code "Jane Doe" <sip:+15551234@pbx.example.com;transport=tls>}.
 */
public class SipUri {

    /**
     * The parts of a SIP contact: the display name, the user part and the host part of its address.
     */
    public static class ParsedSipContactInfos {
        public String displayName;
        public String userName;
        public String domain;

        /**
         * The address without the display name, e.g. {@code sip:+15551234@pbx.example.com}.
         */
        public String getContactAddress() {
            if (TextUtils.isEmpty(userName)) {
                return TextUtils.isEmpty(domain) ? "" : "sip:" + domain;
            }
            return TextUtils.isEmpty(domain) ? "sip:" + userName : "sip:" + userName + "@" + domain;
        }
    }

    /**
     * Never returns null; a null or empty contact gives empty parts.
     */
    public static ParsedSipContactInfos parseSipContact(String sipContact) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        infos.displayName = "";
        infos.userName = "";
        infos.domain = "";
        if (TextUtils.isEmpty(sipContact)) {
            return infos;
        }
        String contact = sipContact.trim();
        String address = contact;
        int open = contact.indexOf('<');
        if (open >= 0) {
            int close = contact.indexOf('>', open);
            address = close > open ? contact.substring(open + 1, close) : contact.substring(open + 1);
            String name = contact.substring(0, open).trim();
            if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            }
            infos.displayName = name;
        }
        address = address.trim();
        int colon = address.indexOf(':');
        if (colon >= 0 && address.substring(0, colon).toLowerCase().startsWith("sip")) {
            address = address.substring(colon + 1);
        }
        int params = address.indexOf(';');
        if (params >= 0) {
            address = address.substring(0, params);
        }
        int at = address.indexOf('@');
        if (at >= 0) {
            infos.userName = address.substring(0, at);
            infos.domain = address.substring(at + 1);
        } else {
            infos.userName = address;
        }
        return infos;
    }

    /**
     * The user part of the address when it is a phone number, else "".
     */
    public static String getPhoneNumber(ParsedSipContactInfos infos) {
        if (infos == null || !isPhoneNumber(infos.userName)) {
            return "";
        }
        return infos.userName;
    }

    /**
     * True for digits with an optional leading '+' and the separators of a dialled number
     * (space, '-', '.', '(', ')'), e.g. {@code +1 (555) 123-4567}.
     */
    public static boolean isPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        return number.matches("\\+?[0-9 .()\\-]*[0-9][0-9 .()\\-]*");
    }
}
