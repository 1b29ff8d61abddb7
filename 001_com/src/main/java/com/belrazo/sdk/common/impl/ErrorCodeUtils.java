package com.belrazo.sdk.common.impl;

import com.belrazo.meetsdk.SessionError;

public class ErrorCodeUtils {

    /**
     * Converts a server error code to an SDK error code.
     */
    public static int convertToSDKErrorCode(int error) {
        switch (error) {
            case 100:
            case 110:
            case 120:
            case 130:
            case 150:
            case 160:
            case 170:
            case 413:
                return 4;
            case 400:
                return 9;
            case 401:
                return 6;
            case 403:
                return 3;
            case 404:
            case 406:
            case 409:
            case 60010:
            case 60020:
                return 7;
            case 408:
                return 5;
            case 412:
                return 8;
            case 3000:
                return 2;
            case 10201:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Converts an SDK error code to a readable message.
     */
    public static String convertToSDKErrorMessage(int error) {
        switch (error) {
            case 1:
                return "No account is linked yet";
            case 2:
                return "No network connection";
            case 3:
                return "No permission for the request";
            case 4:
                return "Exceed limit of the user’s plan";
            case 5:
                return "Request timeout";
            case 6:
                return "Invalid account info";
            case 7:
                return "Some object related with the request is invalid";
            case 8:
                return "The precondition of the request is not satisfied";
            case 9:
                return "The request is not valid which typically means parameter error";
            case 10:
                return "The request is not supported by the device or declined by the user";
        }
        return "Unknown error";
    }

    /**
     * Codes from a meet session error map onto the same SDK codes as server errors. 10 is produced
     * only by this overload. The sessionError must be non-null.
     */
    public static int convertToSDKErrorCode(SessionError sessionError) {
        int errCode = sessionError.getErrorCode();
        switch (errCode) {
            case 2:
                return 9;
            case 3:
            case 4:
                return 2;
            case 258:
            case 514:
            case 515:
                return 8;
            case 260:
            case 771:
            case 775:
                return 7;
            case 516:
            case 770:
                return 3;
            case 1027:
            case 1283:
                return 10;
            default:
                return 0;
        }
    }
}
