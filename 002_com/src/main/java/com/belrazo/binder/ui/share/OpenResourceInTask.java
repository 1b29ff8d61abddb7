/*
 * Copies one binder resource, plain or with annotations, into the app's temp folder and offers the
 * copy to other apps through an ACTION_SEND chooser. onPreExecute checks the path that matches the
 * annotation flag and, if it is empty, tracks the resource in downloadingResources, shows a
 * progress dialog and starts the download. The download callbacks report progress, remove the
 * resource when done or failed, and on success save the downloaded path in localPath.
 * doInBackground tries the copy, polls every 500 ms until the list is empty, then tries once more.
 * copyToTempFolder also sets mimeType on the worker thread, and onPostExecute reads it when it
 * calls shareFile.
 */
package com.belrazo.binder.ui.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.util.FileUriParser;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.apache.commons.io.FileUtils;

public class OpenResourceInTask extends AsyncTask<Void, Integer, File> {

    private static final String TAG = OpenResourceInTask.class.getSimpleName();
    private final Context context;
    private final boolean withAnnotation;
    private final BinderResource resource;
    private ProgressDialog progressDialog;
    /**
     * Holds at most the one resource this task downloads; an empty list ends the wait in
     * doInBackground.
     */
    private final Vector<BinderResource> downloadingResources = new Vector<BinderResource>();
    /**
     * Stays null unless a source path was found, since copyToTempFolder sets it only then.
     */
    private String mimeType;

    /**
     * Set by the download callback. With annotations, the file is taken from this field when set,
     * else from the resource's annotated path.
     */
    private String localPath;

    public OpenResourceInTask(Context context, BinderResource resource, boolean withAnnotation) {
        this.context = context;
        this.resource = resource;
        this.withAnnotation = withAnnotation;
    }

    /**
     * A null resource never needs a download; otherwise the path checked follows withAnnotation.
     */
    private boolean isDownloadNeeded() {
        return resource != null ? TextUtils.isEmpty(withAnnotation ? resource.getWithAnnotationPath() : resource.getPath()) : false;
    }

    private void startDownload() {
        EntityBase.OnDownloadListener listener = new EntityBase.OnDownloadListener() {
            public void onComplete(String s, String localPath) {
                // Each callback acts only while the resource is still tracked, so events after
                // completion or failure are dropped.
                if (resource != null && downloadingResources.contains(resource)) {
                    onDownloadComplete(resource);
                    // Saving the downloaded path lets copyToTempFolder use it when the resource's
                    // annotated path is still empty.
                    OpenResourceInTask.this.localPath = localPath;
                }
            }

            @Override
            public void onError(String s, int i, String s1) {
                if (resource != null && downloadingResources.contains(resource)) {
                    onDownloadFailed(resource);
                }
            }

            public void onProgressUpdate(String s, long downloaded, long total) {
                if (resource != null && downloadingResources.contains(resource)) {
                    updateProgress(downloaded, total);
                }
            }
        };
        if (withAnnotation) {
            resource.downloadWithAnnotation(listener);
        } else {
            resource.download(listener);
        }
    }


    private File getLocalFile() {
        if (resource == null) {
            Log.w(TAG, "process(), no this file");
            return null;
        } else {
            return copyToTempFolder(resource);
        }

    }

