/*
 * Saves a list of pages to the device gallery in the background and shows progress in a dialog.
 * onPreExecute registers on the event bus, counts the savable pages and sizes the dialog to that
 * count. doInBackground saves whiteboards and already-local pages at once, queues pages whose
 * content is still loading, and then polls until bus results for code 140 have cleared the queue.
 * onPostExecute unregisters, dismisses the dialog and shows a toast. The pending queue and the
 * processed counter are shared between the background loop and the bus handler.
 */
package com.belrazo.binder.share2;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.binder.util.ViewRecycler;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A background task that saves a list of pages into the device gallery.
 */
public class SavePagesToAlbumTask extends AsyncTask<Boolean, Integer, Void> {
    private final Context context;
    private final List<PageItem> pages;
    private final BoardBase target;
    /**
     * Pages waiting for their content to arrive; doInBackground does not return until this is
     * empty.
     */
    private final Vector<PageItem> pendingPages = new Vector<PageItem>();

    private ProgressDialog progressDialog;
    /**
     * total is the dialog maximum; processed counts saved and failed pages alike so the bar can
     * reach total.
     */
    private int total, processed = 0;
    /**
     * Set in doInBackground and read in onPageSaved from the bus handler, so it is volatile.
     */
    private volatile boolean includeAnnotation;

    public SavePagesToAlbumTask(Context context, BoardBase target, List<PageItem> pages) {
        this.context = context;
        this.target = target;
        this.pages = pages;
    }

    @Subscribe
    public void onBoardViewEvent(PairEvent event) {
        switch (event.getCode()) {
            case 140: { // page save result
                PageItem pageItem = (PageItem) event.getPayload();
                if (isPending(pageItem)) {
                    // first and second carry the save result and the file size as Longs. Results
                    // for pages not in the queue are ignored.
                    handleSaveResult(pageItem, (Long) event.first, (Long) event.second);
                }
                break;
            }
            default:
                break;
        }
    }

