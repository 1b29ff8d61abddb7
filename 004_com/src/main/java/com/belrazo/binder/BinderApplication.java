/*
 * Application class that, in the main process only, registers itself for session start and stop
 * callbacks, configures and initializes the AppContext singleton, and subscribes to it. It then
 * starts the four board singletons online or offline, depending on AppContext.isOnline().
 * onTerminate clears those registrations and shuts AppContext down. getSystemService answers from
 * a per-instance cache before asking the framework.
 */
package com.belrazo.binder;

import android.app.Activity;
import android.support.multidex.MultiDexApplication;

import com.belrazo.binder.activity.AppStateHelper;
import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.board.BoardRegistry;
import com.belrazo.binder.board.SessionManager;
import com.belrazo.binder.board.UserManager;
import com.belrazo.binder.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class BinderApplication extends MultiDexApplication implements AppStateHelper.SessionStartListener,
		AppStateHelper.SessionStopListener, AppContext.Listener {
	/**
	 * Created empty in onCreate and cleared in onTerminate; a name present here is answered
	 * without the framework lookup.
	 */
	private Map<String, Object> serviceCache;
	private Activity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();

		 serviceCache = new HashMap<>();

		// Secondary processes stop after creating the cache and run none of the SDK setup below.
		if (!DeviceUtils.isSecondaryProcess(this)) {

			//init font
			a.a.a.a.a_2.a("fonts/ProximaNova-Reg.otf");

			// set start session listener
			AppStateHelper.setOnSessionStartedListener(this);
			AppStateHelper.setOnSessionStoppedListener(this);

			Map<String,String> extParams = new HashMap<>();
			AppContext.getInstance().configure(this,extParams);
			// Initialize
			AppContext.getInstance().initialize();
			AppContext.getInstance().addListener(this);

			final boolean online = AppContext.isOnline();
			// The connectivity snapshot taken once here picks the start path; both paths start the
			// managers in the same order, BinderManager2 first and BoardRegistry last.
			if (online) {
				startOnline();
			} else {
				startOffline();
			}
		}

	}

	public synchronized Activity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		serviceCache.clear();
		AppContext.getInstance().shutdown();
		AppStateHelper.setOnSessionStartedListener(null);
		AppStateHelper.setOnSessionStoppedListener(null);
	}

	@Override
	public Object getSystemService(String name) {
		if( serviceCache.containsKey(name) ) {
			return serviceCache.get(name);
		}
		return super.getSystemService(name);
	}

	private void startOffline() {
		BinderManager2.getInstance().startOffline();
		UserManager.getInstance().startOffline();
		SessionManager.getInstance().startOffline();
		BoardRegistry.getInstance().startOffline();
	}

	private void startOnline() {
		BinderManager2.getInstance().startOnline();
		UserManager.getInstance().startOnline();
		SessionManager.getInstance().startOnline();
		BoardRegistry.getInstance().startOnline();
	}

}
