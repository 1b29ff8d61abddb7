/*
 * Tracks the app's current top activity and whether its main process has left the foreground,
 * using Android activity lifecycle callbacks that initialize registers on an Application. A
 * resumed activity becomes the top activity, and destroying that same activity clears it. Resume
 * and stop events both recheck the foreground state through ActivityManager. The single
 * OnActivityChangeListener hears about a state change only when that state actually flips. Callers
 * get the shared object from getInstance, call initialize before relying on any state, and call
 * cleanup to unregister.
 */
package com.belrazo.meetsdk.internal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.belrazo.util.Log;

import java.util.List;

public class MxActivityMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * Created on the first getInstance call without any locking, and set back to null by
     * releaseInstance.
     */
    private static MxActivityMonitor instance = null;
    private static String tag = MxActivityMonitor.class.getSimpleName();

    protected Application mApp;
    protected Activity mTopActivity;
    /**
     * Starts false, so a first resume while the process is already in the foreground sends no
     * onAppStateChanged; only flips of this flag are reported.
     */
    protected boolean mIsAppBackground;

    protected OnActivityChangeListener mListener;

    public interface OnActivityChangeListener {
        void onAppStateChanged(boolean isAppBackground, Activity topActivity);
        void onActivityChanged(boolean isAppBackground, Activity topActivity);
    }

    public static MxActivityMonitor getInstance() {
        Log.w(tag, "getInstance");
        if (instance == null) {
            instance = new MxActivityMonitor();
        }
        return instance;
    }

    public static void releaseInstance() {
        Log.w(tag, "releaseInstance");
        if (instance != null) {
            instance.setOnActivityChangeListener(null);
        }

        instance = null;
    }

    private MxActivityMonitor() {
    }

    /**
     * Returns true only if a process whose name exactly equals the package name is listed with
     * IMPORTANCE_FOREGROUND. A missing Application or a null process list counts as not
     * foreground. A process with a different name, such as a suffixed secondary process, never
     * matches.
     */
    private boolean isAppInForeground() {
        if (mApp == null) {
            return false;
        }

        ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
            if (processInfo.processName.equals(mApp.getPackageName()) &&
                    processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }

    /**
     * Registers this object for lifecycle callbacks. A null app is stored and then rejected with
     * an Exception, so no registration is made.
     */
    public void initialize(Application app) throws Exception {
        mApp = app;
        if (mApp != null) {
            mApp.registerActivityLifecycleCallbacks(this);
        } else {
            throw new Exception("Invalid Application Context!");
        }
    }

    public void cleanup() {
        Log.w(tag, "cleanup");
        if (mApp != null) {
            mApp.unregisterActivityLifecycleCallbacks(this);
            mApp = null;
        }
    }

    public void setOnActivityChangeListener(OnActivityChangeListener listener) {
        mListener = listener;
    }

    public Activity getTopActivity() {
        Log.w(tag, "getTopActivity mTopActivity=" + this.mTopActivity);
        return this.mTopActivity;
    }

    public boolean isAppBackground() {
        return this.mIsAppBackground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.w(tag, "onActivityCreated activity=" + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.w(tag, "onActivityStarted activity=" + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.w(tag, "onActivityResumed activity=" + activity);
        this.mTopActivity = activity;
        // The listener receives the background flag as it was before this resume, because the
        // foreground recheck below runs afterwards.
        if (mListener != null) {
            mListener.onActivityChanged(mIsAppBackground, activity);
        }
        boolean backgroundState = !isAppInForeground();
        if (mIsAppBackground != backgroundState) {
            mIsAppBackground = backgroundState;
            if (mListener != null) {
                mListener.onAppStateChanged(backgroundState, mTopActivity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.w(tag, "onActivityPaused activity=" + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.w(tag, "onActivityStopped activity=" + activity);
        boolean backgroundState = !isAppInForeground();
        if (mIsAppBackground != backgroundState) {
            mIsAppBackground = backgroundState;
            if (mListener != null) {
                mListener.onAppStateChanged(backgroundState, mTopActivity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.w(tag, "onActivitySaveInstanceState activity=" + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.w(tag, "onActivityDestroyed activity=" + activity);
        // Clears only when the destroyed activity is the one last resumed, so destroying an older
        // activity keeps the current top activity.
        if (this.mTopActivity == activity) {
            this.mTopActivity = null;
            if (mListener != null) {
                mListener.onActivityChanged(mIsAppBackground, null);
            }
        }
    }
}
