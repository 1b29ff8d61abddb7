/*
 * Error codes 0 to 10 shared as interface constants, each paired with a readable message that has
 * the same name suffix. For example, SDKErrorCode_Timeout is 5 and goes with SDKErrorMsg_Timeout.
 */
package com.belrazo.sdk.common;

public interface SDKErrorInfo {

    /**
     * Codes are consecutive integers starting at zero. Adding a code means adding a message with
     * the matching suffix below.
     */
    int SDKErrorCode_Unknown = 0;
    int SDKErrorCode_NotLinked = 1;
    int SDKErrorCode_NoNetwork = 2;
    int SDKErrorCode_NoPermission = 3;
    int SDKErrorCode_ExceedLimit = 4;
    int SDKErrorCode_Timeout = 5;
    int SDKErrorCode_InvalidAccount = 6;
    int SDKErrorCode_InvalidObject = 7;
    int SDKErrorCode_PreconditionNotSatisfied = 8;
    int SDKErrorCode_InvalidRequest = 9;
    int SDKErrorCode_NotSupport = 10;


    /**
     * Nothing here links a message to its code except the shared name suffix, so renaming one side
     * breaks the pairing.
     */
    String SDKErrorMsg_Unknown = "Unknown error";
    String SDKErrorMsg_NotLinked = "No account is linked yet";
    String SDKErrorMsg_NoNetwork = "No network connection";
    String SDKErrorMsg_NoPermission = "No permission for the request";
    String SDKErrorMsg_ExceedLimit = "Exceed limit of the user’s plan";
    String SDKErrorMsg_Timeout = "Request timeout";
    String SDKErrorMsg_InvalidAccount = "Invalid account info";
    String SDKErrorMsg_InvalidObject = "Some object related with the request is invalid";
    String SDKErrorMsg_PreconditionNotSatisfied =
            "The precondition of the request is not satisfied";
    String SDKErrorMsg_InvalidRequest =
            "The request is not valid which typically means parameter error";
    String SDKErrorMsg_NotSupport = "The request is not supported by the device or declined by the user";

}
