/*
 * Starts downloads of binder content, either directly through Android's DownloadManager or by
 * building a server-relative URL and passing it to an OnDownloadCallback. The downloadByFeed,
 * downloadByFile and downloadByPage entry points take the pages and source resource from a feed,
 * file or page and pass them to dispatchDownload. dispatchDownload chooses between the whole
 * resource, a single page, a multi-page PDF request, or a dialog asking whether to include
 * annotations. The callback receives only the relative URL plus the pages or resource, and the
 * caller resolves and fetches it. Both download overloads enqueue a DownloadManager request that
 * saves into the public Downloads directory.
 */
package com.belrazo.binder.ui.util;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.List;

public class DownloadUtils {

    private static final String TAG = "DownloadUtils";

    private DownloadUtils() {
    }

    /**
     * A null URI shows a failure toast naming the file. If UIDevice reports the download manager
     * as unusable, the method only logs and returns, and the user sees no message.
     */
    public static void download(Context context, Uri downloadUri, String fileName) {
        if (downloadUri == null) {
            Log.e(TAG, "download(), invalid path");
            UIDevice.showToastMessage(context, context.getString(R.string.Download_failed_please_try_again, fileName));
            return;
        }

        if (!UIDevice.isDownloadManagerEnabled(context)) {
            Log.e(TAG, "download(), sd card is not exist");
            return;
        }

        // Strips backslash, slash, colon, asterisk, question mark, double quote, angle brackets
        // and pipe, because the name becomes both the destination file name and the notification
        // title.
        fileName = fileName.replaceAll("[\\\\\\\\/:*?\\\"<>|]", "");
        DownloadManager downloader = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setTitle(fileName);
        request.setDescription(ApplicationDelegate.getString(R.string.belrazo_app_name));

        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        //Reset mimetype
        String ext = MimeUtil.getMimeType(fileName.toLowerCase());
        request.setMimeType(ext);

        // enqueue returns at once, so the toast confirms only that the download was queued, not
        // that it finished.
        downloader.enqueue(request);
        UIDevice.showLongToast(context, R.string.Downloading);
    }

    /**
     * Looks for the resource in order: the feed's original resource, then its resource, then the
     * original resource of its file; the result can still be null. Annotations are always allowed
     * here, and the signature path is never taken.
     */
    public static void downloadByFeed(Context context, PageElementsDataProvider dataProvider, BinderFeed feed, OnDownloadCallback callback) {
        if (feed == null)
            return;
        List<BinderPage> pages = feed.getPages();
        BinderResource resource = feed.getOriginalResource();
        if (resource == null)
            resource = feed.getResource();
        if (resource == null) {
            BinderFile binderFile = feed.getFile();
            if (binderFile != null)
                resource = binderFile.getOriginalResource();
        }
        dispatchDownload(context, pages, resource, dataProvider, callback, false, true);
    }

    public static void downloadByFile(Context context, PageElementsDataProvider dataProvider, BinderFile binderFile, OnDownloadCallback callback) {
        downloadByFile(context, dataProvider, binderFile, true, callback);
    }

    /**
     * For a SignatureFile the converted PDF replaces the original resource. The isSignature flag
     * then makes dispatchDownload skip all page logic and download that resource directly.
     */
    public static void downloadByFile(Context context, PageElementsDataProvider dataProvider, BinderFile binderFile, boolean withAnnotations, OnDownloadCallback callback) {
        if (binderFile == null)
            return;
        List<BinderPage> pages = binderFile.getPages();
        BinderResource resource = binderFile.getOriginalResource();
        boolean isSignature = false;
        if (binderFile instanceof SignatureFile) {
            resource = ((SignatureFile) binderFile).getConvertedPdf();
            isSignature = true;
        }
        dispatchDownload(context, pages, resource, dataProvider, callback, isSignature, withAnnotations);
    }

    public static void downloadByPage(Context context, PageElementsDataProvider dataProvider, BinderPage page, OnDownloadCallback callback) {
        downloadByPage(context, dataProvider, page, true, callback);
    }

    /**
     * Downloads the whole file that owns the page, not just this page. A page with no file stops
     * at downloadByFile's null check.
     */
    public static void downloadByPage(Context context, PageElementsDataProvider dataProvider, BinderPage page, boolean withAnnotations, OnDownloadCallback callback) {
        if (page == null)
            return;
        downloadByFile(context, dataProvider, page.getFile(), withAnnotations, callback);
    }

    /**
     * Checks in this order. A signature downloads the resource. Non-empty pages whose first page
     * has type 0 go out as one multi-page request. Otherwise, if annotations are present and
     * allowed, the user gets a dialog; if not, the resource is downloaded if there is one, then a
     * single page directly, then all pages as a PDF. Only the first page's type is checked. With
     * no pages and a null resource, nothing happens and the callback is never called.
     */
    private static void dispatchDownload(Context context, List<BinderPage> pages, BinderResource resource, PageElementsDataProvider dataProvider, OnDownloadCallback callback, boolean isSignature, boolean withAnnotations) {
        if (isSignature) {
            downloadResource(resource, callback);
        } else if (pages != null && pages.size() > 0) {
            if (pages.get(0).getType() == 0) {
                downloadPages(pages, callback);
            } else {
                if (BinderPageUtil.hasAnnotations(dataProvider, pages) && withAnnotations) {
                    showDownloadChoice(context, pages, resource, callback);
                } else if (resource != null) {
                    downloadResource(resource, callback);
                } else if (pages.size() == 1) {
                    downloadPage(pages.get(0), callback);
                } else {
                    downloadPages(pages, callback);
                }
            }
        } else {
            // no pages: download the resource, if any
            downloadResource(resource, callback);
        }
    }

