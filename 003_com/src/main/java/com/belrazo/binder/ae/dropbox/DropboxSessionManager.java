/*
 * Holds the app-wide Dropbox state behind a lazily created singleton. DropboxFragment stores the
 * session wrapper and the logged-in flag here. The CloudProvider methods then use them to build
 * DropboxStorage instances, sign out, or reopen the login screen.
 */
package com.belrazo.binder.ae.dropbox;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.c.a.a_2;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.RootStackActivity;
import com.belrazo.binder.ae.storage.CloudFileFragment;
import com.belrazo.binder.ae.storage.CloudStorage;
import com.belrazo.binder.ae.storage.CloudStorageManager.CloudProvider;
import com.belrazo.binder.util.AppUtils;

public class DropboxSessionManager implements CloudProvider {
	private static volatile DropboxSessionManager instance = null;
	private Context context;
	private a_2<com.c.a.a.a> dropboxApi;
	private boolean loggedIn = false;

	/**
	 * Double-checked locking on the class; the volatile field lets the outer null check see an
	 * instance fully built by another thread.
	 */
	public static DropboxSessionManager getInstance() {
		if (instance == null) {
			synchronized (DropboxSessionManager.class) {
				if (instance == null) {
					instance = new DropboxSessionManager();
				}
			}
		}

		return instance;
	}

	public DropboxSessionManager() {
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	@Override
	public String getTitle() {
		return ApplicationDelegate.getContext().getString(R.string.Dropbox);
	}
	
	@Override
	public int getSignOutLabelRes() {
		return R.string.Sign_Out;
	}
	
	@Override
	public void signOut(Activity parentActivity) {
		// Calls c() on the session before dropping the reference. Later createStorage calls then
		// pass a null wrapper, and DropboxStorage rejects its requests with INVALID_PARAMETERS.
		if (dropboxApi != null) {
			dropboxApi.a().c();
			dropboxApi = null;
		}
		
		setLoggedIn(false);
		AppUtils.finishActivity(parentActivity);
	}
	
	public void setDropboxApi(a_2<com.c.a.a.a> dropboxApi) {
		this.dropboxApi = dropboxApi;
	}

	@Override
	public CloudStorage createStorage(CloudFileFragment fragment) {
		return new DropboxStorage(dropboxApi);
	}

	@Override
	public void login(FragmentManager fragmentManager, Context context, String downloads, String requestFrom) {
		Bundle args = new Bundle();
		// Clears any previous session first, passing no activity to finish, then opens
		// DropboxFragment with the same argument keys that DropboxFragment reads back.
		signOut(null);
		
		args.putString("downloads", downloads);
		args.putString("REQUEST_FROM", requestFrom);

		AppUtils.startStackActivity(context, RootStackActivity.class, DropboxFragment.class.getName(), args);
	}

}
