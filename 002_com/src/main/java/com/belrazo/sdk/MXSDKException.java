package com.belrazo.sdk;

/**
 * The runtime exceptions of the SDK's account and meet calls. Constructors are package-private, so
 * only code in this package throws them.
 */
public class MXSDKException extends RuntimeException {

    MXSDKException(String message) {
        super(message);
    }

    /**
     * A parameter is missing or not valid (Context, clientId, clientSecret…).
     */
    public static class InvalidParameter extends MXSDKException {
        InvalidParameter() {
            super("Invalid parameters, please check Context, clientID,clientSecret...");
        }
    }

    /**
     * The application or the user isn't authorized, or has unlinked.
     */
    public static class Unauthorized extends MXSDKException {
        Unauthorized() {
            super("Application or user isn't authorized. Or it has unlinked");
        }
    }

    /**
     * A meet is in progress already.
     */
    public static class MeetIsInProgress extends MXSDKException {
        MeetIsInProgress() {
            super("A meet is in progress");
        }
    }
}
