/*
 * Downloads TransferFileEntry items into one directory through a TransferAPI, shows a
 * ProgressDialog and reports the result to an OnTransferDownloadFileListener. execute() picks a
 * path from the API mode. In Synchronous mode, an AsyncTask loops on a background thread and
 * passes progress and sentinel values to the UI thread. In Asynchronous mode, a queue is drained
 * one entry per completion. Both paths share downloadEntry and the cancelled flag.
 */
package com.belrazo.binder.ui.transfer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.belrazo.common.framework.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executors;

public class TransferDownloadFileTask implements android.content.DialogInterface.OnCancelListener, TransferDownloadProgressInterface {
    private TransferAPI api;                        // Use this API to download the files
    private List<TransferFileEntry> entries;        // The entries to download
    private String downloadDir;                     // Download the files to this directory
    private OnTransferDownloadFileListener listener; // Notify caller when this task completes
    private Context context;

    private ProgressDialog progressDialog = null;

    private String errorMessage = "";
    /**
     * Each path is appended before its download starts, so after a failure the list also holds the
     * failed entry's path.
     */
    private List<String> downloadedPaths;
    private boolean cancelled = false;
    /**
     * totalCount and remainingCount feed the "n/total" title and are set only in Synchronous mode.
     */
    private int totalCount;
    private int remainingCount;
    private long lastProgress;
    private long currentProgress;
    private final Bundle extras;

    // Real work will be done in a background thread
    private DownloadFileTask downloadTask = null;

    // Use this queue to hold all pending downloaded entries, dequeue to download
    private Queue<TransferFileEntry> pendingEntries = null;

    // Whether or not to show indeterminate progress when downloading
    private boolean indeterminate = false;

    public interface OnTransferDownloadFileListener {
        void onDownloadFileComplete(List<String> paths);

        void onDownloadFileFailed(String errorMessage);
    }

    public TransferDownloadFileTask(Context context, TransferAPI api,
                                    String directory,
                                    List<TransferFileEntry> entries,
                                    OnTransferDownloadFileListener listener,
                                    final Bundle extras) {
        this.api = api;
        this.downloadDir = directory;
        this.entries = entries;
        this.listener = listener;
        this.downloadedPaths = new ArrayList<String>();
        this.context = context;
        this.extras = extras;
    }

    /**
     * Builds downloadDir/fileName and refuses it before downloading if it resolves outside the
     * directory. On refusal or TransferDownloadFileException, errorMessage becomes the file name
     * and false is returned.
     */
    private boolean downloadEntry(final TransferFileEntry entry) {
        String path = downloadDir + "/" + entry.mFileName;
        if (!isInsideDownloadDir(path)) {
            errorMessage = entry.mFileName;
            return false;
        }
        downloadedPaths.add(path);
        try {
            this.api.downloadFile(entry, path, this, extras);
            return true;
        } catch (TransferDownloadFileException e) {
            errorMessage = entry.mFileName;
            return false;
        }
    }

