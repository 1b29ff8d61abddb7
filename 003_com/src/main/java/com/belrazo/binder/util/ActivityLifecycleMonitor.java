/*
 * Tracks which activity is resumed and whether this app's process has foreground importance, as
 * one shared lifecycle callback. After setApplication, register attaches it to the Application.
 * Each resume and stop then asks ActivityManager for the process importance, stores the negated
 * result in appInBackground, and tells the listener only when that value flips. Resume also
 * records currentActivity, and destroy clears it when that same activity goes away.
 */
package com.belrazo.binder.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class ActivityLifecycleMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * True means the last check found no foreground-importance process for this package. It starts
     * false, so a first check that finds the app in front sends no state change.
     */
    protected boolean           appInBackground = false;

    public interface StateListener {
        void onActivityChanged(Activity activeActivity);
        void onAppStateChanged(boolean isAppInBackground);
    }

    /**
     * Created on the first getInstance call. The null check is repeated inside the lock, so two
     * threads that both pass the first check still create only one instance.
     */
    private static ActivityLifecycleMonitor instance = null;

    private StateListener   listener;

    private Application     application;
    private Activity        currentActivity;

    /**
     * Get the singleton instance, created lazily.
     *
     * @return singleton instance
     */
    public static ActivityLifecycleMonitor getInstance() {
        if (instance == null) {
            synchronized (ActivityLifecycleMonitor.class) {
                if (instance == null) {
                    instance = new ActivityLifecycleMonitor();
                }
            }
        }

        return instance;
    }

    /**
     * Must be set before register or unregister, or they do nothing. Without it the foreground
     * check also returns false.
     */
    public void setApplication(Application application) {
        this.application = application;
    }

    public void register() {
        if (application != null) {
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public void unregister() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Only one listener is kept: a new one replaces the old, and null stops notifications.
     */
    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

    public boolean isInBackground() {
        return this.appInBackground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d("MXActivityLifeCycleMonitor", "onActivityCreated activity=" + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d("MXActivityLifeCycleMonitor", "onActivityStarted activity=" + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d("MXActivityLifeCycleMonitor", "onActivityResumed activity=" + activity);

        // Every resume replaces the current activity and notifies the listener, even when the same
        // activity resumes again.
        currentActivity = activity;
        if (listener != null)
            listener.onActivityChanged(currentActivity);

        // The helper returns true when the process is in the foreground, so its negation is the
        // background flag; for example, a helper result of true stores false.
        boolean isAppBackground = !isAppInBackground();
        Log.d("MXActivityLifeCycleMonitor", "onActivityResumed isAppBackground=" + isAppBackground);
        if (this.appInBackground != isAppBackground) {
            this.appInBackground = isAppBackground;
            if (listener != null)
                listener.onAppStateChanged(this.appInBackground);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d("MXActivityLifeCycleMonitor", "onActivityPaused activity=" + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stopping re-checks importance. If the process is no longer at foreground importance, the
        // flag becomes true and the listener is told once.
        boolean isAppBackground = !isAppInBackground();
        Log.d("MXActivityLifeCycleMonitor", "onActivityStopped isAppBackground=" + isAppBackground + " activity=" + activity);

        if (this.appInBackground != isAppBackground) {
            this.appInBackground = isAppBackground;
            if (listener != null)
                listener.onAppStateChanged(this.appInBackground);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d("MXActivityLifeCycleMonitor", "onActivitySaveInstanceState activity=" + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d("MXActivityLifeCycleMonitor", "onActivityDestroyed activity=" + activity);

        // Only the tracked activity clears the field, so destroying an older activity that was
        // already replaced leaves the current one in place.
        if (currentActivity == activity) {
            currentActivity = null;
            if (listener != null)
                listener.onActivityChanged(currentActivity);
        }
    }

    /**
     * Uses ActivityManager to check whether this app's process runs with foreground importance.
     *
     * @return true if the app process is in the foreground
     */
    private boolean isAppInBackground() {
        // With no application, or when the system returns no process list, the answer is false,
        // which the callers store as background.
        if (application == null) {
            return false;
        }

        ActivityManager mgr = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> processes = mgr.getRunningAppProcesses();
        if (processes == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Matches this package's process by name and requires exactly IMPORTANCE_FOREGROUND.
            // Any other importance, such as visible or service, counts as not foreground.
            if (process.processName.equals(application.getPackageName()) &&
                    process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }
}