    private File copyToTempFolder(BinderResource resource) {
        if (resource == null) {
            Log.w(TAG, "saveResource(), failed");
            return null;
        }

        // With annotations the downloaded path wins over the resource's annotated path; without
        // them only getPath is used.
        String filePath = withAnnotation ? (!TextUtils.isEmpty(localPath) ? localPath : resource.getWithAnnotationPath()) : resource.getPath();

        if (!TextUtils.isEmpty(filePath)) {
            mimeType = getMimeType(resource);
            String fileName = resource.getName();
            if (TextUtils.isEmpty(fileName)) {
                return null;
            }
            // The annotated copy always gets ".pdf" added, so "Plan.docx" becomes "Plan.docx.pdf",
            // which matches the PDF type getMimeType gives for that case.
            if (withAnnotation) {
                fileName += ".pdf";
            }
            String destinationFilePath = ApplicationDelegate.getTempFolder();
            if (TextUtils.isEmpty(destinationFilePath)) {
                return null;
            } else {
                File sourceFile = new File(filePath);
                File destinationFile = new File(destinationFilePath, fileName);
                try {
                    // A name with path segments such as "../x" resolves outside the temp folder
                    // and the copy is refused.
                    if (!isInsideFolder(new File(destinationFilePath), destinationFile)) {
                        Log.w(TAG, "saveResource(), invalid file name");
                        return null;
                    }
                    // With preserveFileDate set to false the copy gets a fresh modification time;
                    // a file of the same name in the temp folder is overwritten.
                    FileUtils.copyFile(sourceFile, destinationFile, false);
                    return destinationFile;
                } catch (IOException ie) {
                    ie.printStackTrace();
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. The separator is
     * added so that a folder "/tmp/a" accepts "/tmp/a/x" but not "/tmp/ab/x".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    private void showProgressDialog(int progressMax) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(ApplicationDelegate.getString(R.string.Downloading));
        progressDialog.setMax(progressMax);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    private void shareFile(File file, String mimeType) {
        if (context == null) return;

        if (file != null && file.exists()) {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The URI is built with the application context, not the task's context.
            intent.putExtra(Intent.EXTRA_STREAM, FileUriParser.fileToUri(ApplicationDelegate.getContext(), file));
            intent.setType(mimeType);
            context.startActivity(Intent.createChooser(intent, ApplicationDelegate.getString(R.string.Open_in)));
        } else {
            UIDevice.showLongToast(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Resource_are_not_ready_for_sharing_Please_try_again));
        }
    }

    /**
     * A total of 0 is skipped to avoid dividing by zero; 512 of 2048 gives 512.0 / 2048 * 100 =
     * 25.
     */
    private void updateProgress(long downloaded, long total) {
        if (total == 0) return;
        final double current = downloaded * 1.0;
        int percent = (int) (current / total * 100.0);
        super.publishProgress(percent);
    }

    private void onDownloadFailed(BinderResource resource) {
        downloadingResources.remove(resource);
    }

    private void onDownloadComplete(BinderResource resource) {
        super.publishProgress(100);
        downloadingResources.remove(resource);
    }

    /**
     * A resource content type of "application/pdf" wins, then the annotation flag forces PDF, and
     * otherwise the first page's type decides. A missing first page or an unknown type falls back
     * to "text/plain".
     */
    private String getMimeType(BinderResource resource) {
        if (resource == null) {
            return null;
        }
        String contentType = null;

        if (resource.getContentType() != null && resource.getContentType().equals("application/pdf")) {
            contentType = resource.getContentType();
        } else if (withAnnotation) {
            contentType = "application/pdf";
        } else {
            BinderPage firstPage = resource.getFile().getFirstPage();
            if (firstPage != null) {
                final int type = firstPage.getType();
                switch (type) {
                    case 0:
                        contentType = "image/*";
                        break;
                    case 10:
                        contentType = "image/*";
                        break;
                    case 20:
                        contentType = "text/html";
                        break;
                    case 30:
                        contentType = "video/*";
                        break;
                    case 40:
                        contentType = "audio/*";
                        break;
                    case 50:
                        contentType = "application/pdf";
                        break;
                    case 60:
                        contentType = "text/plain";
                        break;
                    case 70:
                        contentType = "video/*";
                        break;
                    case 80:
                        contentType = "image/*";
                        break;
                    default:
                        contentType = "text/plain";
                        break;
                }
            } else {
                contentType = "text/plain";
            }
        }
        return contentType;
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute()");
        // Runs on the UI thread before the worker starts, so the resource is tracked before
        // doInBackground polls the list.
        if (isDownloadNeeded()) {
            downloadingResources.add(resource);
            showProgressDialog(100);
            startDownload();
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        File localPath = getLocalFile();
        if (localPath != null) {
            Log.d(TAG, "doInBackground(), local path: " + localPath);
            return localPath;
        }

        Log.d(TAG, "doInBackground(), downloading...");
        try {
            // An interrupt ends the wait early and falls through to the second copy attempt.
            while (!downloadingResources.isEmpty()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "doInBackground(), downloaded");
        return getLocalFile();
    }

    @Override
    protected void onPostExecute(File localPath) {
        Log.d(TAG, "onPostExecute(), local path: " + localPath);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Uses the mimeType set during the copy; if no copy was made the file is null and a toast
        // is shown instead.
        shareFile(localPath, mimeType);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progress != null && progress.length > 0) {
            int value = progress[0];
            if (progressDialog != null) {
                progressDialog.setProgress(value);
            }
        }
    }
}
