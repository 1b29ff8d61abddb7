/*
 * Integer error codes for the SDK, added to SessionError so that any type implementing or
 * importing this interface can use them unqualified. Each value is either a category (10 to 50) or
 * a code within a category. The hex codes further down are grouped by feature in their upper
 * digits.
 */
package com.belrazo.meetsdk.error;

import com.belrazo.meetsdk.SessionError;

public interface InternalErrors extends SessionError {

    /**
     * Interface fields are implicitly public static final, so the constants declared without
     * static are still compile-time constants. Categories step by 10.
     */
    public final int APPLICATION_ERROR = 10;
    public final int NETWORK_ERROR = 20;
    public final int PROXY_ERROR = 30;
    public final int SYSTEM_ERROR = 40;
    public final int PROTOCOL_ERROR = 50;

    /**
     * Codes are not unique across groups. For example, 30 is APP_ERROR_MODULE_DENIED, PROXY_ERROR
     * and PROTOCOL_ERROR_INVALID_DSID, so a code is only meaningful together with its category.
     */
    public final int APP_ERROR_UNDEFINED = 1;
    public final int APP_ERROR_INVALID_TOKEN = 2;
    public final int APP_ERROR_NOT_JOIN_CONFERENCE = 3;
    public final int APP_ERROR_WRONG_ATTENDEEID = 6;
    public final int APP_ERROR_WRONG_CLIENT_VERSION = 7;
    public final int APP_ERROR_MODULE_DENIED = 30;

    public final int APP_ERROR_CAPTURE_DEVICE_NOT_FOUND = 31;
    public final int APP_ERROR_PALYBACK_DEVICE_NOT_FOUND = 32;

    public final int APP_ERROR_TIMEOUT_RESOLVING = 41;
    public final int APP_ERROR_TIMEOUT_CONNECTING = 42;
    public final int APP_ERROR_TIMEOUT_UPGRADE = 43;
    public final int APP_ERROR_TIMEOUT_JOIN = 44;
    public final int APP_ERROR_TIMEOUT_KEEPALIVE = 45;
    public final int APP_ERROR_TIMEOUT_PROXY_CONNECTING = 46;

    public final int PROXY_ERROR_PROXY_DENIED = 4;
    public final int PROXY_ERROR_PROXY_FAILED = 9;
    public final int PROXY_ERROR_PROXY_PASSWD = 13;

    /**
     * Protocol codes step by 10, from 20 to 90.
     */
    public final int PROTOCOL_ERROR__INVALID_TOKEN = 20;
    public final int PROTOCOL_ERROR_INVALID_DSID = 30;
    public final int PROTOCOL_ERROR_DSID_ALREADY_START = 40;
    public final int PROTOCOL_ERROR_DSID_NOT_JOIN = 50;
    public final int PROTOCOL_ERROR_INVALID_DST = 60;
    public final int PROTOCOL_ERROR_INVALID_CONFID = 70;
    public final int PROTOCOL_ERROR_CONF_END = 80;
    public final int PROTOCOL_ERROR_KICKOFF_BY_NEW_CONNECTION = 90;

    /**
     * Each feature has its own block, starting at low byte 0x10: 0x110 to 0x112 (272 to 274) for
     * session, 0x210 to 0x213 for screen share, 0x310 for file presenting and 0x510 for video.
     */
    public static final int ERR_SESSION_PARTICIPANT_OFFLINE = 0x110;
    public static final int ERR_SESSION_PARTICIPANT_NOT_LOGIN = 0x111;
    public static final int ERR_SESSION_NOT_IN_SESSION = 0x112;


    public final static int ERR_SCREEN_SHARE_NOT_PAUSED = 0x0210; /**< screen share not paused */
    public final static int ERR_SCREEN_SHARE_PAUSE_FAILED = 0x0211; /**< screen share pause failed */
    public final static int ERR_SCREEN_SHARE_RESUME_FAILED = 0x0212;  /**< screen share resume failed */
    public final static int ERR_SCREEN_SHARE_NOT_STARTED = 0x0213; /**< no screen share in progress */

    public static final int ERR_VIDEO_NOT_IN_VIDEO = 0x0510;

    public static final int ERR_FILE_PRESENTING_NO_SHARING_PAGE = 0x310;
}
