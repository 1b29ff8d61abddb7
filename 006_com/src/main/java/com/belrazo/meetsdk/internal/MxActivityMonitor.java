/*
 * Tracks the app's most recently resumed activity and whether the app process is in the
 * foreground, by registering itself as an Application activity lifecycle callback. One shared
 * instance is created lazily. initialize must be given the Application before any events arrive,
 * and cleanup unregisters the callbacks. Resume and stop events recompute the foreground flag from
 * ActivityManager and tell an optional listener when the top activity or the app state changes.
 * Destroying the tracked activity clears it.
 */
package com.belrazo.meetsdk.internal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.belrazo.isdk.util.Log;

import java.util.List;

public class MxActivityMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * Created lazily by getInstance and dropped by releaseInstance; a later getInstance builds a
     * fresh monitor with no Application or listener.
     */
    private static MxActivityMonitor mInstance = null;
    private static String TAG = MxActivityMonitor.class.getSimpleName();

    public static MxActivityMonitor getInstance() {
        if(mInstance==null) {
            mInstance = new MxActivityMonitor();
        }
        return mInstance;
    }

    /**
     * Detaches the listener and forgets the instance but does not unregister the lifecycle
     * callbacks, so call cleanup first if initialize was called.
     */
    public static void releaseInstance() {
        if(mInstance!=null) {
            mInstance.setOnActivityChangeListener(null);
        }
        mInstance = null;
    }

    protected Application mApp;
    protected Activity mTopActivity;
    /**
     * Last computed background state; it starts false and changes only in onActivityResumed and
     * onActivityStopped.
     */
    protected boolean mIsAppBackground;
    private MxActivityMonitor() {
    }

    /**
     * The Application is stored before the null check, so a null argument leaves mApp null and
     * throws before anything is registered.
     */
    public void initialize(Application app) throws Exception{
        mApp = app;
        if(null == mApp) {
            throw new Exception("Invalid Application Instance!");
        }

        mApp.registerActivityLifecycleCallbacks(this);
    }

    public void cleanup() {
        Log.w(TAG, "cleanup");
        if(null != mApp) {
            mApp.unregisterActivityLifecycleCallbacks(this);
            mApp = null;
        }
    }

    protected OnActivityChangeListener mListener;
    public void setOnActivityChangeListener(OnActivityChangeListener listener) {
        mListener = listener;
    }
    public interface OnActivityChangeListener {
        void onActivityChanged(boolean appBackground, Activity activity);
        void onAppStateChanged(boolean appBackground, Activity activity);
    }

    public Activity getTopActivity() {
        Log.w(TAG, "getTopActivity mTopActivity="+mTopActivity);
        return mTopActivity;
    }

    public boolean isAppBackground() {
        return mIsAppBackground;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.w(TAG, "onActivityCreated activity="+activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.w(TAG, "onActivityStarted activity="+activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.w(TAG, "onActivityResumed activity="+activity);
        // The top activity is recorded before the listener is told, and onActivityChanged receives
        // the background flag from before this resume is evaluated. For example, on returning from
        // background it sends onActivityChanged(true, a), then onAppStateChanged(false, a) once
        // the process reports foreground.
        mTopActivity = activity;
        if(null != mListener) {
            mListener.onActivityChanged(mIsAppBackground, mTopActivity);
        }

        boolean bBackground = !isAppOnForeground();
        // The listener fires only on a transition, so repeated resumes while already in the
        // foreground report nothing here.
        if(mIsAppBackground!=bBackground) {
            mIsAppBackground = bBackground;
            if(null != mListener) {
                mListener.onAppStateChanged(mIsAppBackground, mTopActivity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.w(TAG, "onActivityPaused activity="+activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.w(TAG, "onActivityStopped activity="+activity);

        // A stop can flip the flag to background; mTopActivity is not cleared here, so the
        // listener receives the last resumed activity.
        boolean bBackground = !isAppOnForeground();
        if(mIsAppBackground!=bBackground) {
            mIsAppBackground = bBackground;
            if(null != mListener) {
                mListener.onAppStateChanged(mIsAppBackground, mTopActivity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.w(TAG, "onActivitySaveInstanceState activity="+activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.w(TAG, "onActivityDestroyed activity="+activity);
        // This is a reference comparison: destroying any other activity leaves the tracked one in
        // place and sends nothing.
        if(mTopActivity == activity) {
            mTopActivity = null;
            if(null != mListener) {
                mListener.onActivityChanged(mIsAppBackground, null);
            }
        }
    }

    /**
     * Returns true only when a running process whose name equals the package name has
     * IMPORTANCE_FOREGROUND; with no Application or a null process list it reports background.
     */
    private boolean isAppOnForeground() {
        if(null == mApp) return false;

        ActivityManager activityManager = (ActivityManager) mApp.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(mApp.getPackageName()) &&
                    appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
