package com.belrazo.binder.ui.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;

import com.belrazo.binder.R;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Static helpers that either hand a URI to the system DownloadManager or build relative download
 * paths for binder content and pass them to an OnDownloadCallback.
 */
public class DownloadUtils {
    private static final String logTag = DownloadUtils.class.getSimpleName();

    private DownloadUtils() { }

    /**
     * Download the specified url in system download.
     *
     * @param context       The context.
     * @param uri           The uri to download.
     * @param title         The file name.
     */
    public static void download(Context context, Uri uri, String title) {
        // A null uri shows a failure toast naming the title and enqueues nothing.
        if (uri == null) {
            Log.e(logTag, "download(), invalid path");
            UIDevice.showToastMessage(context,
                    context.getString(R.string.Download_failed_please_try_again, title));
            return;
        }
        // When the download manager is unavailable, this returns after logging only, and the user
        // sees no toast.
        if (UIDevice.isDownloadManagerEnabled(context) == false) {
            Log.e(logTag, "download(), sd card is not exist");
            return;
        }

        // Strips \ / : * ? " < > | so the title works as a file name, e.g. "a:b?.pdf" becomes
        // "ab.pdf". The stripped name is used for the file, the notification title and the MIME
        // lookup. title must be non-null here.
        title = title.replaceAll("[\\\\\\\\/:*?\\\"<>|]", ""); //delete illegal characters
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Saved under the public Downloads directory with the sanitized name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title);
        request.setTitle(title);
        request.setDescription(ApplicationDelegate.getString(R.string.belrazo_app_name));
        request.allowScanningByMediaScanner();
        // The notification stays visible while running and after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Either mobile or Wi-Fi may carry the transfer.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setMimeType(MimeUtil.getMimeType(title.toLowerCase()));
        dm.enqueue(request);
        // The toast only confirms the request was queued, not that it finished.
        UIDevice.showLongToast(context, R.string.Downloading);
    }

    /**
     * internal interface for download notification.
     */
    public interface OnDownloadCallback {
        /**
         * @param path
         * @param pages
         * @param singlePage        true when a single page is downloaded
         */
        void onDownloadPages(String path, List<BinderPage> pages, boolean singlePage);

        /**
         * used for downloading a whole resource
         * @param path              the download path of the resource
         * @param original          the resource to download
         */
        void onDownloadResource(String path, BinderResource original);
    }

    /**
     * download the specified feed.
     * @param context
     * @param feed
     * @param callback
     */
    public static void downloadByFeed(Context context, PageElementsDataProvider provider, BinderFeed feed, OnDownloadCallback callback) {
        if (feed == null) {
            return;
        }

        // Resource fallback order is the feed's original resource, then its resource, then the
        // original resource of its file. A null result still reaches dispatchDownload, which then
        // relies on the pages.
        List<BinderPage> pages = feed.getPages();
        BinderResource resource = feed.getOriginalResource();
        if (resource == null){
            resource = feed.getResource();
        }
        if (resource == null) {
            BinderFile file = feed.getFile();
            if (file != null) {
                resource = file.getOriginalResource();
            }
        }

        dispatchDownload(context, pages, resource, provider, callback, false);
    }

    /**
     * download the specified file.
     * @param context
     * @param file
     * @param callback
     */
    public static void downloadByFile(Context context, PageElementsDataProvider provider, BinderFile file, OnDownloadCallback callback) {
        // A null file produces no callback at all.
        if (file == null) {
            return;
        }

        List<BinderPage> pages = file.getPages();
        BinderResource resource = file.getOriginalResource();
        boolean isSignFile = false;

        //for the sign document, the converted pdf is downloaded
        if (file instanceof SignatureFile) {
            resource = ((SignatureFile) file).getConvertedPdf();
            // The flag makes dispatchDownload skip the page and annotation checks. If
            // getConvertedPdf returns null, nothing is delivered.
            isSignFile = true;
        }

        dispatchDownload(context, pages, resource, provider, callback, isSignFile);
    }

    /**
     * download the specified page.
     * @param context
     * @param page
     * @param callback
     */
    public static void downloadByPage(Context context, PageElementsDataProvider provider, BinderPage page, OnDownloadCallback callback) {
        if (page == null) {
            return;
        }

        // The whole owning file is dispatched, not just this page. A null file ends with no
        // callback.
        BinderFile file = page.getFile();
        downloadByFile(context, provider, file, callback);
    }

    /**
     * dispatch the download request to internal download. will check whether the pages have annotations.
     * if no annotations, will judge the way by whether original resource exist or not. if no original resource,
     * will download the pages in turn.
     * if has annotations, will show a dialog and judge the way by user selection.
     * @param context
     * @param pages
     * @param resource
     * @param callback
     * @param special       used for signature file.
     */
    private static void dispatchDownload(Context context, List<BinderPage> pages, BinderResource resource, PageElementsDataProvider provider, OnDownloadCallback callback, boolean special) {
        // Branch order matters. The signature flag and empty pages go straight to the resource,
        // and a first page of type 0 gets a PDF of all pages before any annotation check. Only
        // after that does the annotation choice take precedence over the resource, single page and
        // multi page fallback.
        if (special) {
            downloadResource(resource, callback);
        }else if (pages == null || pages.size() <= 0) {
            downloadResource(resource, callback);
        }else if (pages.get(0).getType() == Constants.BinderPageType.PAGE_TYPE_WHITEBOARD) {
            downloadPages(pages, callback);
        }else if (BinderPageUtil.hasAnnotations(provider, pages)) {
            showDownloadChoiceDialog(context, pages, resource, callback);
        }else if (resource != null) {
            downloadResource(resource, callback);
        }else if (pages.size() == 1){
            downloadPage(pages.get(0), callback);
        }else {
            downloadPages(pages, callback);
        }
    }

    /**
     * download the specified pages.
     * @param pages
     * @param callback
     */
    private static void downloadPages(List<BinderPage> pages, OnDownloadCallback callback) {
        if (pages == null) {
            return;
        }

        // Joins page sequences with commas and drops the trailing one, e.g. sequences 3, 5, 8 give
        // "/download?d=&type=pdf&pages=3,5,8". Callers pass only non-empty lists, since the trim
        // needs at least one entry.
        String pagesStr = "";
        for (int i=0; i<pages.size(); i++) {
            pagesStr += pages.get(i).getSequence() + ",";
        }
        pagesStr = pagesStr.substring(0, pagesStr.length() - 1);
        String url = "/download?d=" + "&type=pdf&pages=" + pagesStr;
        if (callback != null) {
            callback.onDownloadPages(url, pages, false);
        }
    }

    /**
     * show a dialog to choose whether to download pages with annotations or without.
     * @param context
     * @param pages
     * @param resource
     * @param callback
     */
    private static void showDownloadChoiceDialog(Context context, final List<BinderPage> pages, final BinderResource resource, final OnDownloadCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MXAlertDialog);
        // Keys 101 and 102 come back from getItemId and select the action in onClick, so they must
        // match the checks there.
        SparseIntArray ids = new SparseIntArray();
        ids.put(101, R.string.Image_with_Annotation);
        ids.put(102, R.string.Image_without_Annotation);
        final ArrayAdapter<String> arrayAdapter = AndroidUtils.createArrayAdapter(context, ids);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int which = (int) arrayAdapter.getItemId(i);
                if (which == 101) {
                    downloadPages(pages, callback);
                }else if (which == 102) {
                    // Without annotations, this follows the same fallback as dispatchDownload:
                    // resource, then single page, then all pages.
                    if (resource != null) {
                        downloadResource(resource, callback);
                    } else if (pages.size() == 1) {
                        downloadPage(pages.get(0), callback);
                    } else {
                        downloadPages(pages, callback);
                    }
                }
            }
        });
        // Cancel only dismisses, and the callback is never called.
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * download the specified resource.
     * @param resource
     * @param callback
     */
    private static void downloadResource(BinderResource resource, OnDownloadCallback callback) {
        if (resource == null) {
            return;
        }

        // e.g. resource sequence 42 gives "/42?d=".
        String url = "/" + resource.getSequence() + "?d=";
        if (callback != null) {
            callback.onDownloadResource(url, resource);
        }
    }

    /**
     * download the specified page.
     * @param page
     * @param callback
     */
    private static void downloadPage(BinderPage page, OnDownloadCallback callback) {
        if (page == null) {
            return;
        }

        String url = null;
        // Types 30 and 70 address the vector sequence, and all others the background sequence,
        // e.g. page 7 with background 12 gives "/7/12?d=". singlePage is true only from here.
        if (page.getType() == Constants.BinderPageType.PAGE_TYPE_VIDEO || page.getType() == Constants.BinderPageType.PAGE_TYPE_NOTE) {
            url = "/" + page.getSequence() + "/" + page.getVectorSequence() + "?d=";
        }else {
            url = "/" + page.getSequence() + "/" + page.getBackgroundSequence() + "?d=";
        }

        if (callback != null) {
            callback.onDownloadPages(url, Arrays.asList(page), true);
        }
    }
}