    private boolean isPending(PageItem pageItem) {
        // Quick exit without taking the lock when nothing is queued.
        if (pendingPages == null || pendingPages.isEmpty()) {
            return false;
        }
        synchronized (pendingPages) {
            for (PageItem page : pendingPages) {
                if (page != null && page.isSamePage(pageItem)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onPreExecute() {
        Logger.info("SavePagesToAlbumTask", "onPreExecute()");
        // Registration happens before any loading starts, so no result event arrives before this
        // task is listening.
        EventBus.getInstance().register(this);
        total = countSavablePages();
        Logger.debug("SavePagesToAlbumTask", "onPreExecute(), total processing: " + total);
        // With no savable pages, no dialog is created; onPostExecute checks for null before
        // dismissing.
        if (total > 0) {
            showProgressDialog(total);
        }
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        // Without the annotation flag nothing is saved, but onPostExecute still runs and shows its
        // toast.
        if (params == null || params.length == 0) {
            return null;
        }
        boolean includeAnnotation = params[0];
        this.includeAnnotation = includeAnnotation;

        savePages(includeAnnotation);

        try {
            // There is no timeout: the loop ends only when onPageSaved or onPageFailed has removed
            // every queued page, or the thread is interrupted.
            while (!pendingPages.isEmpty()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.debug("SavePagesToAlbumTask", "doInBackground(), exit");
        // Sets the bar to full, whatever the processed count is.
        publishProgress(total);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Logger.info("SavePagesToAlbumTask", "onPostExecute()");
        EventBus.getInstance().unregister(this);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        AppUtils.showLongToast(context, R.string.Saved_successfully);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values != null && values.length > 0) {
            int progress = values[0];
            if (progressDialog != null) {
                progressDialog.setProgress(progress);
            }
        }
    }

    private void savePages(boolean includeAnnotation) {
        if (pages == null || pages.isEmpty()) {
            Logger.error("SavePagesToAlbumTask", "process(), no pages");
            return;
        }

        BinderTypes.PageType type;
        // Example: an image page with a local background, a video page still loading, a whiteboard
        // and a page with a null type give total 3. The image and the whiteboard are saved here,
        // so processed becomes 2. The video waits in the queue until its result raises processed
        // to 3.
        for (PageItem page : pages) {
            type = page.getPageType();
            if (type == null) {
                continue;
            }
            switch (type) {
                case PAGE_TYPE_IMAGE:
                case PAGE_TYPE_PDF:
                    // Image and PDF pages are rendered only once their background is local.
                    // They are queued before loading starts so a save result event can find
                    // them, and taken off the queue again if the background is already local.
                    pendingPages.add(page);
                    if (!TextUtils.isEmpty(page.getBackgroundOrLoad())) {
                        pendingPages.remove(page);
                        saveImagePage(page, includeAnnotation);
                        publishProgress(++processed);
                    } else {
                        Logger.info("SavePagesToAlbumTask", "process(), type = " + type
                                + ", downloading...");
                    }
                    break;

                case PAGE_TYPE_VIDEO:
                case PAGE_TYPE_NOTE:
                    pendingPages.add(page);
                    // Same queue-first pattern as image pages, using the vector URL; a non-empty
                    // path is copied straight to the gallery.
                    String videoPath = page.loadVectorUrl();
                    if (!TextUtils.isEmpty(videoPath)) {
                        pendingPages.remove(page);
                        MediaUtil.copyVideoToGallery(ApplicationDelegate.getContext(), videoPath);
                        publishProgress(++processed);
                    } else {
                        Logger.info("SavePagesToAlbumTask", "process(), type = " + type
                                + ", downloading...");
                    }
                    break;

                case PAGE_TYPE_WHITEBOARD:
                    saveImagePage(page, includeAnnotation);
                    publishProgress(++processed);
                    break;
            }
        }
    }

    private int countSavablePages() {
        int count = 0;
        if (pages == null) {
            return 0;
        }
        BinderTypes.PageType type;
        for (PageItem page : pages) {
            type = page.getPageType();
            if (type == BinderTypes.PageType.PAGE_TYPE_IMAGE
                    || type == BinderTypes.PageType.PAGE_TYPE_NOTE
                    || type == BinderTypes.PageType.PAGE_TYPE_VIDEO
                    || type == BinderTypes.PageType.PAGE_TYPE_PDF
                    || type == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD) {
                count++;
            }
        }
        return count;
    }

    private boolean saveImagePage(PageItem page, boolean includeAnnotation) {
        // For board b1, page p2 and revision 3, the name is IMG_b1_p2_3.
        String fileName = String.format("IMG_%s_%s", buildFileName(page), page.getRevision());
        // A null render returns false and nothing is saved. The callers here do not check the
        // result, so the page still counts as processed.
        Bitmap bm = PageUtils.renderPage(target, page, includeAnnotation);
        if (bm == null) {
            return false;
        }
        saveBitmap(bm, fileName);
        return true;
    }

    private String buildFileName(PageItem pageItem) {
        if (pageItem == null) {
            return "";
        }
        return String.format("%s_%s", pageItem.getBoardId(), pageItem.getPageId());
    }

    private void saveBitmap(Bitmap bm, String fileName) {
        if (bm == null || bm.isRecycled() || TextUtils.isEmpty(fileName)) {
            return;
        }
        MediaUtil.saveBitmapAsJpeg(ApplicationDelegate.getContext(), bm, fileName);
        // The bitmap was rendered for this save alone, so it is recycled once written.
        ViewRecycler.recycleBitmap(bm);
    }

    private void handleSaveResult(final PageItem pageItem, long saveResult, long fileSize) {
        // A zero size counts as no result yet, and the page stays queued.
        if (fileSize == 0) {
            return;
        }
        // Equal values, for example 2048 of 2048, mark the page as saved. A -1 in either value
        // marks it as failed. Anything else, for example 1024 of 2048, leaves it queued.
        if (saveResult == fileSize) {
            onPageSaved(pageItem);
        }
        if (saveResult == -1 || fileSize == -1) {
            onPageFailed(pageItem);
        }
    }

    private void onPageSaved(final PageItem pageItem) {
        BinderTypes.PageType type = pageItem.getPageType();
        // Video and note pages are copied from their vector URL; every other type is rendered to a
        // JPEG.
        if (type == BinderTypes.PageType.PAGE_TYPE_VIDEO || type == BinderTypes.PageType.PAGE_TYPE_NOTE) {
            MediaUtil.copyVideoToGallery(ApplicationDelegate.getContext(), pageItem.loadVectorUrl());
        } else {
            saveImagePage(pageItem, includeAnnotation);
        }
        publishProgress(++processed);
        // Removing the page from the queue is what lets the polling loop in doInBackground finish.
        removePending(pageItem);
    }

    private void onPageFailed(final PageItem pageItem) {
        publishProgress(++processed);
        removePending(pageItem);
    }

    private void showProgressDialog(int total) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(ApplicationDelegate.getString(R.string.Saving));
        progressDialog.setMax(total);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    private void removePending(PageItem pageItem) {
        if (pendingPages == null) {
            return;
        }
        synchronized (pendingPages) {
            // Removes through the iterator while holding the Vector's lock; only the first
            // matching entry is removed.
            for (Iterator<PageItem> i = pendingPages.iterator(); i.hasNext(); ) {
                PageItem page = i.next();
                if (page != null && page.isSamePage(pageItem)) {
                    i.remove();
                    break;
                }
            }
        }
    }

}
