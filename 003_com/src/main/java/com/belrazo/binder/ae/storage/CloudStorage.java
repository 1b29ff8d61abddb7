/*
 * Contract that each cloud backend implements. SyncMode tells DownloadTask whether to run
 * downloadFile for every entry inside a background AsyncTask or to feed entries one at a time from
 * a queue.
 */
package com.belrazo.binder.ae.storage;

import android.os.Bundle;

import java.util.ArrayList;

public interface CloudStorage {
	void connect();

	void disconnect();

	ArrayList<CloudEntry> listFolder(String path, Object userData) throws ListingException;

	enum SyncMode {
		Synchronous,
		Asynchronous
	}

	SyncMode getDownloadMode();

	void downloadFile(CloudEntry entry, String localPath, ProgressListener listener, Bundle extras) throws StorageException;

	SyncMode getThumbnailMode();

	void downloadThumbnail(CloudEntry entry, String localPath) throws DownloadException;
}
