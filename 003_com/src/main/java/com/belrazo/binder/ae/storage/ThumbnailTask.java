package com.belrazo.binder.ae.storage;

import android.os.AsyncTask;

import com.belrazo.binder.ae.storage.CloudStorage.SyncMode;

import java.io.File;

/**
 * Fetches the thumbnail of one entry into folderPath. A synchronous storage stores it in the
 * background and the row is refreshed; an asynchronous storage reports it later itself.
 */
public class ThumbnailTask {
	private final CloudStorage storage;
	private final CloudEntry entry;
	private final String folderPath;
	private final CloudFileFragment fragment;
	private AsyncTask<Void, Void, Void> asyncTask = null;

	public ThumbnailTask(CloudStorage storage, CloudEntry entry, String folderPath, CloudFileFragment fragment) {
		this.storage = storage;
		this.entry = entry;
		this.folderPath = folderPath;
		this.fragment = fragment;
	}

	public void start() {
		final String localPath = new File(folderPath, ".thumb_" + entry.name).getPath();
		if (storage.getThumbnailMode() == SyncMode.Asynchronous) {
			try {
				storage.downloadThumbnail(entry, localPath);
			} catch (DownloadException e) {
				entry.thumbnailPath = "";
			}
			return;
		}

		asyncTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					storage.downloadThumbnail(entry, localPath);
					entry.thumbnailPath = localPath;
				} catch (DownloadException e) {
					// "" marks a failed fetch; clearEmptyThumbnails puts it back to null.
					entry.thumbnailPath = "";
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (fragment != null) {
					fragment.refreshEntry(entry);
				}
			}
		};
		asyncTask.execute();
	}

	public void cancel(boolean mayInterruptIfRunning) {
		if (asyncTask != null) {
			asyncTask.cancel(mayInterruptIfRunning);
		}
	}
}
