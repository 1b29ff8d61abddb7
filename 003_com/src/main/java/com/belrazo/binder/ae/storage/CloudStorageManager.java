package com.belrazo.binder.ae.storage;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;

/**
 * Holds the cloud provider (Dropbox …) whose files CloudFileFragment browses. The screens set it
 * before they open the browser.
 */
public class CloudStorageManager {

	/**
	 * A cloud service the browser can list: its title, sign-out, storage and login screen.
	 */
	public interface CloudProvider {
		String getTitle();

		int getSignOutLabelRes();

		void signOut(Activity parentActivity);

		CloudStorage createStorage(CloudFileFragment fragment);

		void login(FragmentManager fragmentManager, Context context, String downloads, String requestFrom);
	}

	private static volatile CloudStorageManager instance = null;
	private CloudProvider provider = null;

	public static CloudStorageManager getInstance() {
		if (instance == null) {
			synchronized (CloudStorageManager.class) {
				if (instance == null) {
					instance = new CloudStorageManager();
				}
			}
		}
		return instance;
	}

	public void setProvider(CloudProvider provider) {
		this.provider = provider;
	}

	public CloudProvider getProvider() {
		return provider;
	}
}
