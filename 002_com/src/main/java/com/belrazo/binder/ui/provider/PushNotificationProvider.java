package com.belrazo.binder.ui.provider;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * Only registered and unregistered must be implemented; init, setToken and handleIntent do nothing
 * unless overridden.
 */
public abstract class PushNotificationProvider {

    /**
     * Initialize the provider.
     * 
     * @param activity
     *            The main activity
     */
    public void init(@NonNull Activity activity) {
        
    }
    
    /**
     * Set the Notification token
     * @param token
     */
    public void setToken(String token) {

    }

    /**
     * Register to push service
     */
    public abstract void registered();

    /**
     * Unregister from push service
     */
    public abstract void unregistered();

    /**
     * Handle intent on push message
     * @param intent
     */
    public void handleIntent(@NonNull Intent intent) {

    }
}
