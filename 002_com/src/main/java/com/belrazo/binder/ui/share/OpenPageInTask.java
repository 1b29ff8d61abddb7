/*
 * Produces a local file for one binder page and hands it to another app, downloading the page's
 * source file first when its stored path is empty. onPreExecute, on the UI thread, checks the path
 * for the page type, puts the page in downloadingPages, shows a 0 to 100 progress dialog and
 * starts the download; the download callbacks take the page out of that list on completion or
 * failure. doInBackground first tries to build the file; if that gives null it polls every 500 ms
 * until downloadingPages is empty and tries once more. onPostExecute closes the dialog and, by
 * page type, opens a geo URI, sends the file through a chooser, opens the page URL or shows a "not
 * ready" toast.
 */
package com.belrazo.binder.ui.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.FileUriParser;
import com.belrazo.binder.ui.util.JSONUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one Boolean passed to execute selects whether annotations are drawn into rendered pages;
 * progress values are percents for the dialog and the result is the file to share, or null.
 */
public class OpenPageInTask extends AsyncTask<Boolean, Integer, File> {

    private static final String TAG = OpenPageInTask.class.getSimpleName();
    private final Context context;
    private final BinderPage page;
    private ProgressDialog progressDialog;
    private PageElementsDataProvider dataProvider;

    /**
     * A Vector because the worker thread reads it while download callbacks change it; only
     * onPreExecute adds to it, and doInBackground waits until it is empty.
     */
    private final Vector<BinderPage> downloadingPages = new Vector<BinderPage>();

    public OpenPageInTask(Context context, PageElementsDataProvider dataProvider, BinderPage page) {
        this.context = context;
        this.dataProvider = dataProvider;
        this.page = page;
    }

