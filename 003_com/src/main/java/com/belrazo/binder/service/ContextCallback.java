/*
 * Declares a start callback and a stop callback, each handed a Context.
 */
package com.belrazo.binder.service;

import android.content.Context;

public interface ContextCallback {
    void onStarted(Context context);

    void onStopped(Context context);
}
