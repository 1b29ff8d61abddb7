/*
 * Shares, downloads and saves binder content from one reusable helper, which the caller fills with
 * setActivity, setShareModel, setPages or setShareRequest before calling an action. Saving to the
 * album renders or copies each supported page on an AsyncTask, and onPageSaved counts the results
 * to drive a progress dialog and a final toast. A download whose file is not yet local shows a
 * progress dialog and waits for progress, success or failure from the ProgressListener callbacks
 * or PairEvent bus events. These post messages to the handler, which copies the finished file into
 * the cache and opens an email with it attached. Files that are already local go straight to that
 * copy.
 */
package com.belrazo.binder.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.am.svg.SvgImage;
import com.am.svg.parser.SvgParser;
import com.am.svg.SvgElement;
import com.squareup.otto.Subscribe;
import com.belrazo.proto.Protocol;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.board.Attachment;
import com.belrazo.binder.board.BinderStore2;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.board.BinderListenerAdapter;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.image.ImageResizer;
import com.belrazo.binder.util.ClipboardUtils;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.MailUtil;
import com.belrazo.binder.ui.util.GalleryUtil;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.progress.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class used to share binder file
 */
public class ShareMenu implements DialogInterface.OnCancelListener, ProgressListener {

    /**
     * Activity Context
     */
    private Activity activity;
    /**
     * Binder Context
     */
    private BoardBase shareModel;
    /**
     * Holds one dialog at a time for both the album save and the downloads; each action creates a
     * new one, and the handler and onPageSaved read it.
     */
    private ProgressDialog progressDialog;
    private Attachment shareRequest;
    /**
     * Last download percentage computed by updateProgress, read by the handler on message 0.
     */
    private int progress;
    /**
     * When true, notifySuccess drops the success message; the two download methods that show a
     * cancellable dialog reset it to false.
     */
    private boolean cancelled;
    /**
     * Set only by downloadBinderFile and cleared by downloadPage; its file name goes into the
     * failure toast, and null gives an empty name.
     */
    private BoardResource binderFile;
    /**
     * Cache path of the copy that gets emailed, rebuilt and deleted at the start of each download.
     */
    private String tempPath;
    /**
     * File name shown in the email body; null or empty leaves the body text out.
     */
    private String attachmentName;
    /**
     * Supported pages still being saved; onPageSaved ends the save when this reaches zero.
     */
    private int pendingPages;
    private int failedPages;
    private List<PageItem> pages;
    private PageItem page;
    /**
     * Message 0 updates the dialog, 1 finishes a download whose path is in obj, and 2 reports a
     * failure; messages 1 and 2 do nothing if no dialog was created.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (progressDialog != null) {
                        progressDialog.setProgress(progress);
                    }
                    break;
                case 1:
                    if (progressDialog != null) {
                        progressDialog.setProgress(100);
                        progressDialog.dismiss();
                        String downloadPath = (String) msg.obj;
                        // Copies the downloaded file into tempPath; the copy task then emails that
                        // copy.
                        copyFile(tempPath, downloadPath);
                    }
                    break;
                case 2:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        String errorMsg = "";
                        if (binderFile == null) {
                            errorMsg = ApplicationDelegate.getFormattedString(R.string.Download_failed_please_try_again, "");
                        } else {
                            errorMsg = ApplicationDelegate.getFormattedString(
                                    R.string.Download_failed_please_try_again, binderFile.getFileName());
                        }

                        AppUtils.showToast(ApplicationDelegate.getContext(), errorMsg);
                    }
                    break;
            }
        }
    };

    public ShareMenu() {
        // Registers for PairEvent on the bus. release must be called to unregister, or the
        // bus keeps holding this instance.
        EventBusHolder.getBus().register(this);
    }

    /**
     * Create an instance of {@link ShareMenu}.
     */
    public static ShareMenu create() {
        return new ShareMenu();
    }

    /**
     * Release resources.
     */
    public void release() {
        // Clears the held references before leaving the bus, so the instance must be configured
        // again before any further use.
        activity = null;
        shareModel = null;
        page = null;
        pages = null;
        binderFile = null;
        attachmentName = null;
        EventBusHolder.getBus().unregister(this);
    }

