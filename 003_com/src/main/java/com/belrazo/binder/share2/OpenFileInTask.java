/*
 * Copies a board resource's already-downloaded local file into the directory from
 * ApplicationDelegate.getDomain() and offers the copy to other apps through an ACTION_SEND
 * chooser. If the resource has no local path when the task starts, the task shows a horizontal
 * progress dialog and its background thread polls every 500 ms. It waits until bus events for that
 * resource (112 progress, 113 completed, 114 failed) empty the pending set, then tries the copy
 * again. The mimeType field is written during the background copy and read afterwards on the UI
 * thread in onPostExecute. onPostExecute unregisters from the bus, dismisses the dialog, and
 * either launches the chooser or shows a "not ready" toast.
 */
package com.belrazo.binder.share2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.R;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class OpenFileInTask extends AsyncTask<Boolean, Integer, File> {

    /**
     * Resource to share; when null, process returns null and the user ends up with the "not ready"
     * toast.
     */
    private final BoardResource resource;
    /**
     * Holds at most the one resource added in onPreExecute; the background loop reads it while the
     * bus callbacks remove from it.
     */
    private final Vector<BoardResource> pendingResources = new Vector<>();
    private ProgressDialog progressDialog;
    private final Context context;
    /**
     * Derived from the resource's file name during the copy; stays null when the local path was
     * empty, and is then passed to the chooser as a null type.
     */
    private String mimeType;

    public OpenFileInTask(Context context, BoardResource resource) {
        this.context = context;
        this.resource = resource;
    }

    @Subscribe
    public void onBoardViewEvent(PairEvent event) {
        // Events are acted on only when their payload is this task's pending resource, so events
        // for other downloads fall through the contains checks.
        switch (event.getCode()) {
            case 112: { // download progress
                BoardResource current = (BoardResource) event.getPayload();
                if (current != null && pendingResources.contains(current)) {
                    // first and second are taken as byte counts; for example 512 of 2048 gives 25
                    // percent.
                    Long progress = (Long) event.first;
                    Long total = (Long) event.second;
                    publishPercent(progress, total);
                }
                break;
            }
            case 113: // download completed
                BoardResource resource2 = (BoardResource) event.getPayload();
                if (resource2 != null && pendingResources.contains(resource2)) {
                    // Publishes 100 and then removes the resource, which lets the polling loop in
                    // doInBackground exit.
                    completeResource(resource2);
                }
                break;
            case 114: // download failed
                BoardResource resource3 = (BoardResource) event.getPayload();
                if (resource3 != null && pendingResources.contains(resource3)) {
                    // A failure removes the resource without publishing progress; the loop exits,
                    // the retried copy finds no local path, and the toast is shown.
                    removePending(resource3);
                }
                break;
        }
    }

    @Override
    protected void onPreExecute() {
        Logger.debug("OpenFileInTask", "onPreExecute()");

        // Registration happens whether or not a download is pending, and is always undone in
        // onPostExecute.
        EventBus.getInstance().register(this);
        if (isPathMissing()) {
            pendingResources.add(resource);
            // The maximum is 100 because onProgressUpdate receives percentages.
            showProgressDialog(100);
        }
    }

    /**
     * A null resource is not treated as missing, so it goes straight to process and yields null.
     */
    private boolean isPathMissing() {
        if (resource != null) {
            if (TextUtils.isEmpty(resource.getLocalPath())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected File doInBackground(Boolean... params) {
        File file = null;

        // With no argument the task returns null, and onPostExecute shows the toast.
        if (params == null || params.length == 0) {
            return file;
        }
        Boolean annotation = params[0];

        file = process(annotation);
        if (file != null) {
            Logger.debug("OpenFileInTask", "doInBackground(), local path: " + file);
            return file;
        } else {
            Logger.debug("OpenFileInTask", "doInBackground(), downloading...");
        }

        // wait until the pending download has finished or failed
        try {
            // If nothing is pending, for example because the path existed but the copy failed, the
            // loop is skipped and the copy is retried once.
            while (!pendingResources.isEmpty()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Logger.debug("OpenFileInTask", "doInBackground(), downloaded");
        file = process(annotation);
        return file;
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values == null || values.length <= 0) {
            return;
        }

        int progress = values[0];
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    @Override
    protected void onPostExecute(File file) {
        Logger.debug("OpenFileInTask", "onPostExecute(), local path: " + file);

        EventBus.getInstance().unregister(this);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        openWith(file, mimeType);
    }

    /**
     * The result depends only on the resource; the annotation flag does not change what is copied.
     */
    private File process(boolean annotation) {
        if (resource == null) {
            Logger.warn("OpenFileInTask", "process(), no this file");
            return null;
        }
        return saveResource2(resource);
    }

    // copy the downloaded resource into the shared directory
    private File saveResource2(BoardResource r) {
        if (r == null) {
            Logger.warn("OpenFileInTask", "saveResource(), failed");
            return null;
        }
        // An empty local path means the file is not on disk yet, so the method returns null and
        // the caller waits for the download.
        if (!TextUtils.isEmpty(r.getLocalPath())) {
            mimeType = MimeUtils.getMimeType(r.getFileName());
            if (TextUtils.isEmpty(r.getFileName())) {
                return null;
            }
            if (TextUtils.isEmpty(r.getLocalPath())) {
                return null;
            }
            String dir = ApplicationDelegate.getDomain();
            if (TextUtils.isEmpty(dir)) {
                return null;
            }
            File file = new File(r.getLocalPath());
            File dstFile = new File(dir, r.getFileName());
            try {
                // The destination is rejected when the file name resolves outside the target
                // directory, for example through ".." segments.
                if (!isInsideDir(new File(dir), dstFile)) {
                    Logger.warn("OpenFileInTask", "saveResource(), invalid file name");
                    return null;
                }
                // With false, the copy does not keep the source's modification date; an existing
                // file with the same name in the directory is overwritten.
                org.apache.commons.io.FileUtils.copyFile(file, dstFile, false);
            } catch (IOException e) {
                e.printStackTrace();
                dstFile = null;
            }

            return dstFile;
        }
        return null;
    }

    /**
     * Both paths are made canonical, and the directory path gets a trailing separator so a sibling
     * such as "/a/bc" is not counted as inside "/a/b". For example, "/a/b/../c.pdf" becomes
     * "/a/c.pdf", which does not start with "/a/b/", so the result is false.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private void showProgressDialog(int max) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(ApplicationDelegate.getString(R.string.Downloading));
        progressDialog.setMax(max);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    private void openWith(File localfile, String path) {
        if (context == null) {
            return;
        }
        if ((localfile != null) && localfile.exists()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(localfile));
            intent.setType(path);
            context.startActivity(Intent.createChooser(intent, ApplicationDelegate.getString(R.string.Open_in)));
        } else {
            AppUtils.showLongToast(ApplicationDelegate.getContext(), ApplicationDelegate.getString(
                    R.string.Resource_are_not_ready_for_sharing_Please_try_again));
        }
    }

    private void publishPercent(long progress, long total) {
        // A zero total would divide by zero, so such an event is ignored. For example, 300 of 1200
        // gives 0.25, which is published as 25.
        if (total == 0) return;

        double percent = (double) progress * 1.0 / total;
        super.publishProgress((int) (percent * 100));
    }

    private void removePending(BoardResource resource) {
        pendingResources.remove(resource);
    }

    private void completeResource(BoardResource resource) {
        super.publishProgress(100);
        pendingResources.remove(resource);
    }
}
