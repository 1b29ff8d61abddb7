/*
 * Process-wide singleton that offers sharing for one page or page group: the caller sets the
 * activity, renderer and page, then calls showShareDialog, share or shareWithOptions. The share
 * dialog either sends the given text through a plain-text chooser or opens the page in another
 * app. Both the open-in path and share() first look for annotation elements in the page's view
 * and, if there are any, ask whether to include them before starting a background task. Group
 * pages go through their content view resource (OpenFileInTask or tagResource), and other pages go
 * through the renderer (OpenPageInTask, SavePagesToAlbumTask or tagPages). release cancels the
 * running tasks, drops the activity, renderer and text, and unregisters from the EventBus, which
 * getInstance registers again on next use.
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

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderStore2;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.Logger;

import java.util.Arrays;
import java.util.List;

public class PageShareHelper implements DialogInterface.OnCancelListener {
    private static final String TAG = "PageShareHelper";

    private Activity activity;
    private BoardBase renderer;
    /**
     * Last text handed to showShareDialog or storeContent; it is cleared by release.
     */
    private String content;
    /**
     * Either a single page or a PageGroupItem; each share path branches on which one it is.
     */
    private PageItem page;

    /**
     * Each field holds only the most recently started task of its kind, because a new start
     * overwrites the reference, so release can cancel only that latest one.
     */
    private OpenPageInTask singlePageTask;
    private OpenFileInTask pageGroupTask;
    private SavePagesToAlbumTask pageListTask;

    /**
     * Tracks the EventBus registration so that getInstance registers at most once between
     * releases.
     */
    private boolean registered;

    private static PageShareHelper instance = null;

    private PageShareHelper() {

    }

    /**
     * The instance is created lazily under a class lock and checked twice, so concurrent first
     * calls build only one object. After a release, the next call registers it on the EventBus
     * again.
     */
    public static PageShareHelper getInstance() {
        if (instance == null) {
            synchronized (PageShareHelper.class) {
                if (instance == null) {
                    instance = new PageShareHelper();
                }
            }
        }

        if (!instance.registered) {
            EventBus.getInstance().register(instance);
            instance.registered = true;
        }

        return instance;
    }

    /**
     * Tasks are cancelled with interruption before the references they use are cleared. The page
     * is left as it was set.
     */
    public void release() {
        if (pageGroupTask != null) {
            pageGroupTask.cancel(true);
        }

        if (singlePageTask != null) {
            singlePageTask.cancel(true);
        }

        if (pageListTask != null) {
            pageListTask.cancel(true);
        }

        activity = null;
        renderer = null;
        content = null;

        if (registered) {
            EventBus.getInstance().unregister(this);
            registered = false;
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setRenderer(BoardBase renderer) {
        this.renderer = renderer;
    }

    public void setPage(PageItem page) {
        this.page = page;
    }

    /**
     * Does nothing until both the renderer and the page are set. A group page is tagged as its
     * content view resource, and nothing happens if that view is null. Any other page is tagged as
     * a one-element list.
     */
    public void shareWithOptions(List<String> emails) {
        if (renderer == null) {
            return;
        }

        if (page == null) {
            return;
        }

        if (page instanceof PageGroupItem) {
            BoardResource book = ((PageGroupItem) page).createContentView();
            if (book != null) {
                renderer.tagResource(book, emails, null);
            }
        } else {
            renderer.tagPages(Arrays.asList(page), emails, null);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the start succeed from a context that is not an Activity. When
     * no app handles plain text, the failure is only logged.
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
     * Null or empty text is ignored, so the previously stored content stays. Otherwise the text is
     * kept and shared immediately.
     */
    private void storeContent(Context context, String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }

        this.content = content;

        shareText(content);
    }

    /**
     * With no activity there is nothing to anchor a dialog to, so the whole helper is released
     * instead, which cancels the tasks and unregisters it.
     */
    public void showShareDialog(final String content) {
        if (activity == null) {
            release();
            return;
        }

        this.content = content;

        AlertDialog.Builder displayListBuilder = new AlertDialog.Builder(activity,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        displayListBuilder.setTitle(R.string.Share_Options);

        SparseIntArray tools = new SparseIntArray();
        // 101: public link, 103: open in
        tools.put(101, R.string.Public_Link);

        tools.put(103, R.string.Open_in);

        final ArrayAdapter adapter = AndroidUtils.createResourceAdapter(activity, tools);
        displayListBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                int type = (int) adapter.getItemId(which);
                if (type == 101) {
                    storeContent(activity, content);
                } else if (type == 103) {
                    // The annotation choice is offered only when the page actually has annotation
                    // elements. Type 1 routes the answer to startPageShare.
                    if (hasAnnotations()) {
                        showAnnotationDialog(1);
                    } else {
                        startPageShare(false);
                    }
                }
            }
        });

        displayListBuilder.setNegativeButton(R.string.Cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        displayListBuilder.show();
    }

    /**
     * Saves the current page through the list task, asking about annotations first (dialog type 0)
     * only when some exist.
     */
    public void share() {
        if (hasAnnotations()) {
            showAnnotationDialog(0);
        } else {
            startPageListTask(false);
        }
    }

    /**
     * Builds a temporary page view just to count its elements and removes it again on both
     * outcomes. The renderer must already be set, because it is used whenever page is non-null.
     */
    private boolean hasAnnotations() {
        if (null == page) {
            return false;
        }

        BinderStore2 basePage = renderer.createPageView(page, null);
        if (basePage != null
                && basePage.getElements() != null
                && basePage.getElements().size() > 0) {
            // find one page which has annotation layer.
            renderer.removePageView(basePage);
            return true;
        }

        if (basePage != null) {
            renderer.removePageView(basePage);
        }

        return false;
    }

    /**
     * type selects the follow-up: 0 leads to startPageListTask and 1 leads to startPageShare. Any
     * other value makes both choices do nothing.
     */
    private void showAnnotationDialog(final int type) {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder displayListBuilder = new AlertDialog.Builder(activity,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        displayListBuilder.setTitle(R.string.Choose_Type);

        SparseIntArray tools = new SparseIntArray();
        // 107: with annotations, 108: without annotations
        tools.put(107, R.string.Image_with_Annotation);
        tools.put(108, R.string.Image_without_Annotation);

        final ArrayAdapter adapter = AndroidUtils.createResourceAdapter(activity, tools);
        displayListBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                int value = (int) adapter.getItemId(which);
                // 107 means the annotations are included (true) and 108 means they are left out
                // (false).
                if (value == 107) {
                    switch (type) {
                        case 0:
                            startPageListTask(true);
                            break;
                        case 1:
                            startPageShare(true);
                            break;
                        default:
                            break;
                    }
                } else if (value == 108) {
                    switch (type) {
                        case 0:
                            startPageListTask(false);
                            break;
                        case 1:
                            startPageShare(false);
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        displayListBuilder.setNegativeButton(R.string.Cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        displayListBuilder.show();
    }

    /**
     * Requires the activity, renderer and page to all be set, and otherwise returns silently. The
     * single page is wrapped in a one-element list for the task.
     */
    private void startPageListTask(boolean withAnnotation) {
        if (null == activity || null == renderer || null == page) {
            return;
        }

        List<PageItem> pages = Arrays.asList(page);
        pageListTask = new SavePagesToAlbumTask(activity, renderer, pages);
        pageListTask.execute(withAnnotation);
    }

    /**
     * A group page is opened as its content view file. Any other page is rendered through the
     * renderer by OpenPageInTask, and the annotation flag is passed to execute in both cases.
     */
    private void startPageShare(boolean withAnnotation) {
        if (null == activity || null == page) {
            return;
        }

        if (page instanceof PageGroupItem) {
            BoardResource book = ((PageGroupItem) page).createContentView();
            pageGroupTask = new OpenFileInTask(activity, book);
            pageGroupTask.execute(withAnnotation);
        } else {
            singlePageTask = new OpenPageInTask(activity, renderer, page);
            singlePageTask.execute(withAnnotation);
        }
    }
}