    /**
     * Save the specified pages to album.
     * 
     * @param pages
     */
    public void saveToAlbum(List<PageItem> pages) {
        if (pages == null || pages.isEmpty()) {
            Logger.warn("ShareMenu", "saveToAlbum there isn't any page!");
            return;
        }

        // Stored so onPageSaved can read the total; this replaces any list set earlier for
        // sharePages.
        setPages(pages);

        // Counts only the five types that savePage handles, so pendingPages matches the number of
        // onPageSaved calls; for example, three images and one unsupported page give 3.
        int count = 0;
        for (PageItem page : pages) {
            if (page.getPageType() == PageType.PAGE_TYPE_IMAGE || page.getPageType() == PageType.PAGE_TYPE_NOTE || page.getPageType() == PageType.PAGE_TYPE_VIDEO || page.getPageType() == PageType.PAGE_TYPE_PDF || page.getPageType() == PageType.PAGE_TYPE_WHITEBOARD) {
                count += 1;
            }
        }
        // With nothing supported, no dialog is shown and orientation stays unlocked.
        if (count == 0) {
            Logger.warn("ShareMenu", "saveToAlbum there isn't any supported page!");
            return;
        }

        showSaveProgress(count);

        // Unsupported pages reach the default branch of savePage and report nothing.
        for (PageItem page : pages) {
            savePage(page);
        }
    }

    /**
     * Set {@link Activity}.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Set share model.
     * 
     * @param model
     */
    public void setShareModel(BoardBase model) {
        this.shareModel = model;
    }

    /**
     * Specify pages wish to send.
     * 
     * @param pages
     */
    public void setPages(List<PageItem> pages) {
        this.pages = pages;
    }

    /**
     * Set binder page fetch request.
     * 
     * @param shareRequest
     */
    public void setShareRequest(Attachment shareRequest) {
        this.shareRequest = shareRequest;
    }

    /**
     * Share the pages set by {@link #setPages(List)} with the given recipients.
     */
    public void sharePages(List<String> recipients) {
        // Does nothing unless a model, at least one recipient and at least one page are set.
        if (shareModel != null && recipients != null && !recipients.isEmpty()) {
            if (pages != null && !pages.isEmpty()) {
                shareModel.tagPages(pages, recipients, null);
            }
        }
    }

    /**
     * Share the binder with the given recipients.
     */
    public void shareBinder(List<String> recipients) {
        if (shareModel != null && recipients != null && !recipients.isEmpty()) {
            // Tags the whole board rather than single pages; a null model or empty recipient list
            // does nothing.
            shareModel.addTags(recipients, null);
        }
    }

    /**
     * Copy the share link to the clipboard.
     */
    public void copyLink(String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        ClipboardUtils.copyText(ApplicationDelegate.getContext(), link);
        AppUtils.showToast(ApplicationDelegate.getContext(), R.string.This_share_link_has_been_copied_to_clipboard);
    }

