package com.belrazo.binder.sdk;

import android.os.Bundle;

/**
 * Set by the app to open a chat (binder) itself, with the arguments of the screen that asks.
 */
public interface OpenChatEventListener {
    void intentToOpenBinder(String binderId, Bundle args);
}
