package com.belrazo.binder.model;

/**
 * Fields of an interface are implicitly public static final, so these compile-time constants are
 * copied into calling classes; changing a value means recompiling every user.
 */
public interface SdkErrors {

    /**
     * error code from agent.
     */
    int AGENT_ERROR_INVALID_PASSCODE = 40301;
    int AGENT_ERROR_INVALID_TIMESTAMP = 40302;
    int AGENT_ERROR_INVALID_PATH = 40303; // invalid file path.

    /**
     * The limit codes step by ten: 100 to 130, then 150 to 170.
     */
    int SDK_EXCEED_USER_BOARDS_MAX = 100;
    int SDK_EXCEED_BOARD_PAGES_MAX = 110;
    int SDK_EXCEED_BOARD_USERS_MAX = 120;
    int SDK_EXCEED_SESSION_USERS_MAX = 130;

    int SDK_EXCEED_MONTHLY_UPLOAD_MAX = 150;
    int SDK_EXCEED_UPLOAD_CLIENT_BODY_MAX = 160;
    int SDK_EXCEED_USER_CLOUD_MAX = 170;

    //Client App version is out of date. Pls upgrade client app version.
    int SDK_ERROR_UPGRADE_REQUIRE = 10;

    // Invalid API Request.
    int SDK_ERROR_INVALID_REQUEST = 400;

    // Invalid Authorization Token.
    int SDK_ERROR_INVALID_TOKEN = 401;

    // To access API needs permission, but the user has no permission.
    int SDK_ERROR_PERMISSION = 403;

    // Requested object not found.
    int SDK_ERROR_NOT_FOUND = 404;

    // Request API has problem and the response is not acceptable.
    int SDK_ERROR_INVALID_OBJECT = 406;

    // Request API is timeout.
    int SDK_ERROR_TIMEOUT = 408;

    // Request API has conflict with server resource.
    int SDK_ERROR_CONFLICT = 409;

    // Request precondition failed.
    int SDK_ERROR_PRECONDITION_FAILED = 412;

    // Request entity is larger than limits defined by server.
    int SDK_ERROR_EXCEED_LIMIT = 413;

    // Too Many Requests
    int SDK_ERROR_TOO_MANY_REQUESTS = 429;

    // Server side error
    int SDK_ERROR_FAILED = 500;

    // has another pending request with the same type.
    int SDK_ERROR_HAS_PENDING_REQUEST = 501;

    // binder load failed
    int BINDER_ERROR_LOAD_FAILED = 1001;
    // binder uptodate failed
    int BINDER_ERROR_UPTODATE_FAILED = 1002;

    // Mx server not connected, pls retry request later.
    int CONNECTION_ERROR_NOT_CONNECTED = 10201;

    /**
     * This value is distinct from CONNECTION_ERROR_NOT_CONNECTED, so callers can tell a lost
     * connection from one never made.
     */
    int CONNECTION_ERROR_DISCONNECTED = 3000;

    int SDK_ERROR_SESSION_NOT_STARTED = 60010;

    int SDK_ERROR_SESSION_ENDED = 60020;

    /**
     * This constant and SDK_ERROR_USER_DISABLED both equal 2000, so a switch cannot list both as
     * case labels, and a received 2000 matches either name.
     */
    int SDK_ERROR_LOGIN_ACCOUNT_DEACTIVATED = 2000;

    int SDK_ERROR_USER_DISABLED = 2000;

    int SDK_ERROR_GROUP_SUBSCRIPTION_EXPIRED = 2010;

    int SDK_ERROR_VERIFICATION_CODE_EXPIRED = 2070;

    int SDK_ERROR_SSO_ENFORCED = 2020; //Your organization requires you to authenticate using SSO.

    int SDK_ERROR_MALWARE_DETECTED = 2040;

    int SDK_ERROR_FILE_TYPE_NOT_SUPPORTED = 2050; // not supported file type

    // current account login is locked temporarily.
    int SDK_ERROR_LOGIN_LOCKED = 2080;

    // the user is not registered
    int SDK_ERROR_USER_NOT_REGISTERED = 2081;

    // the user is not in the group
    int SDK_ERROR_USER_NOT_GROUP_MEMBER = 2082;

    // the login user is not authorized to the group
    int SDK_ERROR_USER_NOT_AUTHORIZED = 2083;

    int SDK_ERROR_NOT_EMPTY = 2084;

    // the user is not logged in
    int SDK_ERROR_USER_NOT_LOGIN = 2085;

    // the user type does not match the login type
    int SDK_ERROR_INVALID_USER_TYPE = 2086;

    // This error will be returned if the account needs two-factor authentication and verification code was not provided
    int SDK_ERROR_2FA_REQUIRED = 2087;

    // The group is expired (internal user).
    int MXInternalSDKUserErrorGroupExpiredInternalUser = 80000;

    // The group is expired (local user).
    int MXInternalSDKUserErrorGroupExpiredLocalUser = 80010;

    // session is protected by password
    int SDK_ERROR_SESSION_PASSWORD_PROTECTED = 60030;
}
