/*
 * Downloads a list of CloudEntry items into one local folder behind a cancelable progress dialog,
 * then reports the local paths or an error to a DownloadListener. For Synchronous storages, start
 * runs DownloadAsyncTask, which downloads the entries in order on a background thread. The
 * storage's progress calls go through onProgress and are published to the UI thread to drive the
 * dialog. For Asynchronous storages, start queues the entries and downloads the first, and each
 * continueDownload call takes the next one.
 */
package com.belrazo.binder.ae.storage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.belrazo.binder.R;
import com.belrazo.binder.ae.storage.CloudStorage.SyncMode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executors;

public class DownloadTask implements DialogInterface.OnCancelListener, ProgressListener {
	public interface DownloadListener {
		void onDownloadComplete(List<String> downloadedFiles);

		void onDownloadError(String errorMsg);
	}

	private class DownloadAsyncTask extends AsyncTask<Void, Long, Boolean> {
		public void publishProgressValue(long progress) {
			publishProgress(progress);
		}

		@Override
		protected void onPreExecute() {
			totalCount = entries.size();
			remainingCount = entries.size();
			lastProgress = 0;
			currentProgress = 0;
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(context.getString(R.string.Downloading));
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(DownloadTask.this);
			progressDialog.show();
		}

		/**
		 * Stops before the next entry once cancelled and at the first failure, so entries after a
		 * failed one are never tried.
		 */
		protected Boolean downloadAll(Void... voids) {
			for (int i = 0; i < entries.size(); i++) {
				if (isCancelled()) {
					errorMessage = "Cancel";
					return false; //Cancelled
				}

				if (!downloadEntry(entries.get(i)))
					return false; //error
			}

			return true;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			return downloadAll(voids);
		}

