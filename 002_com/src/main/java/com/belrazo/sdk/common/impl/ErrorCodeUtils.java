/*
 * Translates error codes from server and internal calls and from meet sessions into the SDK's
 * small set of result codes, and turns a result code into its user-facing message. Callers convert
 * first and then pass the result on; for example, 408 becomes 5, and 5 becomes "Request timeout".
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.meetsdk.SessionError;

public class ErrorCodeUtils {
    /**
     * Maps a server or internal error code to an SDK error code.
     */
    public static int convertToSDKErrorCode(int error) {
        int resultCode;
        // Several source codes share one result; for example, 401, 2020 and 2081 to 2083 all give
        // 6, "Invalid account info".
        switch (error) {
            case 100:
            case 110:
            case 120:
            case 130:
            case 150:
            case 160:
            case 170:
            case 413:
                resultCode = 4;
                break;
            case 400:
                resultCode = 9;
                break;
            case 401:
            case 2020:
            case 2081:
            case 2082:
            case 2083:
                resultCode = 6;
                break;
            case 403:
                resultCode = 3;
                break;
            case 404:
            case 406:
            case 409:
            case 60010:
            case 60020:
                resultCode = 7;
                break;
            case 408:
                resultCode = 5;
                break;
            case 412:
                resultCode = 8;
                break;
            case 3000:
                resultCode = 2;
                break;
            case 10201:
                resultCode = 1;
                break;
            // Any unlisted code, including 0 and negative values, gives 0, which
            // convertToSDKErrorMessage reports as "Unknown error".
            default:
                resultCode = 0;
                break;
        }
        return resultCode;
    }

    /**
     * Handles result codes 1 to 10, but the int overload never returns 10; only the SessionError
     * overload does.
     */
    public static String convertToSDKErrorMessage(int resultCode) {
        String message;
        switch (resultCode) {
            case 1:
                message = "No account is linked yet";
                break;
            case 2:
                message = "No network connection";
                break;
            case 3:
                message = "No permission for the request";
                break;
            case 4:
                message = "Exceed limit of the user\u2019s plan";
                break;
            case 5:
                message = "Request timeout";
                break;
            case 6:
                message = "Invalid account info";
                break;
            case 7:
                message = "Some object related with the request is invalid";
                break;
            case 8:
                message = "The precondition of the request is not satisfied";
                break;
            case 9:
                message = "The request is not valid which typically means parameter error";
                break;
            case 10:
                message = "The request is not supported by the device or declined by the user";
                break;
            default:
                message = "Unknown error";
                break;
        }
        return message;
    }

    /**
     * Reads the code from the session error and maps it onto the same result scale; this overload
     * never returns 1, 4, 5 or 6, and a null sessionError throws when getErrorCode is called.
     */
    public static int convertToSDKErrorCode(SessionError sessionError) {
        int code;
        switch (sessionError.getErrorCode()) {
            case 2:
                code = 9;
                break;
            case 3:
            case 4:
                code = 2;
                break;
            case 258:
            case 514:
            case 515:
                code = 8;
                break;
            case 260:
            case 771:
            case 775:
                code = 7;
                break;
            case 516:
            case 770:
                code = 3;
                break;
            case 1027:
            case 1283:
                code = 10;
                break;
            // Unlisted session codes give 0, so their message is "Unknown error".
            default:
                code = 0;
                break;
        }
        return code;
    }
}
