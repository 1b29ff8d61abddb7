/*
 * Defines numeric error codes grouped by feature, plus the accessors a session error exposes. Each
 * group owns a base spaced 0x100 apart, and a code is that base OR'd with a small detail number.
 * Every detail number here is below 0x100, so the OR equals plain addition and the group sits in
 * the high bits: code >> 8 gives 0 for common codes, 1 for session codes and so on up to 8 for
 * co-browse.
 */
package com.belrazo.meetsdk;

public interface SessionError {
    /**
     * With a base of 0, the common codes are simply 1 to 7.
     */
    static final int ERR_COMMON_BASE = 0x0;
    static final int ERR_UNKNOWN = ERR_COMMON_BASE | 1;
    static final int ERR_INVALID_PARAMETERS = ERR_COMMON_BASE | 2;
    static final int ERR_PROXY_ERROR = ERR_COMMON_BASE | 3;
    static final int ERR_CONN_SERVER_FAILED = ERR_COMMON_BASE | 4;
    static final int ERR_NOT_IN_MAIN_THREAD = ERR_COMMON_BASE | 5;
    static final int ERR_INTERNAL = ERR_COMMON_BASE | 6;
    static final int ERR_INTERNAL_SERVER = ERR_COMMON_BASE | 7;

    static final int ERR_SESSION_BASE = 0x100;
    /**
     * Example: ERR_SESSION_BASE | 1 is 0x100 | 0x1 = 0x101, or 257.
     */
    static final int ERR_SESSION_AUTHORIZATION_FAILED = ERR_SESSION_BASE | 1;
    static final int ERR_SESSION_ALREADY_IN_SESSION = ERR_SESSION_BASE | 2;
    static final int ERR_SESSION_INVALID = ERR_SESSION_BASE | 3;
    static final int ERR_SESSION_COMPONENT_INVALID = ERR_SESSION_BASE | 4;
    static final int ERR_SESSION_COMPONENT_INITIALIZATION_FAILED = ERR_SESSION_BASE | 5;

    static final int ERR_SCREEN_SHARE_BASE = 0x200;
    static final int ERR_SCREEN_SHARE_CONFERENCE_NOT_READY = ERR_SCREEN_SHARE_BASE | 1;
    static final int ERR_SCREEN_SHARE_IN_PROGRESS = ERR_SCREEN_SHARE_BASE | 2;
    static final int ERR_SCREEN_SHARE_NOT_IN_PROGRESS = ERR_SCREEN_SHARE_BASE | 3;
    static final int ERR_SCREEN_SHARE_PRIVILEGE_NOT_ACQUIRED = ERR_SCREEN_SHARE_BASE | 4;
    static final int ERR_SCREEN_SHARE_START_SHARING_FAILED = ERR_SCREEN_SHARE_BASE | 5;
    static final int ERR_SCREEN_SHARE_START_DENIED = ERR_SCREEN_SHARE_BASE | 6;
    static final int ERR_SCREEN_SHARE_STOP_DENIED = ERR_SCREEN_SHARE_BASE | 7;
    static final int ERR_SCREEN_SHARE_INVALID_DS_ID = ERR_SCREEN_SHARE_BASE | 8;
    static final int ERR_SCREEN_SHARE_INTERNAL_SERVER = ERR_SCREEN_SHARE_BASE | 9;
    /**
     * The largest detail number in this file: 0x200 | 10 = 0x20A, or 522, still inside its group's
     * 0x100 range.
     */
    static final int ERR_SCREEN_SHARE_TIMEOUT_JOIN_SERVER = ERR_SCREEN_SHARE_BASE | 10;

