/*
 * Lazily created singleton that does one-time app-wide setup: it hands the Application to
 * ActivityLifecycleMonitor, registers it, then initializes MeetManager. The initialized flag is
 * set only after MeetManager.init returns, so later initialize calls return early, but if that
 * call throws, the flag stays false and the next call repeats the whole setup.
 */
package com.belrazo.sdk;

import android.app.Application;
import android.content.Context;

import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.util.ActivityLifecycleMonitor;

public class MXApplicationManager {

    private static MXApplicationManager instance = null;

    private boolean initialized = false;

    public void initialize(Context context) {
        synchronized (this) {
            if (initialized) {

                return;
            }
            // The context must be an Application instance; any other Context type makes this cast
            // throw ClassCastException.
            ActivityLifecycleMonitor.getInstance().setApplication((Application) context);
            ActivityLifecycleMonitor.getInstance().register();
            try {
                MeetManager.init((Application) context);
                initialized = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Access MXApplicationManager instance
     */
    public static MXApplicationManager getInstance() {
        // Created on the first call; every later call returns the same object.
        if (instance == null) {
            instance = new MXApplicationManager();
        }
        return instance;
    }

    private MXApplicationManager() {

    }

    /**
     * The SDK initialization done or not
     *
     * @return true if the SDK has been initialized
     */
    public boolean isInitialized() {
        return initialized;
    }
}
