/*
 * Maps error codes from two sources onto the smaller set of SDKErrorInfo codes: binder-layer
 * SdkErrors values and meet SessionError objects. It also maps those SDK codes to fixed English
 * messages. Callers chain the two steps: they convert a raw code, then pass the result to
 * convertToSDKErrorMessage to get the text for an ApiCallback's onError. Any code without a case
 * falls through to SDKErrorCode_Unknown or to "Unknown error".
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.SdkErrors;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.common.SDKErrorInfo;

public class ErrorCodeUtils {

    /**
     * Converts a server error code to an SDK error code.
     */
    public static int convertToSDKErrorCode(int error) {
        // Several distinct server quotas collapse onto one ExceedLimit code, so the result alone
        // does not tell which limit was hit.
        switch (error) {
            case SdkErrors.SDK_EXCEED_USER_BOARDS_MAX:
            case SdkErrors.SDK_EXCEED_BOARD_PAGES_MAX:
            case SdkErrors.SDK_EXCEED_BOARD_USERS_MAX:
            case SdkErrors.SDK_EXCEED_SESSION_USERS_MAX:
            case SdkErrors.SDK_EXCEED_MONTHLY_UPLOAD_MAX:
            case SdkErrors.SDK_EXCEED_UPLOAD_CLIENT_BODY_MAX:
            case SdkErrors.SDK_EXCEED_USER_CLOUD_MAX:
            case SdkErrors.SDK_ERROR_EXCEED_LIMIT:
                return SDKErrorInfo.SDKErrorCode_ExceedLimit;
            case SdkErrors.SDK_ERROR_INVALID_REQUEST:
                return SDKErrorInfo.SDKErrorCode_InvalidRequest;
            // An invalid token is reported as an invalid account, not as an invalid request.
            case SdkErrors.SDK_ERROR_INVALID_TOKEN:
                return SDKErrorInfo.SDKErrorCode_InvalidAccount;
            case SdkErrors.SDK_ERROR_PERMISSION:
                return SDKErrorInfo.SDKErrorCode_NoPermission;
            // Not-found, invalid-object, conflict and both session-state errors are all treated as
            // problems with the target object.
            case SdkErrors.SDK_ERROR_NOT_FOUND:
            case SdkErrors.SDK_ERROR_INVALID_OBJECT:
            case SdkErrors.SDK_ERROR_CONFLICT:
            case SdkErrors.SDK_ERROR_SESSION_NOT_STARTED:
            case SdkErrors.SDK_ERROR_SESSION_ENDED:
                return SDKErrorInfo.SDKErrorCode_InvalidObject;
            case SdkErrors.SDK_ERROR_TIMEOUT:
                return SDKErrorInfo.SDKErrorCode_Timeout;
            case SdkErrors.SDK_ERROR_PRECONDITION_FAILED:
                return SDKErrorInfo.SDKErrorCode_PreconditionNotSatisfied;
            // The two connection errors differ: disconnected means no network, while not-connected
            // means no account is linked.
            case SdkErrors.CONNECTION_ERROR_DISCONNECTED:
                return SDKErrorInfo.SDKErrorCode_NoNetwork;
            case SdkErrors.CONNECTION_ERROR_NOT_CONNECTED:
                return SDKErrorInfo.SDKErrorCode_NotLinked;
            // Any unlisted code becomes Unknown, whatever its value.
            default:
                return SDKErrorInfo.SDKErrorCode_Unknown;
        }
    }

    /**
     * Converts an SDK error code to a readable message.
     */
    public static String convertToSDKErrorMessage(int error) {
        // Expects an SDK code, not a raw server code. A raw code gets a specific message only if
        // its value happens to equal one of the SDK codes listed here.
        switch (error) {
            case SDKErrorInfo.SDKErrorCode_NotLinked:
                return "No account is linked yet";
            case SDKErrorInfo.SDKErrorCode_NoNetwork:
                return "No network connection";
            case SDKErrorInfo.SDKErrorCode_NoPermission:
                return "No permission for the request";
            case SDKErrorInfo.SDKErrorCode_ExceedLimit:
                return "Exceed limit of the user’s plan";
            case SDKErrorInfo.SDKErrorCode_Timeout:
                return "Request timeout";
            case SDKErrorInfo.SDKErrorCode_InvalidAccount:
                return "Invalid account info";
            case SDKErrorInfo.SDKErrorCode_InvalidObject:
                return "Some object related with the request is invalid";
            case SDKErrorInfo.SDKErrorCode_PreconditionNotSatisfied:
                return "The precondition of the request is not satisfied";
            case SDKErrorInfo.SDKErrorCode_InvalidRequest:
                return "The request is not valid which typically means parameter error";
            case SDKErrorInfo.SDKErrorCode_NotSupport:
                return "The request is not supported by the device or declined by the user";
        }
        // Reached both for SDKErrorCode_Unknown and for any code without a case above.
        return "Unknown error";
    }

    /**
     * Reads the numeric code straight from the SessionError, so the argument must not be null.
     */
    public static int convertToSDKErrorCode(SessionError sessionError) {
        int errCode = sessionError.getErrorCode();
        switch (errCode) {
            case SessionError.ERR_INVALID_PARAMETERS:
                return SDKErrorInfo.SDKErrorCode_InvalidRequest;
            // Proxy failures and failures to reach the server are both reported as no network.
            case SessionError.ERR_PROXY_ERROR:
            case SessionError.ERR_CONN_SERVER_FAILED:
                return SDKErrorInfo.SDKErrorCode_NoNetwork;
            // Starting a session while already in one, or a screen-share call in the wrong share
            // state, means the call came in the wrong state, hence PreconditionNotSatisfied.
            case SessionError.ERR_SESSION_ALREADY_IN_SESSION:
            case SessionError.ERR_SCREEN_SHARE_IN_PROGRESS:
            case SessionError.ERR_SCREEN_SHARE_NOT_IN_PROGRESS:
                return SDKErrorInfo.SDKErrorCode_PreconditionNotSatisfied;
            case SessionError.ERR_SESSION_COMPONENT_INVALID:
            case SessionError.ERR_FILE_PRESENTING_FILE_NOT_EXIST:
            case SessionError.ERR_FILE_PRESENTING_UPLOAD_CONVERT_FAILED:
                return SDKErrorInfo.SDKErrorCode_InvalidObject;
            case SessionError.ERR_SCREEN_SHARE_PRIVILEGE_NOT_ACQUIRED:
            case SessionError.ERR_FILE_PRESENTING_PRIVILEGE_NOT_ACQUIRED:
                return SDKErrorInfo.SDKErrorCode_NoPermission;
            // A missing recording or capture device maps to NotSupport, whose message covers both
            // an unsupported device and a user refusal.
            case SessionError.ERR_VOIP_RECORDING_DEVICE_NOT_FOUND:
            case SessionError.ERR_VIDEO_CAPTURE_DEVICE_NOT_FOUND:
                return SDKErrorInfo.SDKErrorCode_NotSupport;
            default:
                return SDKErrorInfo.SDKErrorCode_Unknown;
        }
    }
}
