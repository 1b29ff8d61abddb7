/*
 * Sets up the app process once at start and tracks which activity is in front. onCreate first
 * creates the lookup map. Outside a remote process it then sets the default font, hooks up the
 * activity lifecycle monitor and ApplicationDelegate with this object as listener of both, and
 * readies or clears four singleton models according to sign-out state. The monitor's callback
 * stores the front activity for getCurrentActivity. getSystemService answers from the map before
 * asking the platform.
 */
package com.belrazo.binder;

import android.app.Activity;
import android.support.multidex.MultiDexApplication;

import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.MeetListViewModel;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ActivityLifecycleMonitor;

import java.util.HashMap;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public abstract class ActivityHost extends MultiDexApplication
        implements ApplicationDelegate.SDKInitListener, ActivityLifecycleMonitor.StateListener {
    private Activity currentActivity;
    private Map<String, Object> cache;

    public void onCreate() {
        super.onCreate();
        // Created before the remote-process check so getSystemService and onTerminate find a map
        // in every process.
        cache = new HashMap();
        if (!AndroidUtils.isRemoteProcess(this)) {
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/ProximaNova-Reg.otf").setFontAttrId(R.attr.fontPath).build());
            // An empty map is passed to initialize2.
            Map map = new HashMap();
            ActivityLifecycleMonitor.getInstance().setApplication(this);
            ActivityLifecycleMonitor.getInstance().register();
            ActivityLifecycleMonitor.getInstance().setListener(this);
            ApplicationDelegate.getInstance().initialize2(this, map, true);
            ApplicationDelegate.getInstance().uploadCrashLogs2();
            ApplicationDelegate.getInstance().setListener(this);
            if (ApplicationDelegate.isSignedOut()) {
                cleanupModels();
            } else {
                initializeModels();
            }
        }
    }

    /**
     * Synchronized with onActivityChanged so a reader on another thread sees the latest activity
     * set by the monitor; null until the first callback.
     */
    public synchronized Activity getCurrentActivity() {
        return this.currentActivity;
    }

    public synchronized void onActivityChanged(Activity activeActivity) {
        this.currentActivity = activeActivity;
    }

    public void onTerminate() {
        super.onTerminate();
        this.cache.clear();
        ApplicationDelegate.getInstance().destroy();
    }

    public Object getSystemService(String name) {
        if (this.cache.containsKey(name)) {
            return this.cache.get(name);
        }
        return super.getSystemService(name);
    }

    /**
     * Called only from onCreate while signed in, after the delegate is initialized and given this
     * listener.
     */
    private void initializeModels() {
        UserContactModel.getInstance().initialize();
        UserProfileModel.getInstance().initialize();
        CategoryManager.getInstance().initialize();
        MeetListViewModel.getInstance().initialize();
    }

    private void cleanupModels() {
        UserContactModel.getInstance().cleanup();
        UserProfileModel.getInstance().cleanup();
        CategoryManager.getInstance().release();
        MeetListViewModel.getInstance().cleanup();
    }
}
