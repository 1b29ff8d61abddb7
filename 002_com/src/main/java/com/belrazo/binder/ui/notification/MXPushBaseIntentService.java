package com.belrazo.binder.ui.notification;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the app's IntentService that receives the push messages of the built-in push
 * notification; the remote notification service is told its class name at start. Its Receiver, in
 * the remote service's process, hands each push that the service broadcasts
 * (com.belrazo.push.intent.RECEIVE) on to that IntentService, which posts its notification.
 */
public abstract class MXPushBaseIntentService extends IntentService {

    private static String pushIntentServiceClassName;

    public MXPushBaseIntentService(String name) {
        super(name);
    }

    public static void setPushIntentServiceClassName(String className) {
        pushIntentServiceClassName = className;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MXNotificationHelper.handleIncomingMessage(this, intent, true);
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pushIntentServiceClassName != null) {
                context.startService(new Intent(intent).setClassName(context, pushIntentServiceClassName));
            }
        }
    }
}
