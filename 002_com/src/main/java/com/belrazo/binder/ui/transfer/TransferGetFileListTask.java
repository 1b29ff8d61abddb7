/*
 * Runs one file-list request against a TransferAPI and reports the outcome to a listener, by the
 * mode the API declares. In Synchronous mode getFileList runs on an AsyncTask background thread,
 * and the result reaches the listener on the main thread in onPostExecute. In Asynchronous mode
 * getFileList is called on the caller's thread and its return value is ignored, so this class
 * never calls the listener. With a null api nothing runs and no callback happens.
 */
package com.belrazo.binder.ui.transfer;

import android.os.AsyncTask;

import java.util.ArrayList;

public class TransferGetFileListTask {
    private TransferAPI api;
    private String path;
    private AsyncTask<Void, Long, Boolean> asyncTask = null;
    private OnGetFileListTaskListener listener;
    /**
     * Filled from the caught exception and passed to onGetListFailed; null when getFileList simply
     * returned null.
     */
    private String errorMessage;
    ArrayList<TransferFileEntry> fileEntries = new ArrayList<TransferFileEntry>();
    private Object argument;

    public TransferGetFileListTask(TransferAPI api, String path, Object argument,
                                   OnGetFileListTaskListener listener) {
        this.api = api;
        this.path = path;
        this.listener = listener;
        this.argument = argument;
    }

    public void execute() {

        if (api == null) {
            return;
        }

        if (api.getFileListModel() == TransferAPI.TransferAPIMode.Synchronous) {
            asyncTask = new AsyncTask<Void, Long, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        fileEntries = api.getFileList(path, argument);
                    } catch (TransferGetFileListException e) {
                        errorMessage = e.getMessage();
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (listener != null) {
                        if (this.isCancelled()) {
                            listener.onGetListFailed("Cancel");
                        }
                        // A null list from the API takes the failure path even without an
                        // exception.
                        if (result && fileEntries != null) {
                            listener.onGetListCompleted(fileEntries);
                        } else {
                            listener.onGetListFailed(errorMessage);
                        }
                    }
                }
            };
            asyncTask.execute();
        } else if (api.getFileListModel() == TransferAPI.TransferAPIMode.Asynchronous) {
            try {
                // Any exception message is only stored; the listener is not told.
                api.getFileList(path, argument);
            } catch (TransferGetFileListException e) {
                errorMessage = e.getMessage();
            }
        }
    }

    public void cancel(boolean flag) {
        // Only synchronous mode has an AsyncTask to cancel. Once cancelled, AsyncTask runs
        // onCancelled instead of onPostExecute, so the listener gets no result.
        if (asyncTask != null) {
            asyncTask.cancel(flag);
        }

    }

    public interface OnGetFileListTaskListener {
        void onGetListCompleted(ArrayList<TransferFileEntry> entries);

        void onGetListFailed(String MSG);
    }
}
