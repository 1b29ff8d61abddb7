/*
 * Tracks the app's activities through Application lifecycle callbacks. It keeps a list of created
 * but not yet destroyed activities, the most recently resumed activity, and whether the app is in
 * the background. The single shared instance must get the Application through initialize before
 * register hooks it into the callbacks; until then the list is null and the callbacks skip it. On
 * each resume and stop it asks ActivityManager whether the app's process is in the foreground. It
 * notifies the one registered listener only when that answer flips.
 */
package com.belrazo.binder.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitor all activity life cycle.
 */

public class MXActivityLifeCycleMonitor implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = MXActivityLifeCycleMonitor.class.getSimpleName();
    /**
     * Lazily created shared instance; getInstance builds it under a lock on the class so
     * concurrent first calls get the same object.
     */
    private static MXActivityLifeCycleMonitor instance;

    /**
     * Activities are added on create and removed on destroy. The list is null until initialize, so
     * callbacks before then record nothing, and a second initialize replaces it with an empty
     * list.
     */
    private List<Activity> activities;
    private Application application;
    /**
     * Holds the last resumed activity and is cleared to null only when that same activity is
     * destroyed, so it can point at a paused or stopped activity.
     */
    private Activity topActivity;
    /**
     * Starts false, so a first resume in the foreground fires no background event; only a change
     * from the stored value is reported.
     */
    protected boolean appBackground;

    public interface ActivityMonitorListener {
        /**
         * Call when top activity changed
         *
         * @param activity the new top activity, or null if there is none
         */
        void onTopActivityChanged(Activity activity);

        /**
         * Call when app background monitor changed
         *
         * @param isBackground The app background status. {true} is app background, {false} is app foreground.
         */
        void onAppBackgroundChanged(boolean isBackground);
    }

    /**
     * Only one listener is held; a later setActivityMonitorListener replaces it, and null stops
     * notifications.
     */
    private ActivityMonitorListener activityMonitorListener;

    public static MXActivityLifeCycleMonitor getInstance() {
        synchronized (MXActivityLifeCycleMonitor.class) {
            if (instance == null) {
                instance = new MXActivityLifeCycleMonitor();
            }
        }
        return instance;
    }

    /**
     * True only if a running process named after the app package reports IMPORTANCE_FOREGROUND.
     * Returns false before initialize or when the process list is null, which callers then treat
     * as background.
     */
    private boolean isAppForeground() {
        if (application == null) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(application.getPackageName()) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must run before register, since register does nothing while application is null.
     */
    public void initialize(Application application) {
        this.application = application;
        this.activities = new ArrayList<>();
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

    public void setActivityMonitorListener(ActivityMonitorListener activityMonitorListener) {
        this.activityMonitorListener = activityMonitorListener;
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    public boolean isAppBackground() {
        return appBackground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Log.d(TAG, "onActivityCreated activity=" + activity);
        if (activities != null) {
            activities.add(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted activity=" + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed activity=" + activity);
        // Every resume becomes the top activity, and the listener is told even when the same
        // activity resumes again.
        topActivity = activity;
        if (activityMonitorListener != null) {
            activityMonitorListener.onTopActivityChanged(activity);
        }
        // Example: appBackground is true, the user returns and the process is foreground, so
        // isBackground is false; the field flips and the listener receives false.
        boolean isBackground = !isAppForeground();
        Log.d(TAG, "onActivityResumed isAppBackground=" + isBackground);
        if (this.appBackground != isBackground) {
            this.appBackground = isBackground;
            if (activityMonitorListener != null) {
                activityMonitorListener.onAppBackgroundChanged(appBackground);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "onActivityPaused activity=" + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Same check as on resume; if the answer equals the stored value, nothing is sent.
        boolean isBackground = !isAppForeground();
        Log.d(TAG, "onActivityStopped isAppBackground=" + isBackground + " activity=" + activity);
        if (this.appBackground != isBackground) {
            this.appBackground = isBackground;
            if (activityMonitorListener != null) {
                activityMonitorListener.onAppBackgroundChanged(appBackground);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Log.d(TAG, "onActivitySaveInstanceState activity=" + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "onActivityDestroyed activity=" + activity);
        // Reference comparison; destroying an activity that is not on top leaves topActivity and
        // the listener untouched.
        if (topActivity == activity) {
            topActivity = null;
            if (activityMonitorListener != null) {
                activityMonitorListener.onTopActivityChanged(topActivity);
            }
        }
        if (activities != null) {
            activities.remove(activity);
        }
    }

    public List<Activity> getActivitiesList() {
        // Returns a copy, so callers can iterate while callbacks add or remove entries; initialize
        // must have run, since the list is null before it.
        return new ArrayList<>(activities);
    }
}
