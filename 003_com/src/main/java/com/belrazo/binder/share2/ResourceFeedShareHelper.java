/*
 * Singleton that shares a single board resource from a feed item, either by sending its
 * public-link text or by downloading and opening the file through OpenFileInTask. It can also tag
 * the resource into groups. getInstance registers the instance on the event bus whenever it is not
 * registered, and reset unregisters it while clearing state and cancelling running tasks. Callers
 * set the activity, feed, page and resource before calling showShareOptions or downloadAndOpen.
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
import com.belrazo.binder.EventBus;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.board.BoardProto.BoardPage;

import java.util.List;

public class ResourceFeedShareHelper implements DialogInterface.OnCancelListener {

    private static ResourceFeedShareHelper instance;
    private Activity activity;
    private BoardBase feed;
    private FeedItem page;
    private SavePagesToAlbumTask saveTask;
    private OpenFileInTask openTask;
    private BoardResource resource;
    private String text;
    /**
     * Tracks bus registration so register and unregister are never repeated, and so the first
     * getInstance call after reset registers the instance again.
     */
    private boolean registered;

    private ResourceFeedShareHelper() {
    }

    public static ResourceFeedShareHelper getInstance() {
        if (instance == null) {
            synchronized (ResourceFeedShareHelper.class) {
                if (instance == null) {
                    instance = new ResourceFeedShareHelper();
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
     * The resource and text fields are left as they are; only the activity, feed and page are
     * cleared.
     */
    public void reset() {
        activity = null;
        feed = null;
        page = null;

        if (openTask != null) {
            openTask.cancel(true);
        }
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        if (registered) {
            EventBus.getInstance().unregister(this);
            registered = false;
        }
    }

    public void setPage(FeedItem page) {
        this.page = page;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setFeed(BoardBase feed) {
        this.feed = feed;
    }

    /**
     * This is the resource handed to OpenFileInTask, and it is set separately from the page.
     */
    public void setResource(BoardResource r) {
        this.resource = r;
    }

    private void sendTextIntent(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ApplicationDelegate.getContext().startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Logger.error("ResourceFeedShareHelper", "cannot share this text");
        }
    }

    /**
     * Prefers the resource returned by the item's getAnnotation; otherwise it tries to build one
     * from the first page.
     */
    public void postToFeed(List<String> groupIds) {
        if (feed == null || page == null) {
            return;
        }

        BoardResource r = page.getAnnotation();
        if (r != null) {
            feed.tagResource(r, groupIds, null);
        } else {
            // no resource attached: build one from the first page's original page
            List<PageItem> pages = page.getPages();
            if (pages != null && !pages.isEmpty()) {
                PageItem p = pages.get(0);
                if (p != null) {
                    // Looks up the board page by the page's original id; when none is found,
                    // nothing is tagged.
                    BoardPage boardPage = feed.findItemById(p.getOriginalId());
                    if (boardPage != null) {
                        BoardResource resource = new BoardResource(ApplicationDelegate.getClient());
                        // The new resource starts with no cache before it is filled from the board
                        // page and board id.
                        resource.setCache(null);
                        resource.setResource(boardPage, feed.getBoardId());
                        feed.tagResource(resource, groupIds, null);
                    }
                }
            }

        }
    }

    public void onCancel(DialogInterface dialog) {
    }

    /**
     * Needs both a resource and an activity; otherwise nothing happens and no message is shown.
     */
    public void downloadAndOpen() {
        if (resource != null && activity != null) {
            openTask = new OpenFileInTask(activity, resource);
            openTask.execute(false);
        }
    }

    public void showShareOptions(FeedItem item, final String text) {

        // The item must be the same instance passed to setPage; on a mismatch or a missing
        // activity, the state is reset, the bus is unregistered, and no dialog appears.
        if (activity == null || item != page) {
            reset();
            return;
        }
        this.text = text;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, 5);
        builder.setTitle(R.string.Share_Options);

        SparseIntArray array = new SparseIntArray();
        // 101: public link, 103: open in
        array.put(101, R.string.Public_Link);

        // Unlike the page helper, "open in" is always offered here, regardless of page types.
        array.put(103, R.string.Open_in);

        final ArrayAdapter adapter = AndroidUtils.createResourceAdapter(activity, array);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                int id = (int) adapter.getItemId(item);
                if (id == 101) {
                    shareText(activity, text);
                } else if (id == 103) {
                    downloadAndOpen();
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

    private void shareText(Context context, String text) {

        // Empty or null text ends the share silently.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        sendTextIntent(text);
    }

}
