/*
 * Shares a list of pages, or saves them to the photo album, driven by an action sheet whose
 * selected index picks text sharing, open-in sharing or one of two annotation choices. Sharing
 * renders PDF, image and whiteboard pages to PNG, or copies video, note and web pages from their
 * local file, into the external cache on a background task. It then starts an ACTION_SEND or
 * ACTION_SEND_MULTIPLE chooser on the UI thread. Saving starts one background task per supported
 * page and counts them down in onPageSaved, which drives a horizontal progress dialog and a final
 * toast. The withAnnotation flag chosen in the sheet is read later by renderPage, and download
 * progress and completion from resource callbacks and EventBus events are turned into handler
 * messages.
 */
package com.belrazo.binder.share2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderStore2;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.image.ImageResizer;
import com.belrazo.binder.resource.ResourceCallback;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.ConnectResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;


public class ShareMenu implements DialogInterface.OnCancelListener, com.actionsheet.widget.ActionSheetFragment.ActionSheetListener,
        ResourceCallback {
    private static final String TAG = "ShareMenu";

    private Activity activity;
    private BoardBase renderer;
    private String shareTitle;

    /**
     * Shared by the share and save flows. launchShareIntent also reads it to pick the MIME type
     * and to choose between single and multiple send.
     */
    private List<PageItem> pages;
    /**
     * When true, options 2 and 3 save to the album; otherwise they run the open-in share.
     */
    private boolean pagesLoaded;

    /**
     * When EventBus code 113 arrives, this group's local path is posted as a START_INTENT message.
     */
    private BoardResource pageGroup;
    /**
     * Set by options 2 and 3 before any task starts, and read by renderPage inside the background
     * tasks.
     */
    private boolean withAnnotation; // share with or without annotation

    /**
     * Receives the UPDATE_PROGRESS, START_INTENT and FINISH_ACTIVITY messages posted by
     * updateProgress, postStatus and notifyFinished.
     */
    private Handler handler;
    /**
     * Once true, postStatus drops completion messages instead of posting them.
     */
    private boolean dismissed;
    /**
     * Last percentage computed by updateProgress, truncated toward zero.
     */
    private int progressPercent;

    /**
     * Used by both flows: an indeterminate dialog while sharing, closed in launchShareIntent, and
     * a 0 to 100 horizontal bar while saving, closed in onPageSaved.
     */
    private ProgressDialog progressDialog;
    /**
     * Number of album-save tasks that have not yet reported back. It is set in showSaveProgress
     * and decremented in onPageSaved.
     */
    private int pendingCount;
    /**
     * Number of album-save tasks that reported failure in the current save run.
     */
    private int failCount;

    /**
     * The chosen index goes unchanged to onShareOptionSelected, so the main sheet and the
     * annotation sheet share one dispatch.
     */
    @Override
    public void onOtherButtonClick(com.actionsheet.widget.ActionSheetFragment item, int which) {
        onShareOptionSelected(which);
    }

    @Override
    public void onDismiss(com.actionsheet.widget.ActionSheetFragment item, boolean checked) {

    }

    @Override
    public void onSuccess(Object tag, String url, String path,
            BoardItem boardItem, ConnectResponse connectResponse) {
    }

    /**
     * Download progress from the resource layer takes the same path as EventBus code 11.
     */
    @Override
    public void onProgress(Object tag, String url, long written,
            long total) {
        updateProgress(written, total);
    }

    /**
     * The downloaded file's local path is forwarded for launching, unless the menu was dismissed.
     */
    @Override
    public void onCompleted(Object tag, String url, String localUrl) {
        postStatus(localUrl);
    }

    @Override
    public void onFailure(Object tag, String url, BoardItem boardItem,
            ConnectResponse connectResponse) {
    }

    /**
     * Message codes understood by the handler; each is sent by exactly one method here.
     */
    private static final int UPDATE_PROGRESS = 0;
    private static final int START_INTENT = 1;
    private static final int FINISH_ACTIVITY = 2;

    public void setPages(List<PageItem> pages) {
        this.pages = pages;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows the start from the application context, which is not an
     * Activity. When no app handles plain text, the failure is only logged.
     */
    public static void shareText(String extraText) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Context context = ApplicationDelegate.getContext();
            context.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "cannot share this text");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * Code 11 carries progress, 113 signals that the page group's file is ready, and 114 ends the
     * flow. The payload entries for 11 must be Long objects, because the casts and unboxing fail
     * on anything else.
     */
    @Subscribe
    public void onBoardViewEvent(PairEvent p) {
        switch (p.getCode()) {
        case 11:
            // payload is {current, total}
            Object payload[] = (Object[]) p.getPayload();
            if (null != payload) {
                long current = (Long) payload[0];
                long total = (Long) payload[1];
                updateProgress(current, total);
            }
            break;
        case 113:
            if (null != pageGroup) {
                postStatus(pageGroup.getLocalPath());
            }
            break;
        case 114:
            notifyFinished();
            break;
        default:
            break;
        }
    }

    private String getMimeType(PageType pageType) {
        String mimeType = null;
        switch (pageType) {
        case PAGE_TYPE_WHITEBOARD:
            mimeType = "image/*";
            break;
        case PAGE_TYPE_IMAGE:
            mimeType = "image/*";
            break;
        case PAGE_TYPE_PDF:
            mimeType = "application/pdf";
            break;
        case PAGE_TYPE_VIDEO:
            mimeType = "video/*";
            break;
        case PAGE_TYPE_NOTE:
            mimeType = "video/*";
            break;
        case PAGE_TYPE_AUDIO:
            mimeType = "audio/*";
            break;
        case PAGE_TYPE_DESKTOPSHARE:
            mimeType = "image/*";
            break;
        case PAGE_TYPE_URL:
            mimeType = "text/plain";
            break;
        case PAGE_TYPE_WEB:
            mimeType = "text/html";
            break;
        default:
            break;
        }
        return mimeType;
    }

    /**
     * PDF and web pages get a fixed extension. Other pages take the extension of the first
     * non-empty value among original path, local vector and title, so "scan.final.jpeg" gives
     * ".jpeg". A name without a dot gives ".", because FilenameUtils.getExtension returns an empty
     * string, and all three empty gives "".
     */
    private String getFileExtension(PageItem page) {
        String extension = null;
        switch (page.getPageType()) {
            case PAGE_TYPE_PDF:
                extension = ".pdf";
                break;
            case PAGE_TYPE_WEB:
                extension = ".html";
                break;
            default:
                String fileName = page.getOriginalPath();
                if (!TextUtils.isEmpty(fileName)) {
                    extension = "." + org.apache.commons.io.FilenameUtils.getExtension(fileName);
                    break;
                }

                fileName = page.getLocalVector();
                if (!TextUtils.isEmpty(fileName)) {
                    extension = "." + org.apache.commons.io.FilenameUtils.getExtension(fileName);
                    break;
                }

                String pageTitle = page.getPageTitle();
                if (!TextUtils.isEmpty(pageTitle)) {
                    extension = "." + org.apache.commons.io.FilenameUtils.getExtension(pageTitle);
                    break;
                }

                extension = "";
                break;
        }

        return extension;
    }

    /**
     * A null extension makes the longer overload derive one from the page.
     */
    private File createTempFile(Context context, PageItem page) {
        return createTempFile(context, page, null);
    }

    /**
     * The prefix is the base name of the first non-empty value among title, original path and
     * local vector, or "share" if all are empty. File.createTempFile inserts random digits, so
     * title "Q3 plan.pdf" with ".png" gives "Q3 plan<digits>.png". If getExternalCacheDir returns
     * null, Java falls back to its default temp directory.
     */
    private File createTempFile(Context context, PageItem page, String extension) {
        try {
            String name = "share";
            if (!TextUtils.isEmpty(page.getPageTitle())) {
                name = org.apache.commons.io.FilenameUtils.getBaseName(page.getPageTitle());
            } else if (!TextUtils.isEmpty(page.getOriginalPath())) {
                name = org.apache.commons.io.FilenameUtils.getBaseName(page.getOriginalPath());
            } else if (!TextUtils.isEmpty(page.getLocalVector())) {
                name = org.apache.commons.io.FilenameUtils.getBaseName(page.getLocalVector());
            }

            if (TextUtils.isEmpty(extension)) {
                extension = getFileExtension(page);
            }

            // File.createTempFile rejects a prefix shorter than three characters with
            // IllegalArgumentException; it is caught together with IOException here.
            return File.createTempFile(name, extension, context.getExternalCacheDir());
        } catch (IOException | IllegalArgumentException e) {
            Logger.error(TAG, "Error when create temp file.", e);
            return null;
        }
    }

    /**
     * The first item's type picks the branch for the whole list, so mixed lists are all handled as
     * that type. It must run on the main thread because it creates and shows a ProgressDialog.
     */
    private void prepareAndShare(final List<PageItem> items, final Activity activity) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.show();

        // Files to share are written to the external cache directory.
        switch (items.get(0).getPageType()) {
            case PAGE_TYPE_PDF:
            case PAGE_TYPE_IMAGE:
            case PAGE_TYPE_WHITEBOARD: {
                new AsyncTask<Void, Integer, List<Uri>>() {
                    @Override
                    protected List<Uri> doInBackground(Void... params) {
                        // Sized for the best case of one file per page.
                        List<Uri> uriList = new ArrayList<>(items.size());

                        for (PageItem page : items) {
                            Bitmap bitmap = renderPage(page);
                            // One page that fails to render aborts the whole batch. The null
                            // result then makes launchShareIntent show the "not ready" toast.
                            if (bitmap == null) {
                                return null;
                            }

                            FileOutputStream out = null;
                            try {
                                File file = createTempFile(activity, page, ".png");
                                if (null == file) {
                                    return null;
                                }

                                out = new FileOutputStream(file);
                                // PNG is lossless, so the quality argument 100 has no effect on
                                // the output.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                uriList.add(Uri.fromFile(file));
                            } catch (IOException e) {
                                Logger.error(TAG, "Error when save bitmap.", e);
                            } finally {
                                try {
                                    if (null != out) {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    // do nothing
                                }
                            }
                        }
                        return uriList;
                    }

                    @Override
                    protected void onPostExecute(List<Uri> list) {
                        // onPostExecute already runs on the main thread; launchShareIntent still
                        // posts through runOnUiThread, so it can also be called from elsewhere.
                        launchShareIntent(list, activity);
                    }

                }.execute();
                break;
            }
            case PAGE_TYPE_VIDEO:
            case PAGE_TYPE_NOTE:
            case PAGE_TYPE_WEB: {
                new AsyncTask<Void, Integer, List<Uri>>() {
                    @Override
                    protected List<Uri> doInBackground(Void... params) {
                        List<Uri> uriList = new ArrayList<>(items.size());
                        for (PageItem page : items) {
                            // The returned value is used as a local file path to copy from; null
                            // aborts the batch the same way a failed render does.
                            String path = page.loadVectorUrl();
                            if (null == path) {
                                return null;
                            }

                            try {
                                File file = createTempFile(activity, page);
                                if (null == file) {
                                    return null;
                                }

                                // The copy gets the page-derived extension, so the receiving app
                                // sees a recognisable file type.
                                org.apache.commons.io.FileUtils.copyFile(new File(path), file);
                                uriList.add(Uri.fromFile(file));
                            } catch (IOException e) {
                                Logger.error(TAG, "Error when copy file for " + page, e);
                            }
                        }
                        return uriList;
                    }

                    @Override
                    protected void onPostExecute(List<Uri> list) {
                        launchShareIntent(list, activity);
                    }
                }.execute();
                break;
            }
            // Any other page type produces no files, so the dialog is closed and the "not ready"
            // toast is shown.
            default:
                launchShareIntent(null, activity);
                break;
        }
    }

    /**
     * The progress dialog is always closed first. A null or empty list only shows a toast. The
     * MIME type and the single or multiple action come from the pages field, not from the size of
     * uris; for example, three pages with two files produced send both files with
     * ACTION_SEND_MULTIPLE. The cast holds because prepareAndShare always builds an ArrayList.
     */
    public void launchShareIntent(final List<Uri> uris, final Activity activity) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (uris == null || uris.size() == 0) {
                    AppUtils.showLongToast(
                            activity,
                            activity.getString(R.string.Resource_are_not_ready_for_sharing_Please_try_again));
                    return;
                }
                final Intent intent = new Intent();
                final String mimeType = getMimeType(pages.get(0).getPageType());
                if (pages.size() > 1) {
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) uris);
                } else {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                }
                intent.setType(mimeType);
                activity.startActivity(Intent.createChooser(intent,
                        activity.getString(R.string.Open_in)));
            }
        });
    }

    /**
     * This method should be run in main thread.
     */
    public void share(Activity activity) {
        if (pages != null && pages.size() > 0) {
            prepareAndShare(pages, activity);
        }
    }

    /**
     * Example: 512 of 2048 bytes gives 25. A total of zero makes the double division produce
     * Infinity or NaN, which cast to Integer.MAX_VALUE or 0.
     */
    private void updateProgress(long write, long currentCount) {
        double percent = ((double) write / (double) currentCount) * 100;
        progressPercent = (int) percent;
        handler.sendEmptyMessage(UPDATE_PROGRESS);
    }

    private void notifyFinished() {
        handler.sendEmptyMessage(FINISH_ACTIVITY);
    }

    /**
     * The local path travels in msg.obj so the handler can build the intent from it.
     */
    private void postStatus(String vector) {
        if (!dismissed) {
            Message msg = handler.obtainMessage();
            msg.what = START_INTENT;
            msg.obj = vector;
            handler.sendMessage(msg);
        }
    }

    /**
     * Stores the list for the progress and result messages. It counts only image, note, video, PDF
     * and whiteboard pages, the same types savePageToAlbum starts tasks for, so the pending count
     * matches the number of callbacks. For example, three pages including one audio page give a
     * count of 2.
     */
    public void saveToAlbum(final List<PageItem> pages) {
        if (pages == null || pages.isEmpty()) {
            Logger.error(TAG, "saveToAlbum there isn't any page!");
            return;
        }

        setPages(pages);

        int totalCount = 0;
        for (PageItem page : pages) {
            if (page.getPageType() == PageType.PAGE_TYPE_IMAGE
                || page.getPageType() == PageType.PAGE_TYPE_NOTE
                || page.getPageType() == PageType.PAGE_TYPE_VIDEO
                || page.getPageType() == PageType.PAGE_TYPE_PDF
                || page.getPageType() == PageType.PAGE_TYPE_WHITEBOARD) {
                ++totalCount;
            }
        }
        if (totalCount == 0) {
            Logger.error(TAG, "saveToAlbum there isn't any supported page!");
            return;
        }
        showSaveProgress(totalCount);

        for (PageItem page : pages) {
            savePageToAlbum(page);
        }
    }

    /**
     * Orientation is locked so that a rotation does not interrupt the run; onPageSaved unlocks it
     * when the count reaches zero. The counters are reset before any task starts.
     */
    private void showSaveProgress(int totalCount) {
        AndroidUtils.lockOrientation(true, activity);

        pendingCount = totalCount;
        failCount = 0;

        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(ApplicationDelegate.getString(R.string.Loading));
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    /**
     * Image-like pages are rendered and stored as JPEG, and video and note pages are copied to the
     * gallery from their local file. Other types start no task, so they never reach onPageSaved.
     */
    private void savePageToAlbum(final PageItem page) {
        switch (getPageType(page)) {
            case PAGE_TYPE_WHITEBOARD :
            case PAGE_TYPE_IMAGE:
            case PAGE_TYPE_PDF:
                new AsyncTask<Void, Integer, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return renderAndSave(page);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        onPageSaved(result, page);
                    }

                }.execute();
                break;
            case PAGE_TYPE_VIDEO:
            case PAGE_TYPE_NOTE:
                new AsyncTask<Void, Integer, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        if (null == page) {
                            return false;
                        }
                        String url = page.loadVectorUrl();
                        if (null != url) {
                            MediaUtil.copyVideoToGallery(ApplicationDelegate.getContext(),
                                    url);
                            return true;
                        }

                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        onPageSaved(result, page);
                    }

                }.execute();
                break;
            default: {
                break;
            }
        }
    }

    /**
     * A null page maps to PAGE_TYPE_NOT_SUPPORTED, which falls into the default branch and is
     * skipped.
     */
    private PageType getPageType(PageItem page) {
        if (null == page) {
            return PageType.PAGE_TYPE_NOT_SUPPORTED;
        }
        return page.getPageType();
    }

    /**
     * The name is "IMG_<boardId>_<pageId>_<revision>", for example "IMG_b1_p7_3". Success is
     * reported as soon as a bitmap exists, because saveBitmap returns nothing.
     */
    private boolean renderAndSave(PageItem page) {
        String imageName = String.format(
                "IMG_%s_%s",
                buildImageName(page),
                page.getRevision());
        Bitmap bitmap = renderPage(page);
        if (bitmap == null) {
            return false;
        }

        saveBitmap(bitmap, imageName);
        return true;
    }

    /**
     * Reads withAnnotation at the moment of rendering, on whatever thread calls it.
     */
    private Bitmap renderPage(PageItem page) {
        return PageUtils.renderPage(renderer, page, withAnnotation);
    }

    private String buildImageName(PageItem page) {
        if (page == null) {
            return "";
        }

        String name = String.format("%s_%s", page.getBoardId(), page.getPageId());

        return name;
    }

    /**
     * The bitmap is recycled after saving, so the caller must not touch it afterwards. A recycled
     * bitmap or an empty name is skipped without saving.
     */
    private void saveBitmap(Bitmap bitmap, String name) {
        if (null == bitmap || bitmap.isRecycled()
                || TextUtils.isEmpty(name)) {
            return;
        }

        MediaUtil.saveBitmapAsJpeg(ApplicationDelegate.getContext(), bitmap, name);
        ViewRecycler.recycleBitmap(bitmap);
    }

    /**
     * Runs on the main thread once per started task. At zero pending it unlocks orientation,
     * dismisses the dialog and reports the result. If the dialog is no longer showing, only the
     * counts and the orientation lock change.
     */
    private void onPageSaved(boolean success, PageItem page) {
        --pendingCount;
        if (!success) {
            ++failCount;
        }
        if (pendingCount == 0) {
            AndroidUtils.lockOrientation(false, activity);
        }

        // The dialog is dereferenced here, so a save run must have gone through showSaveProgress
        // first.
        if (!progressDialog.isShowing()) {
            return;
        }

        if (pendingCount == 0) {
            progressDialog.dismiss();

            if (failCount == 0) {
                AppUtils.showToast(
                        ApplicationDelegate.getContext(),
                        R.string.These_page_imagevideo_have_been_saved_to_your_photo_album);
            } else {
                // The success count is taken from the full list size. For example, five pages with
                // two failures report 3 saved and 2 failed.
                String msg = ApplicationDelegate.getContext().getString(
                        R.string.n_pages_saved_pages_failed,
                        pages.size() - failCount, failCount);
                // When every page failed, the generic "not ready" message replaces the counts.
                if (pages.size() == failCount) {
                    msg = ApplicationDelegate.getContext().getString(R.string.Resource_are_not_ready_for_sharing_Please_try_again);
                }
                AppUtils.showLongToast(ApplicationDelegate.getContext(), msg);
            }
        } else {
            int totalCount = pages.size();
            // Progress is measured against the full list. For example, four pages with three still
            // pending gives (4 - 3) * 100 / 4 = 25.
            progressDialog.setProgress((totalCount - pendingCount) * 100 / totalCount);
        }
    }

    /**
     * Checks the pages in order and stops at the first page whose view has any elements. Both
     * pages and renderer must be set.
     */
    private boolean hasAnnotations() {
        for (PageItem page : pages) {
            BinderStore2 basePage = renderer.createPageView(page, null);
            if (basePage != null
                    && basePage.getElements() != null
                    && basePage.getElements().size() > 0) {
                // find one page which has annotation layer.
                return true;
            }
        }
        return false;
    }

    /**
     * The sheet reports back to this object, so the pick arrives through onOtherButtonClick and
     * onShareOptionSelected.
     */
    private void showShareTypeDialog(FragmentActivity activity) {
        List<ActionItem> actions = new ArrayList<>();
        // action ids 2 and 3 are handled in onShareOptionSelected
        actions.add(new ActionItem(2, R.string.Image_with_Annotation));
        actions.add(new ActionItem(3, R.string.Image_without_Annotation));
        com.actionsheet.widget.ActionSheetFragment.Builder dialog = com.actionsheet.widget.ActionSheetFragment.createBuilder(activity, activity.getSupportFragmentManager());
        dialog.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
        dialog.setCancelableOnTouchOutside(true);
        dialog.setListener(this);
        dialog.setActionItems(actions);
        dialog.show();
    }

    /**
     * 0 shares shareTitle as text. 1 runs open-in, asking about annotations first only when a page
     * has some. 2 and 3 set withAnnotation to true or false and then save or share according to
     * pagesLoaded.
     */
    private void onShareOptionSelected(int index) {
        if (index == 0) {
            AppUtils.shareText(activity, activity.getString(R.string.Share), shareTitle);
        } else if (index == 1) {
            if (hasAnnotations()) {
                showShareTypeDialog((FragmentActivity) activity);
            } else {
                share(activity);
            }
        } else if (index == 2) {
            withAnnotation = true;
            if (pagesLoaded) {
                saveToAlbum(pages);
            } else {
                share(activity);
            }
        } else if (index == 3) {
            withAnnotation = false;
            if (pagesLoaded) {
                saveToAlbum(pages);
            } else {
                share(activity);
            }
        }
    }
}