    /**
     * Matching uses equals, not identity, so another instance equal to the tracked page also
     * counts as downloading.
     */
    private boolean isPageDownloading(BinderPage page) {
        if (downloadingPages != null && !downloadingPages.isEmpty()) {
            for (BinderPage p : downloadingPages) {
                if (p != null && p.equals(page)) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Types 0 and 10 need a background path and types 20, 30, 50 and 70 a vector path; a null page
     * or any other type is never missing, so no download starts for it.
     */
    private boolean isPageFileMissing() {
        boolean missing = false;
        if (page != null) {
            int type = page.getType();
            if (type == 0 || type == 10) {
                missing = TextUtils.isEmpty(page.getBackgroundPath());
            } else if (type == 20 || type == 30 || type == 50 || type == 70) {
                missing = TextUtils.isEmpty(page.getVectorPath());
            }
        }
        return missing;
    }

    /**
     * Progress from either download reaches updateDownloadProgress only while the page is still
     * tracked, so callbacks that arrive after the page was removed are ignored.
     */
    private void downloadPageFiles() {
        if (page != null) {
            int type = page.getType();
            if (type == 0 || type == 10) {
                page.downloadBackgroundPath(new EntityBase.OnDownloadListener() {
                    public void onProgressUpdate(String s, long downloaded, long total) {
                        if (isPageDownloading(page)) {
                            updateDownloadProgress(page, downloaded, total);
                        }
                    }

                    @Override
                    public void onError(String s, int i, String s1) {

                    }

                    public void onComplete(String s, String s1) {

                    }
                });
            } else if (type != 20 && type != 30 && type != 50 && type != 70) {
                return;
            }
            page.downloadVectorPath(new EntityBase.OnDownloadListener() {
                public void onProgressUpdate(String s, long downloaded, long total) {
                    if (isPageDownloading(page)) {
                        updateDownloadProgress(page, downloaded, total);
                    }
                }

                @Override
                public void onError(String s, int i, String s1) {
                    // An error on the vector download untracks the page, which ends the wait in
                    // doInBackground.
                    onDownloadFailed(page);
                }

                public void onComplete(String s, String s1) {

                }
            });
        }
    }

    /**
     * Types 0, 10 and 50 are rendered to a bitmap and saved as a PNG in the cache folder; types
     * 20, 30 and 70 return the vector file itself without copying. Any other type, or an empty
     * path, gives null, and doInBackground then waits for the download and calls this once more.
     */
    private File getPageFile(boolean withAnnotation) {
        if (page == null) {
            Log.w(TAG, "process(), no this page");
            return null;
        }

        int type = page.getType();
        if (type == 0 || type == 10 || type == 50) {
            Bitmap bitmap = BinderPageUtil.renderPage(dataProvider, page, withAnnotation);
            if (bitmap == null) {
                return null;
            }
            FileOutputStream outputStream = null;
            try {
                File file = createTempPageFile(ApplicationDelegate.getContext(), page, ".png");
                if (file == null) {
                    return null;
                }
                outputStream = new FileOutputStream(file);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                return file;
            } catch (IOException e) {
                Log.e(TAG, "Error when save bitmap.", e);
                return null;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (type == 20 || type == 30 || type == 70) {
            String path = page.getVectorPath();
            if (!TextUtils.isEmpty(path)) {
                return new File(path);
            }
        }
        return null;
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

    /**
     * Which branch runs depends on the page type first and the file second: type 90 ignores the
     * file and opens a map location, a usable file is sent through a chooser, type 60 opens its
     * URL, and anything else ends in a toast.
     */
    private void sharePage(File file, String mimeType) {
        if (context == null) return;
        if (page != null && page.getType() == 90) {

            String geoLocation = page.getPageTags().get("geo_location");
            if (TextUtils.isEmpty(geoLocation)) {

                Log.e(TAG, "getLocation() geoLocation null ");
                return;
            }

            // Parse the location JSON stored in the page tags
            Map<String, Object> map = JSONUtil.parse(geoLocation);
            if (map == null) {
                Log.e(TAG, "getLocation() map null ");
                return;
            }

            String title = (String) map.get("title");
            // A missing title becomes an empty string, so the query part of the geo URI is empty
            // instead of holding "null".
            title = TextUtils.isEmpty(title) ? "" : title;

            // If "lat" or "lng" cannot be read, the caught exception leaves the coordinates at 0.0
            // and the intent is still started.
            double geo_lat = 0.0;
            double geo_lng = 0.0;

            Object location = map.get("location");

            if (location instanceof JSONObject) {

                try {
                    geo_lat = ((JSONObject) location).getDouble("lat");
                    geo_lng = ((JSONObject) location).getDouble("lng");

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            } else {

                Log.e(TAG, "getLocation() ! location instanceof JSONObject ");
                return;
            }

            // Geo URI with the location title as query
            String googleUri = "geo:" + geo_lat + "," + geo_lng + "?q=" + title;
            Uri gmmIntentUri = Uri.parse(googleUri);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

            context.startActivity(mapIntent);

        } else {

            if (file != null && file.exists()) {
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);

                // The file is handed over as a URI built by FileUriParser instead of a raw path.
                intent.putExtra(Intent.EXTRA_STREAM, FileUriParser.fileToUri(context, file));

                intent.setType(mimeType);

                context.startActivity(Intent.createChooser(intent, ApplicationDelegate.getString(R.string.Open_in)));

            } else {

                if (page != null && page.getType() == 60) {

                    String url = page.getUrl();
                    Uri uri = Uri.parse(url);
                    if (TextUtils.isEmpty(uri.getScheme())) {
                        uri = Uri.parse("http://" + url);
                    }

                    Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                    context.startActivity(webIntent);

                } else {
                    UIDevice.showLongToast(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Resource_are_not_ready_for_sharing_Please_try_again));
                }
            }
        }
    }

    /**
     * A total of 0 is skipped so the percentage never divides by zero. Reaching the total untracks
     * the page, and -1 in either value counts as failure. The count is turned into a double before
     * dividing, so 300 of 1200 gives 300.0 / 1200 * 100 = 25; long division would give 0.
     */
    private void updateDownloadProgress(BinderPage page, long downloaded, long total) {
        if (total == 0) return;

        if (downloaded == total) {
            onDownloadComplete(page);
        }
        if (downloaded == -1 || total == -1) {
            onDownloadFailed(page);
        }
        final double current = downloaded * 1.0;
        int percent = (int) (current / total * 100.0);
        super.publishProgress(percent);
    }

    private void onDownloadFailed(BinderPage page) {
        removeDownloading(page);
    }

    private void onDownloadComplete(BinderPage page) {
        super.publishProgress(100);
        removeDownloading(page);
    }

    /**
     * The base name comes from the page name without its extension, falling back to the page id;
     * createTempFile puts random characters between prefix and suffix, so page "Notes.docx" with
     * ".png" gives a file like "tmp_Notes…png" in the cache folder. The "tmp_" prefix also keeps
     * the prefix at the three characters createTempFile requires.
     */
    private File createTempPageFile(Context context, BinderPage page, String fileExt) {

        try {
            String fileName = FilenameUtils.getBaseName(BinderPageUtil.getPageName(page));
            fileName = TextUtils.isEmpty(fileName) ? page.getId() : fileName;
            File file = null;
            // getFileExtension is consulted only when no extension was given.
            fileExt = TextUtils.isEmpty(fileExt) ? getFileExtension(page) : fileExt;
            file = File.createTempFile("tmp_" + fileName, fileExt, context.getCacheDir());

            return file;
        } catch (IOException e) {
            Log.e(TAG, "Error when create temp file.", e);
        }
        return null;
    }

    /**
     * Types 50 and 20 have fixed extensions; other types take the extension of the original
     * document name, then of the page name, else none. A name such as "report" with no extension
     * gives ".", because getExtension returns an empty string.
     */
    private String getFileExtension(BinderPage page) {
        String fileExt;
        int type = page.getType();
        if (type == 50) {
            fileExt = ".pdf";
        } else if (type == 20) {
            fileExt = ".html";
        } else {
            String fileName = page.getOriginalDocumentName();
            if (!TextUtils.isEmpty(fileName)) {
                fileExt = "." + FilenameUtils.getExtension(fileName);
            } else if (!TextUtils.isEmpty(fileName = page.getName())) {
                fileExt = "." + FilenameUtils.getExtension(fileName);
            } else {
                fileExt = "";
            }

        }
        return fileExt;
    }

    /**
     * Only the first equal entry is removed; the loop stops there.
     */
    private void removeDownloading(BinderPage page) {
        if (downloadingPages != null) {
            Iterator<BinderPage> iterator = downloadingPages.iterator();
            while (iterator.hasNext()) {
                BinderPage p = iterator.next();
                if (p != null && p.equals(page)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Unknown types give null, which is then passed to setType when the file is shared.
     */
    private String getMimeType(BinderPage page) {
        if (page == null) return null;

        String contentType;
        int type = page.getType();
        switch (type) {
            case 0: {
                contentType = "image/*";
                break;
            }
            case 10: {
                contentType = "image/*";
                break;
            }
            case 20: {
                contentType = "text/html";
                break;
            }
            case 30: {
                contentType = "video/*";
                break;
            }
            case 40: {
                contentType = "audio/*";
                break;
            }
            case 50: {
                contentType = "application/pdf";
                break;
            }
            case 60: {
                contentType = "text/plain";
                break;
            }
            case 70: {
                contentType = "video/*";
                break;
            }
            case 80:
                contentType = "image/*";
                break;

            default:
                contentType = null;
                break;

        }
        return contentType;
    }

    /**
     * Runs on the UI thread before doInBackground starts, so the page is already tracked when the
     * worker begins to poll.
     */
    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute()");

        if (isPageFileMissing()) {
            downloadingPages.add(page);
            showProgressDialog(100);
            downloadPageFiles();
        }
    }

    @Override
    protected File doInBackground(Boolean... params) {
        // Without the annotation flag there is nothing to render and the result is null, which
        // sharePage handles as a missing file.
        if (params == null || params.length == 0) {
            return null;
        }
        boolean withAnnotation = params[0];
        File localPath = getPageFile(withAnnotation);
        if (localPath != null) {
            Log.d(TAG, "doInBackground(), local path: " + localPath);
            return localPath;
        }

        Log.d(TAG, "doInBackground(), downloading...");
        try {
            // An interrupt ends the wait early; the code still falls through to the second
            // attempt.
            while (!downloadingPages.isEmpty()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "doInBackground(), downloaded");
        return getPageFile(withAnnotation);
    }

    @Override
    protected void onPostExecute(File localPath) {
        Log.d(TAG, "onPostExecute(), local path: " + localPath);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The MIME type is derived from the page type here, not from the file that was produced.
        sharePage(localPath, getMimeType(page));
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Values arriving after onPostExecute dismissed the dialog still set the progress of the
        // dismissed dialog.
        if (progress != null && progress.length > 0) {
            int value = progress[0];
            if (progressDialog != null) {
                progressDialog.setProgress(value);
            }
        }
    }

}