    /**
     * Needs the activity set first, since both the orientation lock and the dialog use it;
     * orientation stays locked until the last page reports in onPageSaved.
     */
    private void showSaveProgress(int pages) {
        AndroidUtils.lockOrientation(true, activity);
        pendingPages = pages;
        failedPages = 0;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(ApplicationDelegate.getString(R.string.Loading));
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    private void savePage(PageItem page) {
        PageType pageType = getPageType(page);
        switch (pageType) {
            case PAGE_TYPE_WHITEBOARD:
            case PAGE_TYPE_IMAGE:
            case PAGE_TYPE_PDF:
                // Image, PDF and whiteboard pages are rendered to a bitmap off the main thread;
                // onPostExecute runs on the main thread, so onPageSaved can touch the dialog.
                new AsyncTask<Void, Integer, Boolean>() {
                    protected Boolean doInBackground(Void... params) {
                        return savePageImage(page);
                    }

                    protected void onPostExecute(Boolean result) {
                        onPageSaved(result, page);
                    }
                }.execute();
                break;
            case PAGE_TYPE_NOTE:
            case PAGE_TYPE_VIDEO:
                // Note and video pages are not rendered: the file from loadVectorUrl goes to the
                // album as video, and a null path counts as a failure.
                new AsyncTask<Void, Integer, Boolean>() {
                    protected Boolean doInBackground(Void... params) {
                        if (page == null) {
                            return false;
                        }

                        String srcPath = page.loadVectorUrl();
                        if (srcPath != null) {
                            GalleryUtil.saveVideoToAlbum(ApplicationDelegate.getContext(), srcPath);
                            return true;
                        }
                        return false;
                    }

                    protected void onPostExecute(Boolean result) {
                        onPageSaved(result, page);
                    }
                }.execute();

                break;
            default:
                break;
        }
    }

    /**
     * Maps a null page to PAGE_TYPE_NOT_SUPPORTED so the switch in savePage takes its default
     * branch instead of throwing.
     */
    private PageType getPageType(PageItem page) {
        if (page == null) {
            return PageType.PAGE_TYPE_NOT_SUPPORTED;
        }
        return page.getPageType();
    }

    private boolean savePageImage(PageItem page) {
        if (shareModel == null || page == null) {
            return false;
        }

        // The name ties the image to board, page and revision; for example, board b1, page p2 and
        // revision 5 give IMG_b1_p2_5.
        String fileName = String.format("IMG_%s_%s", buildPageKey(page), page.getRevision());

        // A revision already in the album is not saved again, and its false result is counted
        // among the failed pages.
        if (GalleryUtil.exist(fileName)) {
            return false;
        }

        // The page view holder supplies the background file, annotation elements and rotation; its
        // cache is cleared on refresh and again when rendering ends.
        final BinderStore2 holder = shareModel.createPageView(page, null);
        if (holder == null) {
            return false;
        }
        holder.setState(new BinderListenerAdapter() {
            @Override
            public void refresh() {
                holder.clearCache();
            }
        });

        boolean rendered = false;

        // Whiteboards have no background file, so a white ARGB_8888 canvas is made with width from
        // getSize and height from getTimestamp.
        if (page.getPageType() == PageType.PAGE_TYPE_WHITEBOARD) {
            try {
                Bitmap source = Bitmap.createBitmap((int) page.getSize(), (int) page.getTimestamp(), Bitmap.Config.ARGB_8888);
                source.eraseColor(Color.WHITE);
                source = drawPage(source, page, holder);
                saveBitmap(source, fileName);
                rendered = true;
            } catch (Throwable t) {
                rendered = false;
            }
        } else {
            String path = holder.getBackgroundOrLoad();
            // Other pages are drawn only when their background is loaded and
            // PageUtils.hasTextContent allows it; otherwise the result stays false.
            if (!TextUtils.isEmpty(path) && PageUtils.hasTextContent(page)) {
                try {
                    // The background is decoded with the same getSize and getTimestamp values that
                    // size a whiteboard canvas.
                    Bitmap source = ImageResizer.decodeSampledBitmapFromFile2(path, (int) page.getSize(), (int) page.getTimestamp(), true);
                    source = drawPage(source, page, holder);
                    saveBitmap(source, fileName);
                    rendered = true;
                } catch (Throwable t) {
                    rendered = false;
                }

            }
        }

        holder.clearCache();

        return rendered;
    }

    private String buildPageKey(PageItem page) {
        if (page == null) {
            return "";
        }
        // Joins board and page ids with an underscore; a null page gives an empty key.
        return String.format("%s_%s", page.getBoardId(), page.getPageId());
    }

    private void saveBitmap(Bitmap bitmap, String fileName) {
        // Skips null, recycled or unnamed bitmaps; after saving, the bitmap is recycled and must
        // not be used again.
        if (bitmap != null && !bitmap.isRecycled() && !TextUtils.isEmpty(fileName)) {
            GalleryUtil.saveToAlbum(ApplicationDelegate.getContext(), bitmap, fileName);
            ViewRecycler.recycleBitmap(bitmap);
        }
    }

    private void onPageSaved(boolean success, PageItem page) {
        // Called on the main thread once for each supported page, so the counters need no locking.
        pendingPages--;
        if (!success) {
            failedPages++;
        }
        // Orientation is unlocked even if the dialog was already dismissed.
        if (pendingPages == 0) {
            AndroidUtils.lockOrientation(false, activity);
        }
        if (progressDialog.isShowing()) {
            if (pendingPages == 0) {
                progressDialog.dismiss();
                if (failedPages == 0) {
                    AppUtils.showToast(ApplicationDelegate.getContext(), R.string.These_page_imagevideo_have_been_saved_to_your_photo_album);
                } else {
                    // The saved count is pages.size minus failures, so 5 pages with 2 failures
                    // give 3 saved and 2 failed; when every page failed, a resource-not-ready
                    // message replaces this text.
                    String text = ApplicationDelegate.getContext().getString(R.string.n_pages_saved_pages_failed, (pages.size() - failedPages), failedPages);
                    if (pages.size() == failedPages) {
                        text = ApplicationDelegate.getContext().getString(R.string.Resource_are_not_ready_for_sharing_Please_try_again);
                    }
                    AppUtils.showToast(ApplicationDelegate.getContext(), text);
                }
            } else {
                // Percentage of pages done; for example, 4 pages with 1 still pending give (4 - 1)
                // * 100 / 4 = 75.
                int total = pages.size();
                int progress = (total - pendingPages) * 100 / total;
                progressDialog.setProgress(progress);
            }
        }
    }

    /**
     * Returns the bitmap with the annotations drawn on it, turned by the page's rotation.
     */
    private Bitmap drawPage(Bitmap bitmap, PageItem page, BinderStore2 holder) {
        if (bitmap == null) {
            return null;
        }
        // Without a page or holder, the bitmap comes back untouched.
        if (page == null || holder == null) {
            return bitmap;
        }
        // The canvas draws straight into the given bitmap, so annotations change the caller's
        // pixels.
        Canvas canvas = new Canvas(bitmap);
        if (PageUtils.hasAnnotationLayer(page)) {
            // draw elements on bitmap.
            List<PageElement> elements = holder.getElements();
            if (elements != null) {
                for (PageElement element : elements) {
                    drawElement(canvas, element);
                }
            }
        }
        // Only the remainder matters, so 450 becomes 90; Java keeps the sign, so -90 stays -90.
        long rotations = holder.getRotation() % 360;
        if (rotations != 0) {
            bitmap = com.belrazo.binder.ui.util.AndroidUtils.rotateImage((int) rotations, bitmap);
        }
        return bitmap;
    }

    /**
     * Draws an annotation element onto the canvas.
     * 
     * @param element
     */
    private void drawElement(Canvas canvas, PageElement element) {
        if (element == null) {
            return;
        }
        try {
            // The element's title is parsed as SVG; parse and IO errors are logged and skip only
            // this element, while other exceptions reach the Throwable catch in savePageImage and
            // fail the page.
            SvgImage annotationParser = SvgParser.parse(element.getElementTitle());
            for (SvgElement svgElement : annotationParser.getElements()) {
                // Each parsed shape is bound to its page element before it is drawn.
                svgElement.setPageElement(element);
                svgElement.draw(canvas);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initiate a download request of specified binder file attachment.
     * 
     * @param attachment
     * @param attachmentName
     */
    public void downloadAttachment(Attachment attachment, String attachmentName) {
        // Nothing happens without an attachment and a model.
        if (attachment == null || shareModel == null) {
            return;
        }

        this.attachmentName = attachmentName;

        // The cache copy is named after the attachment's resource name, and any older file at that
        // path is removed first.
        tempPath = buildPath(attachment.getResourceName());
        deleteFile(tempPath);

        String path = attachment.getLocalPath();
        // A null local path means the download is still pending; completion comes through the
        // callbacks or through the bus event, which reads shareRequest's path.
        if (path == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(ApplicationDelegate.getString(R.string.Downloading));
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        } else {
            // Already local: the file is copied into tempPath and emailed right away.
            copyFile(tempPath, path);
        }
    }

    /**
     * Initiate a download request of specified page.
     * 
     * @param page
     */
    public void downloadPage(PageItem page) {
        if (page == null || shareModel == null) {
            return;
        }

        // Clears the binder-file state of an earlier download so failure toasts and the email body
        // carry no stale name.
        binderFile = null;
        attachmentName = null;

        tempPath = buildPath(page.getPageTitle());
        deleteFile(tempPath);

        // The page's original image (image pages) or source file (others) gives a path when it is
        // already local. Null means it is loading; progress comes through the board view events.
        String path = page.getPageType() == PageType.PAGE_TYPE_IMAGE ? page.loadOriginalImage(true) : page.loadVectorUrl();
        if (path == null) {
            cancelled = false;
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(ApplicationDelegate.getString(R.string.Downloading));
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setIndeterminate(false);
            // Backing out of the dialog calls onCancel(DialogInterface) on this object.
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        } else {
            copyFile(tempPath, path);
        }
    }

    /**
     * Initiate a download request of binder file.
     * 
     * @param entry
     * @param attachmentName
     */
    public void downloadBinderFile(BoardResource entry, String attachmentName) {
        // A null entry returns before any state changes.
        if (entry == null) {
            return;
        }

        this.binderFile = entry;
        this.attachmentName = attachmentName;

        String path = null;
        if (binderFile != null) {
            tempPath = buildPath(binderFile.getFileName());
            deleteFile(tempPath);

            // getLocalPath returns a ready path, or null while the file is loading.
            path = binderFile.getLocalPath();
        }

        if (path == null) {
            cancelled = false;
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(ApplicationDelegate.getString(R.string.Downloading));
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setIndeterminate(false);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        } else {
            copyFile(tempPath, path);
        }
    }

    /**
     * Share text with a third-party app.
     */
    public static void shareText(String content) {
        // Uses the application context, so FLAG_ACTIVITY_NEW_TASK is needed to start an activity;
        // with no app to handle text/plain, only a warning is logged.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ApplicationDelegate.getContext().startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Logger.warn("ShareMenu", "cannot share this text");
        }
    }

    /**
     * Send email with the public link of a clip.
     * 
     * @param publicLink
     *            The public link of the clip.
     */
    public void sendEmailWithLink(String publicLink) {
        // An empty link logs a warning and sends nothing.
        if (TextUtils.isEmpty(publicLink)) {
            Logger.warn("ShareMenu",
                    "sendEmailWithAcmeClipLink(), public link is empty");
            return;
        }
        String content = ApplicationDelegate.getFormattedString(
                R.string.I_would_like_to_share_a_Belrazo_Clip_with_you,
                publicLink);
        // The link goes into the body, and recipients and subject are left null.
        MailUtil.sendEmail(ApplicationDelegate.getContext(), null, null, content);
    }

    /**
     * Called after a successful copy; the subject names the board, and the body text appears only
     * when attachmentName is set.
     */
    private void sendEmailWithAttachment(String pathName) {
        if (shareModel == null) {
            Logger.warn("ShareMenu",
                    "sendEmailWithAttachment(), sdk model is null");
            return;
        }
        String subject = ApplicationDelegate.getFormattedString(R.string.Shared_from,
                shareModel.getBoardName());
        String text = null;
        if (!TextUtils.isEmpty(attachmentName)) {
            text = ApplicationDelegate
                    .getFormattedString(R.string.I_d_like_to_share_a_file_from_Belrazo_Binder_with_you,
                            attachmentName);
        }
        MailUtil.sendEmailWithAttachment(ApplicationDelegate.getContext(), null, subject, text, pathName);
    }

    /**
     * Receives bytes done and total; the percentage reaches the dialog through the handler.
     */
    @Override
    public void onProgress(Object tag, String filePath, long progressSize, long totalSize) {
        updateProgress(progressSize, totalSize);
    }

    @Override
    public void onCancel(Object tag, String filePath) {
        notifyFailure();
    }

    @Override
    public void onComplete(Object tag, String saveFilePath, String filePath) {
        // filePath is the finished file that gets copied into tempPath.
        notifySuccess(filePath);
    }

    @Override
    public void onRequestDone(Object tag, String path, String msg,
            Protocol.PageCallback request, Protocol.DownloadCallback response) {
    }

    public void onCancel(DialogInterface dialog) {
    }

    /**
     * Keeps only the last path component, so a name like a/b/report.pdf becomes report.pdf in the
     * cache directory; a null name becomes a file named null.
     */
    private String buildPath(String name) {
        String fileName = new File(String.valueOf(name)).getName();
        // A bare . or .. would point at a directory, so they become _ or __.
        if (".".equals(fileName) || "..".equals(fileName)) {
            fileName = fileName.replace('.', '_');
        }
        return ApplicationDelegate.getContext().getCacheDir().getAbsolutePath() + "/" + fileName;
    }

    private void updateProgress(long progress, long fileSize) {
        // Converts to a whole percentage, so 512 of 2048 bytes gives 25; by Java's double-to-int
        // rules, a zero total gives Integer.MAX_VALUE, or 0 when progress is also zero.
        this.progress = (int) ((double) progress / (double) fileSize * 100);
        // The handler applies the value on its own thread, since the dialog is a UI object.
        handler.sendEmptyMessage(0);
    }

    private void notifyFailure() {
        handler.sendEmptyMessage(2);
    }

    private void notifySuccess(String downloadPath) {
        // A success after cancellation is dropped, so no copy or email follows.
        if (!cancelled) {
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.obj = downloadPath;
            handler.sendMessage(msg);
        }
    }

    /**
     * Removes an older copy with the same name; a missing file is left alone.
     */
    private void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The second path is read and the first is written; on success the first path is emailed.
     */
    private void copyFile(String from, String to) {
        new CopyFileTask(from, to).execute();
    }

    /**
     * Copies a file off the main thread, then on the main thread either emails the copy or shows
     * the failure toast.
     */
    private class CopyFileTask extends AsyncTask<Void, Long, Boolean> {
        private String sourcePath = null;
        private String destPath = null;

        public CopyFileTask(String from, String to) {
            sourcePath = from;
            destPath = to;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (sourcePath == null || destPath == null) {
                return false;
            }
            // src is built from destPath and dest from sourcePath, so the file is copied from the
            // second constructor argument into the first.
            File src = new File(destPath);
            File dest = new File(sourcePath);
            try {
                // false means the copy does not keep the source file's modification date.
                FileUtils.copyFile(src, dest, false);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        protected void onCopyDone(Boolean succeeded) {
            // The emailed path is sourcePath, the file that was just written.
            if (succeeded) {
                sendEmailWithAttachment(sourcePath);
            } else {
                String errorMsg = "";
                if (binderFile == null) {
                    errorMsg = ApplicationDelegate.getFormattedString(R.string.Download_failed_please_try_again, "");
                } else {
                    errorMsg = ApplicationDelegate.getFormattedString(R.string.Download_failed_please_try_again, binderFile.getFileName());
                }

                AppUtils.showToast(ApplicationDelegate.getContext(), errorMsg);
            }
        }

        @Override
        protected void onPostExecute(Boolean succeeded) {
            onCopyDone(succeeded);
        }
    }

    @Subscribe
    public void onBoardViewEvent(PairEvent event) {
        switch (event.getCode()) {
            // download progress update
            case 11:
                // The progress payload is an array of bytes done and total, both Long; a null
                // payload is skipped.
                Object[] args = (Object[]) event.getPayload();
                if (args != null) {
                    long progress = (Long) args[0];
                    long total = (Long) args[1];
                    updateProgress(progress, total);
                }
                break;
            // download succeeded
            case 113:
                // Success reads its path from shareRequest, so setShareRequest must be called
                // first or the event is ignored.
                if (shareRequest != null) {
                    notifySuccess(shareRequest.getLocalPath());
                }
                break;
            // download failed
            case 114:
                notifyFailure();
                break;
        }
    }
}
