/*
 * Keeps one shared set of share targets: a file item or page lists, an activity and a board, all
 * set by callers before a share dialog opens. showShareDialog picks its menu from what is set. A
 * header file item gets the public-link menu, any other file item gets link and "open in" options,
 * and page lists get only the link option. "Open in" and shareAsImage first ask hasRenderableImage
 * whether any page has elements; if so the user chooses with or without annotation, then one of
 * three async tasks starts. reset clears the targets and cancels the tasks, and most entry points
 * return early until an activity and a board are set.
 */
package com.belrazo.binder.share2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderListener;
import com.belrazo.binder.board.BinderStore2;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.browser.ListItem;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ClipboardUtils;
import com.belrazo.binder.util.Logger;

import java.util.Arrays;
import java.util.List;

public class FilesShareHelper implements DialogInterface.OnCancelListener {

    /**
     * Created lazily by getInstance and shared by every caller, so targets set by one screen stay
     * until reset clears them.
     */
    private static FilesShareHelper instance;

    /**
     * When non-null this item wins over pages and selectedPages in both shareTo and
     * showShareDialog.
     */
    private ListItem fileItem;
    private List pages;
    private List<PageItem> selectedPages;
    private Activity activity;
    private BoardBase sharer;
    private String link;

    /**
     * The latest task of each kind is kept here only so reset can cancel it.
     */
    private OpenFileInTask downloadTask;
    private OpenPageInTask openTask;
    private SavePagesToAlbumTask pageTask;
    private ProgressDialog progressDialog;