    /**
     * Joins the page sequence numbers with commas and strips the trailing comma, so sequences 4, 7
     * and 9 give pages=4,7,9. Every caller in this class passes a non-empty list, so a trailing
     * comma is always there to strip. singlePageDwn is false even when the list holds one page.
     */
    private static void downloadPages(List<BinderPage> pages, OnDownloadCallback callback) {
        if (pages == null)
            return;

        String pagesStr = "";
        for (int i = 0; i < pages.size(); i++) {
            pagesStr += pages.get(i).getSequence() + ",";
        }
        pagesStr = pagesStr.substring(0, pagesStr.length() - 1);

        String url = "/download?d=&type=pdf&pages=" + pagesStr;

        if (callback != null) {
            callback.onDownloadPages(url, pages, false);
        }
    }

    /**
     * Item ids 101 and 102 are paired with the with-annotation and without-annotation strings in
     * the SparseIntArray. The click handler expects adapter.getItemId to return those same ids, so
     * the two must stay in step. With annotation requests the pages as a PDF; without annotation
     * follows dispatchDownload's fallback of resource, then single page, then all pages.
     */
    private static void showDownloadChoice(Context context, final List<BinderPage> pages, final BinderResource resource, final OnDownloadCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MXAlertDialog);
        SparseIntArray map = new SparseIntArray();
        map.put(101, R.string.Image_with_Annotation);
        map.put(102, R.string.Image_without_Annotation);
        final ArrayAdapter<String> adapter = AndroidUtils.createArrayAdapter(context, map);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int type = (int) adapter.getItemId(which);
                if (type == 101) {
                    downloadPages(pages, callback);
                } else if (type == 102) {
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
        // Cancel only dismisses the dialog, and the callback is never invoked.
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The URL is "/" followed by the resource sequence and "?d=", so sequence 12 gives /12?d=. A
     * null resource or a null callback does nothing.
     */
    private static void downloadResource(BinderResource resource, OnDownloadCallback callback) {
        if (resource != null) {
            String url = "/" + resource.getSequence() + "?d=";
            if (callback != null) {
                callback.onDownloadResource(url, resource);
            }
        }
    }

    private static void downloadPage(BinderPage page, OnDownloadCallback callback) {
        if (page == null)
            return;

        String url;

        // Page sequence 5 with background sequence 8 gives /5/8?d=; types 30, 70 and 20 put the
        // vector sequence in the second position instead.
        if (page.getType() == 30
                || page.getType() == 70
                || page.getType() == 20) {
            // these page types use the vector sequence instead of the background
            url = "/" + page.getSequence()
                    + "/" + page.getVectorSequence()
                    + "?d=";
        } else {
            url = "/" + page.getSequence()
                    + "/" + page.getBackgroundSequence()
                    + "?d=";
        }

        if (callback != null) {
            // singlePageDwn is true here, which marks this request apart from downloadPages'
            // comma-list request.
            callback.onDownloadPages(url, Arrays.asList(page), true);
        }
    }

    /**
     * Receives the relative URLs built in this class; implementations decide how to resolve and
     * fetch them.
     */
    public static interface OnDownloadCallback {

        /**
         * Call back when user select download one of pages
         *
         * @param relativeUrl   the relative url
         * @param pages         the pages.
         * @param singlePageDwn true if only download one page, otherwise false.
         */
        void onDownloadPages(String relativeUrl, List<BinderPage> pages, boolean singlePageDwn);

        /**
         * When download the original resource.
         *
         * @param relativeUrl the relative url
         * @param resource    the resource.
         */
        void onDownloadResource(String relativeUrl, final BinderResource resource);
    }

    /**
     * Use system DownloadManager to download file
     *
     * @param context  Context
     * @param url      The source url.
     * @param fileName The local file name.
     * @return true if download start running, false if failed to start download.
     */
    @SuppressLint("NewApi")
    public static boolean download(Context context, String url, String fileName) {
        // Throws instead of returning false below API 9, where DownloadManager does not exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            throw new RuntimeException("Method requires API level 9 or above");
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Media scanning and the completion-notification setting are API 11 calls, hence the
        // guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        // Unlike the Uri overload, this one does not clean the file name or set a MIME type.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            // On a SecurityException, the enqueue is retried once with plain VISIBLE visibility.
            // An IllegalArgumentException from either attempt opens this app's settings screen and
            // returns false. Other exceptions, including a second SecurityException, propagate to
            // the caller.
            try {
                manager.enqueue(request);
            } catch (SecurityException e) {
                // retry with a different notification visibility
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                }
                manager.enqueue(request);
            }
        } catch (IllegalArgumentException e2) {
            // open the app's settings page
            openAppSettings(context, ApplicationDelegate.getPackageName());
            return false;
        }
        return true;
    }

    /**
     * Opens the system app-details screen for the package as a new task, which starting an
     * activity from a non-activity context requires. Any failure to start it returns false instead
     * of throwing.
     */
    @SuppressLint("NewApi")
    private static boolean openAppSettings(Context context, String packageName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            throw new RuntimeException("Method requires API level 9 or above");
        }
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
