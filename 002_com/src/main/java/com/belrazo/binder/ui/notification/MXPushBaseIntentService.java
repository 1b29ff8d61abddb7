package com.belrazo.binder.ui.notification;

import android.app.IntentService;

/**
 * Base of the app's IntentService that receives the push messages of the built-in push
 * notification; the remote notification service is told its class name at start.
 */
public abstract class MXPushBaseIntentService extends IntentService {

    private static String pushIntentServiceClassName;

    public MXPushBaseIntentService(String name) {
        super(name);
    }

    public static void setPushIntentServiceClassName(String className) {
        pushIntentServiceClassName = className;
    }
}
