/*
 * Wraps a ConnectionListener so each callback is posted through the MainThreadRunner singleton
 * instead of running on the calling thread. Each method captures its arguments in an anonymous
 * Runnable and passes them unchanged to the delegate when that runnable runs. The caller returns
 * at once, and the delegate sees events later, in whatever order MainThreadRunner runs its posted
 * work.
 */
package com.belrazo.binder;

import android.os.Bundle;

import java.util.Map;

public class ThreadedListener implements ConnectionListener {
	
	/**
	 * Used only inside the posted runnables, so a null given to the constructor shows up when a
	 * runnable runs, not when the listener method is called.
	 */
	private ConnectionListener delegate = null;
	
	public ThreadedListener(ConnectionListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onConnected() {
		MainThreadRunner.getInstance().post(new Runnable() {
			@Override
			public void run() {
				delegate.onConnected();
			}
		});
	}

	@Override
	public void onDisconnected() {
		MainThreadRunner.getInstance().post(new Runnable() {
			@Override
			public void run() {
				delegate.onDisconnected();
			}
		});
	}

	@Override
	public void onAuthFailed() {
		MainThreadRunner.getInstance().post(new Runnable() {
			@Override
			public void run() {
				delegate.onAuthFailed();
			}
		});
	}

	@Override
	public void onUserStateChanged(final UserState userState) {
		MainThreadRunner.getInstance().post(new Runnable() {
			@Override
			public void run() {
				delegate.onUserStateChanged(userState);
			}
		});
	}

	@Override
	public void onNetworkChanged(final boolean connected) {
		MainThreadRunner.getInstance().post(new Runnable() {
			@Override
			public void run() {
				delegate.onNetworkChanged(connected);
			}
		});
	}

	@Override
	public void onGroupStatusChanged() {
		MainThreadRunner.getInstance().post(new Runnable() {
			@Override
			public void run() {
				delegate.onGroupStatusChanged();
			}
		});
	}

	@Override
	public void onPresenceChanged(final Map<String, Boolean> presences) {
		MainThreadRunner.getInstance().post(new Runnable() {
			@Override
			public void run() {
				delegate.onPresenceChanged(presences);
			}
		});
	}

	@Override
	public void onNotification(final Bundle notification) {
		MainThreadRunner.getInstance().post(new Runnable() {
			@Override
			public void run() {
				delegate.onNotification(notification);
			}
		});
	}

}
