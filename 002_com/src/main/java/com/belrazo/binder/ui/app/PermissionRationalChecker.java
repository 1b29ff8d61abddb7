/*
 * Declares a callback that inspects permission request results and reports a boolean outcome.
 */
package com.belrazo.binder.ui.app;

import androidx.annotation.NonNull;

public interface PermissionRationalChecker {

    boolean checkAndShowRequestPermissionRationale(@NonNull String permissions[], @NonNull int[] grantResults);
}
