/*
 * Saves a list of pages to the device gallery on a background task while a horizontal progress
 * dialog shows the count. onPreExecute counts the pages of handled types, shows the dialog and
 * starts the file downloads. doInBackground saves each page whose file is already local and parks
 * the rest in pendingPages, then polls until the download callbacks have saved or dropped each
 * parked page. processedCount is advanced by both the worker and the callbacks and drives the
 * progress bar, and the final update sets the bar to the total. Type 0 pages are rendered
 * directly, types 10 and 50 are rendered once their background is local, and for types 30, 40 and
 * 70 the vector file goes to saveVideoToAlbum.
 */
package com.belrazo.binder.ui.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.GalleryUtil;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The Boolean argument is withAnnotation, the Integer progress is the processed count, and there
 * is no result.
 */
public class SavePagesToAlbumTask extends AsyncTask<Boolean, Integer, Void> {
    private static final String TAG = SavePagesToAlbumTask.class.getSimpleName();

    private ProgressDialog progressDialog = null;

    private final Context context;
    private final List<BinderPage> pages;
    private PageElementsDataProvider dataProvider;

    /**
     * Pages whose file was not local when processed. The worker adds to it and the download
     * callbacks remove from it, so access goes through the Vector and explicit locks; the worker
     * waits until it is empty.
     */
    private final Vector<BinderPage> pendingPages = new Vector<>();
    private int totalCount = 0;
    private int processedCount = 0;
    /**
     * Written by the worker in doInBackground and read in onPageDone from download callbacks, so
     * that a late download is saved with the same annotation choice.
     */
    private volatile boolean withAnnotation = false;

    public SavePagesToAlbumTask(Context context, PageElementsDataProvider dataProvider, List<BinderPage> pages) {
        this.context = context;
        this.dataProvider = dataProvider;
        this.pages = pages;
    }