		protected void handleResult(Boolean result) {
			if (listener != null) {
				if (isCancelled()) {
					listener.onDownloadError("Cancel");
				}

				// Success goes through updateProgress as PROGRESS_STATUS_SUCCESS, which dismisses
				// the dialog and passes downloadedPaths to the listener. On failure, errorMessage
				// holds the failed entry's name or Cancel.
				if (result) {
					publishProgress(PROGRESS_STATUS_SUCCESS);
				} else {
					publishProgress(PROGRESS_STATUS_ERROR);
					listener.onDownloadError(errorMessage);
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handleResult(result);
		}

		protected void updateProgress(Long... progress) {
			// A drop in the percentage means the next file has started. With 3 files, file one
			// ends at 100 and file two first reports 5, so remainingCount goes from 3 to 2 and the
			// title shows 2/3. The count never goes below 1, so the title tops out at 3/3.
			if (lastProgress > currentProgress) {
				if (remainingCount > 1) {
					remainingCount--;
				}
			}

			// Negative values act as status signals, kept apart from the percentages that
			// onProgress publishes.
			if (progress[0].equals(PROGRESS_STATUS_SUCCESS)) {
				progressDialog.setProgress(100);
				progressDialog.dismiss();
				listener.onDownloadComplete(downloadedPaths);
			} else if (progress[0].equals(PROGRESS_STATUS_CANCELLED) || progress[0].equals(PROGRESS_STATUS_ERROR)) {
				progressDialog.dismiss();
			} else {
				progressDialog.setTitle(context.getString(R.string.Downloading) + " " + String.valueOf(totalCount - remainingCount + 1) + "/" + String.valueOf(totalCount));
				// Uses the currentProgress field rather than progress[0], then records it as
				// lastProgress for the next file-change check.
				progressDialog.setProgress((int) currentProgress);
				lastProgress = currentProgress;
			}
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			updateProgress(progress);
		}
	}

	private int totalCount;
	private int remainingCount;
	private String folderPath;
	private List<String> downloadedPaths;
	private List<CloudEntry> entries;
	private ProgressDialog progressDialog = null;
	private DownloadListener listener;
	private CloudStorage storage;
	private Context context;
	private long lastProgress;
	private long currentProgress;
	private String errorMessage = "";
	private boolean cancelled = false;
	private final static long PROGRESS_STATUS_SUCCESS = -2L;
	private final static long PROGRESS_STATUS_CANCELLED = -1L;
	private final static long PROGRESS_STATUS_ERROR = -3L;
	private DownloadAsyncTask asyncTask = null;
	private Queue<CloudEntry> pendingEntries = null;

	private boolean indeterminate = false;

	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	public DownloadTask(Context context, CloudStorage storage, String folderPath, List<CloudEntry> entries, DownloadListener listener, Bundle extras) {
		this.storage = storage;
		this.folderPath = folderPath;
		this.entries = entries;
		this.listener = listener;
		this.downloadedPaths = new ArrayList<String>();
		this.context = context;
		this.extras = extras;
	}

	private boolean downloadEntry(CloudEntry entry) {
		// The path is recorded before the attempt, so it stays in downloadedPaths even if this
		// entry fails; on failure errorMessage becomes the entry name.
		String localPath = folderPath + "/" + entry.name;
		downloadedPaths.add(localPath);
		try {
			storage.downloadFile(entry, localPath, this, extras);
			return true;
		} catch (StorageException e) {
			errorMessage = entry.name;
			return false;
		}
	}

	public void continueDownload(boolean result) { //Let us go to the next download entry
		// Percentage of entries already taken from the queue, e.g. 4 entries with 1 still pending
		// gives 3 * 100 / 4 = 75.
		progressDialog.setProgress((entries.size() - pendingEntries.size()) * 100 / entries.size());

		if (!result && !cancelled) {
			progressDialog.dismiss();
			listener.onDownloadError(errorMessage);
			return;
		}

		// Once cancelled, the next entry is not started and completion is reported with null
		// instead of the path list.
		if (!pendingEntries.isEmpty() && !cancelled) {
			downloadEntry(pendingEntries.poll());
		} else {
			progressDialog.dismiss();
			listener.onDownloadComplete(null);
		}

	}

	@Override
	public void onProgress(long bytes, long total) {
		// Converts bytes to a whole percentage, e.g. 512 of 2048 bytes gives 25, and posts it
		// through the running AsyncTask.
		currentProgress = bytes * 100L / total;
		asyncTask.publishProgressValue(currentProgress);
	}

	public void start() {
		if (storage == null)
			return;

		if (storage.getDownloadMode() == SyncMode.Synchronous) {
			asyncTask = new DownloadAsyncTask();
			asyncTask.executeOnExecutor(Executors.newCachedThreadPool());
		} else if (storage.getDownloadMode() == SyncMode.Asynchronous) {
			// Asynchronous
			pendingEntries = new LinkedList<CloudEntry>();
			pendingEntries.addAll(entries);

			// With no entries, the asynchronous path shows no dialog and never calls the listener.
			if (!pendingEntries.isEmpty()) {
				lastProgress = 0;
				currentProgress = 0;

				progressDialog = new ProgressDialog(context);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setIndeterminate(indeterminate);
				progressDialog.setTitle(context.getString(R.string.Downloading));
				progressDialog.setMax(100);
				progressDialog.setProgress(0);
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(this);
				progressDialog.show();

				downloadEntry(pendingEntries.poll());
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		lastProgress = 0;
		cancelled = true;
		if (asyncTask != null) {
			asyncTask.publishProgressValue(PROGRESS_STATUS_CANCELLED);
			asyncTask.cancel(true);
		}

		listener.onDownloadError("Cancel");
	}

	/**
	 * Sets the flag and cancels the AsyncTask but, unlike onCancel, does not notify the listener.
	 */
	public void cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		if (asyncTask != null) {
			asyncTask.cancel(mayInterruptIfRunning);
		}
	}

	private final Bundle extras;
}
