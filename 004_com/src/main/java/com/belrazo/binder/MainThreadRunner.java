package com.belrazo.binder;

import android.os.Handler;
import android.os.Looper;

/**
 * A simple way to run actions in the application main thread.
 */
public class MainThreadRunner {
	private static MainThreadRunner instance = null;
	private Handler mainHandler = null;

	private MainThreadRunner() {
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Get singleton instance.
	 */
	public static synchronized MainThreadRunner getInstance() {
		if (instance == null) {
			instance = new MainThreadRunner();
		}
		return instance;
	}

	/**
	 * Run the 'action' in the main thread.
	 */
	public void post(Runnable action) {
		// Always queued on the main looper, even when called from the main thread, so action never
		// runs inline.
		mainHandler.post(action);
	}
}
