package com.belrazo.binder.ui.app;

import android.app.Application;

import com.belrazo.sdk.ChatClient;

/**
 * The program's Application: sets the SDK going, as ChatClient's javadoc shows.
 */
public class MXApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ChatClient.initialize(this);
    }
}
