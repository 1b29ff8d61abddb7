/*
 * Treats error codes 10000 and 10001 as unrecoverable; every other code, including 0, counts as
 * recoverable.
 */
package com.belrazo.binder;

public class ResultChecker {
    public static boolean isRecoverableError(int errCode) {
        if (errCode == 10000 || errCode == 10001) {
            return false;

        } else {
            return true;
        }

    }
}
