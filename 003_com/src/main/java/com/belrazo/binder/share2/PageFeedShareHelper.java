/*
 * Process-wide singleton that holds the activity, board and feed item currently being shared, and
 * turns dialog choices into page actions. showShareOptions always offers a public-link text share,
 * and adds "open in" when all pages have one page type. If any page has comments, a second dialog
 * asks whether to include annotations before OpenPageInTask (open in) or SavePagesToAlbumTask
 * (share) is started. Otherwise the task starts directly without annotations. Callers must set the
 * activity, feed and page before showing options; reset clears them and cancels any running tasks.
 */
package com.belrazo.binder.share2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;

import com.belrazo.binder.R;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BinderListener;
import com.belrazo.binder.board.BinderStore2;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.Logger;

import java.util.List;

public class PageFeedShareHelper implements DialogInterface.OnCancelListener {
    /**
     * Created lazily by getInstance; its fields persist between share sessions until reset or
     * overwritten.
     */
    private static PageFeedShareHelper instance;
    private Activity activity;
    private BoardBase feed;
    private FeedItem page;
    /**
     * Kept only so reset can cancel them.
     */
    private SavePagesToAlbumTask saveTask;
    private OpenPageInTask pdfTask;
    private String text;

    private PageFeedShareHelper() {
    }

    public static PageFeedShareHelper getInstance() {
        if (instance == null) {
            synchronized (PageFeedShareHelper.class) {
                if (instance == null) {
                    instance = new PageFeedShareHelper();
                }
            }
        }
        return instance;
    }

    public void setPage(FeedItem page) {
        this.page = page;
    }

    /**
     * Only the activity, feed and page are cleared; the task references and the text remain.
     * cancel(true) requests that a running task stop.
     */
    public void reset() {
        activity = null;
        feed = null;
        page = null;

        if (saveTask != null) {
            saveTask.cancel(true);
        }
        if (pdfTask != null) {
            pdfTask.cancel(true);
        }
    }

    private void saveToAlbum(boolean annotation) {
        if (page == null) {
            Logger.error("PageFeedShareHelper", "saveToAlbum there isn't any page!");
            return;
        }
        // Every page of the item is saved, and the annotation flag is passed on to the task.
        saveTask = new SavePagesToAlbumTask(activity, feed, page.getPages());
        saveTask.execute(annotation);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setFeed(BoardBase feed) {
        this.feed = feed;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application context
     * rather than an activity; when no app can handle it, the failure is only logged.
     */
    private static void sendTextIntent(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ApplicationDelegate.getContext().startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Logger.error("PageFeedShareHelper", "cannot share this text");
        }
    }

    public void onCancel(DialogInterface dialog) {
    }

    /**
     * Returns true only for a non-empty list whose pages all report the same page type; for
     * example types [A, A] give true and [A, B] give false.
     */
    public static boolean isSameSource(List<PageItem> list) {
        if (list == null || list.size() == 0) {
            return false;
        }
        BinderTypes.PageType type = null;
        for (PageItem p : list) {
            if (type == null) {
                type = p.getPageType();
            } else {
                if (type != p.getPageType()) {
                    return false;
                }
            }
        }
        return true;
    }

    private void exportPdf(boolean annotation) {

        if (activity == null || page == null) {
            return;
        }

        // Only the item's first page is opened.
        pdfTask = new OpenPageInTask(activity, feed, page.getFirstPage());
        pdfTask.execute(annotation);
    }

    private void shareText(Context context, String text) {

        if (TextUtils.isEmpty(text)) {
            return;
        }
        this.text = text;

        sendTextIntent(text);
    }

    /**
     * Does nothing without a feed and page, or when the item has no pages; otherwise all pages are
     * tagged into the given groups.
     */
    public void postToFeed(List<String> groupIds) {
        if (feed == null || page == null) {
            return;
        }

        List<PageItem> pages = page.getPages();
        if (pages != null && !pages.isEmpty()) {
            feed.tagPages(pages, groupIds, null);
        }

    }

    public void showShareOptions(FeedItem item, final String text) {

        // The item must be the same instance passed to setPage; on a mismatch or a missing
        // activity, all state is reset and no dialog appears.
        if (activity == null || item != page) {
            reset();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, 5);
        builder.setTitle(R.string.Share_Options);

        // Maps action ids to string resources; the adapter reports these ids back as item ids in
        // onClick.
        SparseIntArray array = new SparseIntArray();
        // 101: public link, 103: open in
        array.put(101, R.string.Public_Link);

        if (isSameSource(item.getPages())) {
            array.put(103, R.string.Open_in);
        }
        final ArrayAdapter adapter = AndroidUtils.createResourceAdapter(activity, array);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                int id = (int) adapter.getItemId(item);
                if (id == 101) {
                    shareText(activity, text);
                } else if (id == 103) {
                    // With annotations present, the user picks in mode 1 whether they are
                    // included; without them the first page opens directly without annotations.
                    if (hasAnnotations()) {
                        showImageOptions(1);
                    } else {
                        exportPdf(false);
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Builds a page view for each page to read its comments and stops at the first page with at
     * least one comment, removing that view before returning true. Returns false when the page,
     * feed or page list is missing.
     */
    private boolean hasAnnotations() {
        if (page == null || feed == null) {
            return false;
        }
        List<PageItem> pages = page.getPages();
        if (pages == null) {
            return false;
        }

        BinderStore2 store = null;
        for (PageItem page : pages) {

            store = feed.createPageView(page, (BinderListener) null);
            if (store != null && store.getComments() != null) {
                if (store.getComments().size() > 0) {
                    feed.removePageView(store);
                    return true;
                }
            }
        }
        // After the loop, only the last view that was created is removed.
        if (store != null) {
            feed.removePageView(store);
        }
        return false;
    }

    /**
     * Asks about annotations in mode 0 when any page has comments; otherwise saves the pages to
     * the album without them.
     */
    public void share() {
        if (hasAnnotations()) {
            showImageOptions(0);
        } else {
            saveToAlbum(false);
        }
    }

    // mode 0 saves the pages to the album, mode 1 opens them in another app
    private void showImageOptions(final int mode) {

        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, 5);
        SparseIntArray array = new SparseIntArray();
        // 107: with annotation, 108: without annotation
        array.put(107, R.string.Image_with_Annotation);
        array.put(108, R.string.Image_without_Annotation);
        final ArrayAdapter adapter = AndroidUtils.createResourceAdapter(activity, array);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The chosen row decides the annotation flag (107 gives true, 108 gives false),
                // and the mode picks the action; for example mode 1 with 107 calls
                // exportPdf(true).
                int id = (int) adapter.getItemId(item);
                if (id == 107) {
                    switch (mode) {
                        case 0:
                            saveToAlbum(true);
                            break;
                        case 1:
                            exportPdf(true);
                            break;
                    }
                } else if (id == 108) {
                    switch (mode) {
                        case 0:
                            saveToAlbum(false);
                            break;
                        case 1:
                            exportPdf(false);
                            break;
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

}