    // Starts downloading the background and vector files of the pages.
    private void queueDownloads() {
        for (final BinderPage page : pages) {
            if (page == null) {
                continue;
            }

            final BinderPage target = page;
            // Types 0, 10 and 50 download the background and then fall through to the vector
            // download. Types 20, 30, 40 and 70 download only the vector. Other types download
            // nothing. onComplete counts the page even if it was never pending, while progress
            // updates count only pending pages.
            switch (target.getType()) {
                case 0:
                case 10:
                case 50:
                    target.downloadBackgroundPath(new EntityBase.OnDownloadListener() {
                        @Override
                        public void onProgressUpdate(String path, long session, long bytes) {
                            if (isPending(target)) {
                                onDownloadProgress(target, session, bytes);
                            }
                        }

                        @Override
                        public void onComplete(String path, String localPath) {
                            onPageDone(target);
                        }

                        @Override
                        public void onError(String path, int errorCode, String errorMsg) {
                            onPageFailed(target);
                        }
                    });
                    break;
                case 20:
                case 30:
                case 40:
                case 70:
                    break;
                default:
                    continue;
            }

            target.downloadVectorPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(String path, long session, long bytes) {
                    if (isPending(target)) {
                        onDownloadProgress(target, session, bytes);
                    }
                }

                @Override
                public void onComplete(String path, String localPath) {
                    onPageDone(target);
                }

                @Override
                public void onError(String path, int errorCode, String errorMsg) {
                    onPageFailed(target);
                }
            });
        }
    }

    /**
     * Does a linear equals search under the lock; an empty set answers false without locking.
     */
    private boolean isPending(BinderPage page) {
        if (pendingPages == null || pendingPages.isEmpty()) return false;
        synchronized (pendingPages) {
            for (BinderPage pendingPage : pendingPages) {
                if (pendingPage != null && pendingPage.equals(page)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null or empty list is logged and nothing is saved. Types handled here match those counted
     * by countProcessablePages, and any other type is skipped without adding to the count.
     */
    private void processPages(boolean withAnnotation) {
        if (pages == null || pages.isEmpty()) {
            Log.e(TAG, "process(), no pages");
            return;
        }

        for (BinderPage page : pages) {
            int type = page.getType();
            switch (type) {
                case 0: {
                    renderAndSavePage(page, withAnnotation);
                    // Type 0 is counted as processed even when renderAndSavePage returns false.
                    publishProgress(++processedCount);
                }
                break;
                case 10:
                case 50:
                case 30:
                case 40:
                case 70: {
                    if (saveLocalPage(page, withAnnotation)) {
                        publishProgress(++processedCount);
                    } else {
                        Log.i(TAG, "process(), type = " + type + ", downloading...");
                        // The download for this page already started in onPreExecute, so its
                        // completion callback will find it pending and save it through
                        // saveLocalPage.
                        pendingPages.add(page);
                    }
                }
                break;
                default:
                    continue;
            }
        }
        return;
    }

    /**
     * Maximum of the progress bar: pages of types 0, 10, 30, 40, 50 and 70.
     */
    private int countProcessablePages() {
        // For example, pages of types 0, 10, 20 and 99 give 2, since types 20 and 99 are neither
        // counted nor processed.
        int count = 0;
        if (pages != null) {
            for (final BinderPage page : pages) {
                int type = page.getType();
                switch (type) {
                    case 0:
                    case 10:
                    case 30:
                    case 40:
                    case 50:
                    case 70: {
                        count++;

                    }
                    break;
                    default:
                        continue;
                }
            }
        }
        return count;
    }

    /**
     * The name is IMG_ followed by the file base name and the current milliseconds, which keeps
     * repeated saves of one page apart. When rendering yields null, nothing is saved and false is
     * returned.
     */
    private boolean renderAndSavePage(BinderPage page, boolean withAnnotation) {
        // Construct name of the image file
        String fileName = String.format("IMG_%s_%s", BinderFileUtil.getFileBaseName(page), System.currentTimeMillis());
        Bitmap bm = BinderPageUtil.renderPage(dataProvider, page, withAnnotation);
        if (bm == null) {
            return false;
        }
        saveBitmapToGallery(bm, fileName);
        return true;
    }

    /**
     * A null or already recycled bitmap, or an empty name, saves nothing. After saving, the bitmap
     * goes back to the pool, so callers must not use it again.
     */
    private void saveBitmapToGallery(Bitmap bitmap, String fileName) {
        if (bitmap == null || bitmap.isRecycled() || TextUtils.isEmpty(fileName)) {
            return;
        }
        GalleryUtil.saveToAlbum(ApplicationDelegate.getContext(), bitmap, fileName);
        // recycle the bitmap to the pool
        ImageRecycler.recycle(bitmap);
    }

    private void onDownloadProgress(BinderPage page, long session, long bytes) {
        // A zero byte count carries no news and is ignored.
        if (bytes == 0) return;

        // A byte count equal to the session size means the file is complete, for example 2048 of
        // 2048.
        if (bytes == session) {
            onPageDone(page);
        }

        // A value of -1 in either field is treated as a failed download.
        if (bytes == -1 || session == -1) {
            onPageFailed(page);
        }
    }

    /**
     * Saves a page whose file is local: types 10 and 50 are rendered from their background, types
     * 30, 40 and 70 copy their vector file. Returns false, saving nothing, while that file is not
     * local yet.
     */
    private boolean saveLocalPage(BinderPage page, boolean withAnnotation) {
        int type = page.getType();
        boolean isImage = type == 10 || type == 50;
        String path = isImage ? page.getBackgroundPath() : page.getVectorPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (isImage) {
            renderAndSavePage(page, withAnnotation);
        } else {
            GalleryUtil.saveVideoToAlbum(ApplicationDelegate.getContext(), path);
        }
        return true;
    }

    /**
     * A pending page whose file is still not local stays pending and waits for a later callback. A
     * page that is saved now, or was never pending, is counted and removed.
     */
    private void onPageDone(BinderPage page) {
        if (isPending(page) && !saveLocalPage(page, withAnnotation)) {
            return;
        }
        publishProgress(++processedCount);
        removePending(page);
    }

    /**
     * A failed page still counts as processed and leaves the pending set, so the wait in
     * doInBackground can end.
     */
    private void onPageFailed(BinderPage page) {
        publishProgress(++processedCount);
        removePending(page);
    }

    /**
     * Uses a determinate bar whose maximum is the number of processable pages.
     */
    private void showProgressDialog(int total) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(ApplicationDelegate.getString(R.string.Saving));
        progressDialog.setMax(total);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    /**
     * Removes only the first equal entry; a page that is not pending leaves the set unchanged.
     */
    private void removePending(final BinderPage page) {
        if (pendingPages ==  null) {
            return;
        }

        synchronized (pendingPages) {
            Iterator<BinderPage> it = pendingPages.iterator();
            BinderPage next;
            while (it.hasNext()) {
                next = it.next();
                if (next != null && next.equals(page)) {
                    it.remove();
                    return;
                }
            }
        }
    }

    /**
     * Runs on the UI thread before the worker starts. With no processable pages, no dialog is
     * shown and no download starts, but doInBackground still runs.
     */
    protected void onPreExecute() {
        Log.i(TAG, "onPreExecute()");

        BusProvider.getInstance().register(this);
        totalCount = countProcessablePages();
        Log.d(TAG, "onPreExecute(), total processing: " + totalCount);
        if (totalCount > 0) {
            showProgressDialog(totalCount);
            queueDownloads();
        }
    }

    /**
     * Without an argument it returns at once and saves nothing, yet onPostExecute still shows the
     * success toast.
     */
    protected Void doInBackground(Boolean... args) {
        if (args == null || args.length == 0) return null;
        boolean withAnnotation = args[0];
        this.withAnnotation = withAnnotation;

        processPages(withAnnotation);

        // waiting all until downloads are completed
        try {
            // Polls every 500 ms and ends only once onPageDone or onPageFailed has removed every
            // pending page. cancel(true) interrupts the sleep, which ends the wait.
            while (!pendingPages.isEmpty()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "doInBackground(), exit");
        // Sets the bar to the full total whatever count the callbacks reached.
        publishProgress(totalCount);
        return null;
    }

    /**
     * Shows the success toast even when some pages failed or were skipped.
     */
    protected void onPostExecute(Void result) {
        Log.i(TAG, "onPostExecute()");
        BusProvider.getInstance().unregister(this);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        UIDevice.showLongToast(context, R.string.Saved_successfully);
    }

    /**
     * Runs on the UI thread for each publishProgress and moves the bar to the given count.
     */
    protected void onProgressUpdate(Integer... progress) {
        if (progress != null && progress.length > 0) {
            int count = progress[0];

            if (progressDialog != null) {
                progressDialog.setProgress(count);
            }
        }
    }
}
