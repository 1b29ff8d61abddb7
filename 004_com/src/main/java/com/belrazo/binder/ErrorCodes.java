/*
 * Treats every error code as retryable except 10000 and 10001.
 */
package com.belrazo.binder;

public class ErrorCodes {
    public static boolean isRetryable(int errorCode) {
        return errorCode != 10000 && errorCode != 10001;
    }
}