    private FilesShareHelper() {
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static FilesShareHelper getInstance() {
        if (instance == null) {
            synchronized (FilesShareHelper.class) {
                if (instance == null) {
                    instance = new FilesShareHelper();
                }
            }
        }
        return instance;
    }

    public void setItem(ListItem fileItem) {
        this.fileItem = fileItem;
    }

    public void setPages(List pages) {
        this.pages = pages;
    }

    public void setSelectedPages(List<PageItem> selectedPages) {
        this.selectedPages = selectedPages;
    }

    /**
     * cancel(true) may interrupt a running doInBackground, which ends OpenPageInTask's polling
     * wait.
     */
    public void reset() {
        activity = null;
        sharer = null;
        fileItem = null;
        pages = null;
        selectedPages = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        if (openTask != null) {
            openTask.cancel(true);
        }
        if (pageTask != null) {
            pageTask.cancel(true);
        }
    }

    /**
     * Does nothing without a board or a target. A file item's value is wrapped in a one-element
     * list with no selection, while page lists are passed as they are, and either of them may be
     * null.
     */
    public void shareTo(List<String> binderIds) {
        if (sharer == null) {
            return;
        }
        if (fileItem != null) {
            Object obj = fileItem.getValue();
            if (obj != null) {
                sharer.attachFilesWithTags(Arrays.asList(obj), null, binderIds, null);
            }
        } else if (pages != null || selectedPages != null) {
            sharer.attachFilesWithTags(pages, selectedPages, binderIds, null);
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setSharer(BoardBase sharer) {
        this.sharer = sharer;
    }

    public void onCancel(DialogInterface dialog) {
    }

    /**
     * Uses the application context, so copying works even after the activity reference is cleared.
     */
    private static void copyLink(String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        ClipboardUtils.copyText(ApplicationDelegate.getContext(), link);
        AppUtils.showToast(ApplicationDelegate.getContext(), R.string.This_share_link_has_been_copied_to_clipboard);
    }

    private void shareLink(String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        shareText(link);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the send intent starts from the application
     * context, not an activity. A device with no handler only logs the failure.
     */
    public static void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ApplicationDelegate.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("FilesShareHelper", "cannot share this text");
        }
    }

    private void showPublicLinkDialog(final String link) {
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.Public_Link);

        // The keys 104–106 become the adapter's item ids, so the click handler maps a choice by id
        // rather than by list position.
        SparseIntArray items = new SparseIntArray();
        items.put(104, R.string.Copy);
        items.put(105, R.string.Email_Link);
        items.put(106, R.string.More);
        final ArrayAdapter adapter = AndroidUtils.createResourceAdapter(activity, items);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int action = (int) adapter.getItemId(which);
                switch (action) {
                    case 104: // Copy link
                        copyLink(link);
                        break;
                    case 105: // Email link
                        // The link travels as the reply-to value of an event-bus message; whoever
                        // subscribes to code 233 acts on it.
                        Message message = new Message(233);
                        message.setReplyTo(link);
                        EventBus.getInstance().post(message);
                        break;
                    case 106:  // Open in other
                        shareText(link);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Without an activity no dialog can be built, so the targets are dropped through reset.
     * Otherwise the link is stored and one of three menus is shown.
     */
    public void showShareDialog(final String linkUrl) {
        if (activity == null) {
            reset();
            return;
        }
        link = linkUrl;
        if (fileItem != null) {
            if (fileItem.isHeader()) {
                showPublicLinkDialog(linkUrl);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setTitle(R.string.Share_Options);

                SparseIntArray items = new SparseIntArray();
                items.put(101, R.string.Public_Link);
                items.put(103, R.string.Open_in);
                final ArrayAdapter adapter = AndroidUtils.createResourceAdapter(activity, items);

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int action = (int) adapter.getItemId(which);
                        switch (action) {
                            case 101:
                                shareLink(linkUrl);
                                break;
                            case 103:
                                // Offers the annotation choice only if some page of this item has
                                // elements. A file item holding a single PageItem gives no page
                                // list, so it goes straight to startDownloadTask(false).
                                if (hasRenderableImage()) {
                                    showChooseTypeDialog(1);
                                } else {
                                    startDownloadTask(false);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        } else if (pages != null || selectedPages != null) {
            // Page lists can only be shared by link.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle(R.string.Share_Options);

            SparseIntArray items = new SparseIntArray();
            items.put(101, R.string.Public_Link);
            final ArrayAdapter adapter = AndroidUtils.createResourceAdapter(activity, items);

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    int action = (int) adapter.getItemId(which);
                    switch (action) {
                        case 101:
                            shareLink(linkUrl);
                            break;
                        default:
                            break;
                    }
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Takes the same annotation check as "open in", but type 0 leads to startPageTask instead of
     * the download task.
     */
    public void shareAsImage() {
        if (hasRenderableImage()) {
            showChooseTypeDialog(0);
        } else {
            startPageTask(false);
        }
    }

    // type 0 shares the pages as images, type 1 opens the file in another app
    private void showChooseTypeDialog(final int type) {
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.Choose_Type);

        SparseIntArray items = new SparseIntArray();
        items.put(107, R.string.Image_with_Annotation);
        items.put(108, R.string.Image_without_Annotation);
        final ArrayAdapter adapter = AndroidUtils.createResourceAdapter(activity, items);

        // 107 means with annotation and 108 without; the type chosen when the dialog opened
        // decides which task receives that flag.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int action = (int) adapter.getItemId(which);

                if (action == 107) {
                    switch (type) {
                        case 0:
                            startPageTask(true);
                            break;
                        case 1:
                            startDownloadTask(true);
                            break;
                        default:
                            break;
                    }
                } else if (action == 108) {
                    switch (type) {
                        case 0:
                            startPageTask(false);
                            break;
                        case 1:
                            startDownloadTask(false);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Only a PageGroupItem value yields pages, through the board's child pages. Null arguments and
     * any other value, including a single PageItem, give null.
     */
    public static List<PageItem> getPages(ListItem listItem, BoardBase boardBase) {
        if (listItem == null || boardBase == null) {
            return null;
        }
        Object obj = listItem.getValue();
        if (obj instanceof PageGroupItem) {
            PageGroupItem pg = (PageGroupItem) obj;
            return boardBase.getChildPages(pg);
        }
        return null;
    }

    /**
     * Returns true at the first shareable page. A null list, an empty list or one whose pages all
     * fail gives false.
     */
    public static boolean hasShareablePages(List<PageItem> pages) {
        if (pages != null) {
            for (PageItem page : pages) {
                if (isShareablePage(page)) return true;
            }
        }
        return false;
    }

    /**
     * Only these five page types count as shareable; any other type, or a null page, gives false.
     */
    private static boolean isShareablePage(PageItem pg) {
        if (pg == null) return false;
        BinderTypes.PageType pt = pg.getPageType();
        if (pt == BinderTypes.PageType.PAGE_TYPE_IMAGE ||
                pt == BinderTypes.PageType.PAGE_TYPE_VIDEO ||
                pt == BinderTypes.PageType.PAGE_TYPE_NOTE ||
                pt == BinderTypes.PageType.PAGE_TYPE_PDF ||
                pt == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD) {
            return true;
        }
        return false;
    }

    /**
     * Builds a throwaway page view for each page in turn and answers true at the first one whose
     * store has at least one element. Each view is removed before returning or moving on.
     */
    private boolean hasRenderableImage() {
        if (sharer == null) {
            return false;
        }
        List<PageItem> pages = getPages(fileItem, sharer);
        if (pages == null || pages.isEmpty()) {
            return false;
        }
        BinderStore2 store = null;
        for (PageItem page : pages) {
            // A null listener is passed because the view is built only to read its elements.
            store = sharer.createPageView(page, (BinderListener) null);
            if (store != null && store.getElements() != null && store.getElements().size() > 0) {
                sharer.removePageView(store);
                return true;
            }
            if (store != null) {
                sharer.removePageView(store);
                store = null;
            }
        }
        if (store != null) {
            sharer.removePageView(store);
        }
        return false;
    }

    private void startPageTask(final boolean withAnnotation) {
        if (activity == null) {
            return;
        }
        if (sharer == null) {
            return;
        }

        // pages is null when the item is not a page group, and it is passed to the task as is.
        List<PageItem> pages = getPages(fileItem, sharer);
        pageTask = new SavePagesToAlbumTask(activity, sharer, pages);
        pageTask.execute(withAnnotation);
    }

    /**
     * A file item with file info downloads that resource, and that task gets false as its
     * parameter. Without file info, a PageItem value is opened with the chosen annotation flag,
     * and any other value starts nothing.
     */
    private void startDownloadTask(final boolean withAnnotation) {
        if (activity == null || fileItem == null) {
            return;
        }
        if (sharer == null) {
            return;
        }
        BoardResource resource = fileItem.getFileInfo();
        if (resource != null) {
            downloadTask = new OpenFileInTask(activity, resource);
            downloadTask.execute(false);
        } else {
            Object obj = fileItem.getValue();
            if (obj instanceof PageItem) {
                openTask = new OpenPageInTask(activity, sharer, (PageItem) obj);
                openTask.execute(withAnnotation);
            }
        }
    }
}
