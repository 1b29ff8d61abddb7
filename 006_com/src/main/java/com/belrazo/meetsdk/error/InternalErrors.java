/*
 * Integer error code constants, grouped into five category codes stepping by ten, then
 * application, proxy and protocol detail codes, then ERR_ codes for client and conference state.
 * Values repeat across groups, so a number identifies an error only together with its group.
 */
package com.belrazo.meetsdk.error;

/**
 * Internal Error codes
 *
 */
public interface InternalErrors {

    /**
     * Category codes, each a multiple of ten from 10 to 50.
     */
    public static final int APPLICATION_ERROR         = 10;
    public static final int NETWORK_ERROR             = 20;
    public static final int PROXY_ERROR               = 30;
    public static final int SYSTEM_ERROR              = 40;
    public static final int PROTOCOL_ERROR            = 50;

    // error code definition in application
    public static final int APP_ERROR_UNDEFINED = 1;
    public static final int APP_ERROR_INVALID_TOKEN = 2;
    public static final int APP_ERROR_NOT_JOIN_CONFERENCE = 3;
    public static final int APP_ERROR_WRONG_ATTENDEEID = 6;
    public static final int APP_ERROR_WRONG_CLIENT_VERSION = 7;
    public static final int APP_ERROR_MODULE_DENIED = 30;
    public static final int APP_ERROR_CAPTURE_DEVICE_NOT_FOUND = 31;
    public static final int APP_ERROR_PALYBACK_DEVICE_NOT_FOUND = 32;
    public static final int APP_ERROR_TIMEOUT_RESOLVING = 41;
    public static final int APP_ERROR_TIMEOUT_CONNECTING = 42;
    public static final int APP_ERROR_TIMEOUT_UPGRADE = 43;
    public static final int APP_ERROR_TIMEOUT_JOIN = 44;
    public static final int APP_ERROR_TIMEOUT_KEEPALIVE = 45;
    public static final int APP_ERROR_TIMEOUT_PROXY_CONNECTING = 46;
    /**
     * Proxy detail codes, kept apart from the application codes.
     */
    public static final int PROXY_ERROR_PROXY_DENIED  = 4;
    public static final int PROXY_ERROR_PROXY_FAILED = 9;
    public static final int PROXY_ERROR_PROXY_PASSWD = 13;
    /**
     * Protocol detail codes step by ten from 20 to 90, overlapping the category values.
     */
    public static final int PROTOCOL_ERROR__INVALID_TOKEN = 20;
    public static final int PROTOCOL_ERROR_INVALID_DSID = 30;
    public static final int PROTOCOL_ERROR_DSID_ALREADY_START = 40;
    public static final int PROTOCOL_ERROR_DSID_NOT_JOIN = 50;
    public static final int PROTOCOL_ERROR_INVALID_DST = 60;
    public static final int PROTOCOL_ERROR_INVALID_CONFID = 70;
    public static final int PROTOCOL_ERROR_CONF_END = 80;
    public static final int PROTOCOL_ERROR_KICKOFF_BY_NEW_CONNECTION = 90;

    /**
     * ERR_ codes run from 0 to 7; 7 is used by ChatProviderImpl together with its own message
     * text.
     */
    public static final int ERR_NO_ERROR = 0;
    public static final int ERR_CLIENT_ISNOT_INIT = 1;
    public static final int ERR_CLIENT_OFFLINE = 2;
    public static final int ERR_CLIENT_NOT_LOGIN = 3;
    public static final int ERR_CLIENT_FAIL_CONN_SERVER = 4;
    public static final int ERR_AUDIO_CONF_ISNOT_READY = 5;
    public static final int ERR_SCREENSHARE_CONF_ISNOT_READY = 6;
    public static final int ERR_INTERNAL_SDK_NOT_INIT = 7;
}