    static final int ERR_FILE_PRESENTING_BASE = 0x300;
    static final int ERR_FILE_PRESENTING_ALREADY_IN_PROGRESS = ERR_FILE_PRESENTING_BASE | 1;
    static final int ERR_FILE_PRESENTING_PRIVILEGE_NOT_ACQUIRED = ERR_FILE_PRESENTING_BASE | 2;
    static final int ERR_FILE_PRESENTING_FILE_NOT_EXIST = ERR_FILE_PRESENTING_BASE | 3;
    static final int ERR_FILE_PRESENTING_UPLOAD_FAILED = ERR_FILE_PRESENTING_BASE | 4;
    static final int ERR_FILE_PRESENTING_START_PRESENTING_FAILED = ERR_FILE_PRESENTING_BASE | 5;
    static final int ERR_FILE_PRESENTING_CLEAR_FILES_FAILED = ERR_FILE_PRESENTING_BASE | 6;
    static final int ERR_FILE_PRESENTING_UPLOAD_CONVERT_FAILED = ERR_FILE_PRESENTING_BASE | 7;

    /**
     * The audio group also holds the codes named ERR_VOIP_*, which run from 0x402 to 0x40A.
     */
    static final int ERR_AUDIO_BASE = 0x400;
    static final int ERR_AUDIO_CONF_NOT_READY = ERR_AUDIO_BASE | 1;
    static final int ERR_VOIP_ALREADY_IN_PROGRESS = ERR_AUDIO_BASE | 2;
    static final int ERR_VOIP_RECORDING_DEVICE_NOT_FOUND = ERR_AUDIO_BASE | 3;
    static final int ERR_VOIP_PLAYBACK_DEVICE_NOT_FOUND = ERR_AUDIO_BASE | 4;
    static final int ERR_VOIP_JOIN_FAILED = ERR_AUDIO_BASE | 5;
    static final int ERR_VOIP_INVALID_STATUS = ERR_AUDIO_BASE | 6;
    static final int ERR_VOIP_JOINSERVER = ERR_AUDIO_BASE | 7;
    static final int ERR_VOIP_LOCAL_DEVICE = ERR_AUDIO_BASE | 8;
    static final int ERR_VOIP_INTERNAL_SERVER = ERR_AUDIO_BASE | 9;
    static final int ERR_VOIP_CREATE_WEBRTC = ERR_AUDIO_BASE | 10;

    /**
     * Video codes run from 0x501 to 0x506.
     */
    static final int ERR_VIDEO_BASE = 0x500;
    static final int ERR_VIDEO_CONFERENCE_NOT_READY = ERR_VIDEO_BASE | 1;
    static final int ERR_VIDEO_ALREADY_IN_PROGRESS = ERR_VIDEO_BASE | 2;
    static final int ERR_VIDEO_CAPTURE_DEVICE_NOT_FOUND = ERR_VIDEO_BASE | 3;
    static final int ERR_VIDEO_CAMERA_NOT_ON = ERR_VIDEO_BASE | 4;
    static final int ERR_VIDEO_INTERNAL_SERVER = ERR_VIDEO_BASE | 5;
    static final int ERR_VIDEO_TIMEOUT_JOIN_SERVER = ERR_VIDEO_BASE | 6;

    static final int ERR_CHAT_BASE = 0x600;
    static final int ERR_CHAT_ALREADY_IN_PROGRESS = ERR_CHAT_BASE | 1;

    static final int ERR_RECORDING_BASE = 0x700;
    static final int ERR_RECORDING_ALREADY_STARTED = ERR_RECORDING_BASE | 1;
    static final int ERR_RECORDING_FETCH_URL_FAILED = ERR_RECORDING_BASE | 2;
    static final int ERR_RECORDING_OPERATION_FAILED = ERR_RECORDING_BASE | 3;

    /**
     * Co-browse codes here run from 0x802 to 0x804.
     */
    static final int ERR_COBROWSE_BASE = 0x800;
    static final int ERR_COBROWSE_IN_PROGRESS = ERR_COBROWSE_BASE | 2;
    static final int ERR_COBROWSE_INVALID_URL = ERR_COBROWSE_BASE | 3;
    static final int ERR_COBROWSE_START_DENIED = ERR_COBROWSE_BASE | 4;

    /**
     * A code read here can be matched against the constants above or shifted right by 8 to find
     * its group, e.g. ERR_FILE_PRESENTING_UPLOAD_FAILED is 0x304, and 0x304 >> 8 = 3, the file
     * presenting group.
     */
    int getErrorCode();

    String getErrorMessage();

    @Override
    String toString();
}