    /**
     * Canonical paths resolve "..", "." and symlinks. The trailing separator keeps a sibling such
     * as /data/dl2/x from passing for /data/dl, and the length check rejects the directory itself.
     * Example: "../a" under /data/dl becomes /data/a, which lacks "/data/dl/", so the result is
     * false. An IOException also gives false.
     */
    private boolean isInsideDownloadDir(String path) {
        try {
            String base = new File(downloadDir + "/").getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            String target = new File(path).getCanonicalPath();
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only an immediate failure is handled here: it closes the dialog and reports the errorMessage
     * that downloadEntry set.
     */
    private void downloadNextEntry() {
        if (!this.downloadEntry(this.pendingEntries.poll())) {
            progressDialog.dismiss();
            this.listener.onDownloadFileFailed(errorMessage);
        }
    }

    public void setIndeterminateProgress(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    /**
     * With a null API, any other mode, or an empty list in Asynchronous mode, nothing starts and
     * the listener is never called.
     */
    public void execute() {
        if (api == null) {
            return;
        }

        // Create a task or enqueue to a waiting queue, depending on the API type
        if (this.api.getDownloadFileModel() == TransferAPI.TransferAPIMode.Synchronous) {
            this.downloadTask = new DownloadFileTask();
            this.downloadTask.executeOnExecutor(Executors.newCachedThreadPool());
        } else if (this.api.getDownloadFileModel() == TransferAPI.TransferAPIMode.Asynchronous) {
            this.pendingEntries = new LinkedList<TransferFileEntry>();
            this.pendingEntries.addAll(this.entries);
            if (!this.pendingEntries.isEmpty()) {
                this.lastProgress = 0;
                this.currentProgress = 0;
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(indeterminate);
                progressDialog.setTitle(context.getString(R.string.Downloading));

                progressDialog.setMax(100);
                progressDialog.setProgress(0);
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(this);
                progressDialog.show();

                // Only the first entry starts here; each later one is started from
                // onDownloadSingleFileCompleted.
                this.downloadNextEntry();
            }
        }
    }

    /**
     * In Synchronous mode, publishing -1 closes the dialog on the UI thread before the task is
     * cancelled. In Asynchronous mode, the flag stops the queue at the next completion, which then
     * makes no second callback.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        lastProgress = 0;
        this.cancelled = true;
        if (this.downloadTask != null) {
            this.downloadTask.reportProgress(-1);
            this.downloadTask.cancel(true);
        }
        this.listener.onDownloadFileFailed("Cancel"); // FIXME: hardcoded
    }

    @Override
    public void onDownloadProgress(long current, long max) {
        // Whole percentage, for example 512 of 2048 gives 25.
        currentProgress = (current * 100) / max;
        // In Asynchronous mode there is no task, so the dialog moves per finished file instead.
        if (downloadTask != null) {
            downloadTask.reportProgress(currentProgress);
        }
    }

    /**
     * Unlike onCancel, this neither dismisses the dialog nor notifies the listener.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        this.cancelled = true;
        if (this.downloadTask != null) {
            this.downloadTask.cancel(mayInterruptIfRunning);
        }
    }

    public void onDownloadSingleFileCompleted(boolean error) {
        // The finished entry was already polled, so with 4 entries and 1 pending this shows
        // (4-1)*100/4 = 75.
        this.progressDialog.setProgress((this.entries.size() - this.pendingEntries.size()) * 100 / this.entries.size());

        // Download the next entry unless the task was cancelled
        if (!this.pendingEntries.isEmpty() && !this.cancelled) {
            this.downloadNextEntry();
        } else {
            progressDialog.dismiss();
            if (this.cancelled) {
                return;
            }
            if (!error) {
                this.listener.onDownloadFileComplete(null);
            } else {
                this.listener.onDownloadFileFailed("");
            }
        }
    }

    /**
     * Progress values are 0-100 percentages or sentinels: -1 for cancelled, -2 for success, -3 for
     * failure.
     */
    private class DownloadFileTask extends AsyncTask<Void, Long, Boolean> {
        /**
         * Exposes the protected publishProgress so the outer class can push values from its own
         * callbacks.
         */
        public void reportProgress(long progress) {
            this.publishProgress(progress);
        }

        // Create the progress dialog first
        protected void onPreExecute() {
            totalCount = entries.size();
            remainingCount = entries.size();
            lastProgress = 0;
            currentProgress = 0;

            // Create progress dialog
            progressDialog = new ProgressDialog(context);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(context.getString(R.string.Downloading));
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(TransferDownloadFileTask.this);
            progressDialog.show();
        }

        // Send request in background thread
        protected Boolean doInBackground(Void... params) {
            // Downloads in list order and stops at the first cancellation or failure; each
            // downloadFile call counts as finished when it returns.
            Boolean success = true;
            int i = 0;
            for (; i < entries.size(); i++) {
                if (this.isCancelled()) {
                    errorMessage = "Cancel";
                    success = false;
                    break;
                } else if (!downloadEntry(entries.get(i))) {
                    success = false;
                    break;
                }
            }
            return success;
        }

        protected void onPostExecute(Boolean success) {
            if (listener != null) {
                if (this.isCancelled()) {
                    listener.onDownloadFileFailed("Cancel");
                }
                if (success) {
                    // Success goes through onProgressUpdate as -2, which closes the dialog and
                    // hands downloadedPaths to the listener.
                    this.publishProgress((long) -2);
                } else {
                    this.publishProgress((long) -3);
                    listener.onDownloadFileFailed(errorMessage);
                }
            }
        }

        // Update UI for new progress
        protected void onProgressUpdate(Long... progress) {
            // FIXME: hack. When a new file starts, its progress drops below the previous one,
            // so count it as the next file
            if (lastProgress > currentProgress) {
                // Example with 3 files: a drop from 90 to 5 takes remainingCount from 3 to 2, so
                // the title reads 3-2+1 = 2, that is "2/3".
                if (remainingCount > 1) { // keep at least one remaining
                    remainingCount--;
                }
            }
            if (progress[0].equals((long) -2)) {
                progressDialog.setProgress(100);
                progressDialog.dismiss();
                listener.onDownloadFileComplete(downloadedPaths);
            } else if (progress[0].equals((long) -1) || progress[0].equals((long) -3)) {
                progressDialog.dismiss();
            } else {
                progressDialog.setTitle(context.getString(R.string.Downloading) + " " + String.valueOf((totalCount - remainingCount + 1)) + "/" + String.valueOf(totalCount));
                progressDialog.setProgress((int) currentProgress);
                // Set only for real percentages, so the next drop test compares against the last
                // value shown.
                lastProgress = currentProgress;
            }
        }
    }
}
