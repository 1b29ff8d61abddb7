/*
 * Builds share dialogs for one share source and routes the chosen item to one of three actions:
 * sharing a public link, opening the source in another app, or saving its pages to the gallery. A
 * single shared helper holds the source, data provider and activity, so callers set these first.
 * The dialog and task methods return early while no activity is attached, and cleanup detaches the
 * activity and cancels the running tasks. The runtime type of the source decides which options
 * appear and which task runs. Items are keyed by ids 101 to 109 and read back from the adapter on
 * click, while 105 and 106 tell showImageOptions whether the annotation choice saves or opens.
 */
package com.belrazo.binder.ui.share;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.common.BrandingAlertDialog;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.common.framework.R;

import java.util.Arrays;
import java.util.List;

public class PageFeedShareHelper<T> {

    /**
     * One instance is shared by every caller, so each setter overwrites the state for all of them
     * and the fields belong to whichever caller set them last.
     */
    private static PageFeedShareHelper instance;

    private T source;
    private PageElementsDataProvider dataProvider;
    private Activity activity;
    private SavePagesToAlbumTask saveTask;
    private OpenPageInTask openPageTask;
    private OpenResourceInTask openResourceTask;

    private PageFeedShareHelper() {

    }

    /**
     * Creates the instance lazily on the first call, inside a lock on the class, and returns the
     * same object on every later call.
     */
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

    public void setSource(T source) {
        this.source = source;
    }

    public void setDataProvider(PageElementsDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void setAttachedActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Clears the activity so later dialog and task calls do nothing, and cancels each stored task
     * with interruption; the source and data provider stay set.
     */
    public void cleanup() {
        this.activity = null;
        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask = null;
        }

        if (openPageTask != null) {
            openPageTask.cancel(true);
            openPageTask = null;
        }

        if (openResourceTask != null) {
            openResourceTask.cancel(true);
            openResourceTask = null;
        }
    }

    /**
     * A List source only gets Public Link, while any other source also gets Open in when
     * isOpenInEnabled is true. undeterminedType makes Open in ask about annotations first instead
     * of opening the original file.
     */
    public void showShareOptions(boolean isOpenInEnabled, final boolean undeterminedType, final String publicUrl, final int publicUrlType) {
        if (this.activity == null) {
            return;
        }

        if (source instanceof List) {
            BrandingAlertDialog.Builder builder = new BrandingAlertDialog.Builder(activity, R.style.MXAlertDialog);
            builder.setTitle(R.string.Share_Options);
            // Maps item id to string resource; the click handler expects adapter.getItemId to
            // return these keys, which is how a row position is turned back into an action.
            final SparseIntArray data = new SparseIntArray();
            if (!TextUtils.isEmpty(publicUrl)) {
                data.put(101, R.string.Public_Link);
            }
            final ArrayAdapter adapter = AndroidUtils.createArrayAdapter(activity, data);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int itemId = (int) adapter.getItemId(which);
                    if (itemId == 101) {
                        sharePublicLink(publicUrl, publicUrlType);
                    }
                }
            });

            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // With an empty publicUrl a List source has no items, so no dialog is shown at all.
            if (data.size() > 0) builder.show();

        } else {
            BrandingAlertDialog.Builder builder = new BrandingAlertDialog.Builder(activity, R.style.MXAlertDialog);
            builder.setTitle(R.string.Share_Options);
            final SparseIntArray data = new SparseIntArray();
            if (!TextUtils.isEmpty(publicUrl)) {
                data.put(101, R.string.Public_Link);
            }
            if (isOpenInEnabled) {
                // Open in is offered only for non-list sources, since openSourceIn has no case for
                // a list.
                data.put(102, R.string.Open_in);
            }
            final ArrayAdapter adapter = AndroidUtils.createArrayAdapter(activity, data);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int itemId = (int) adapter.getItemId(which);
                    if (itemId == 101) {
                        sharePublicLink(publicUrl, publicUrlType);
                    } else if (itemId == 102) {
                        if (undeterminedType) {
                            // 106 makes the annotation choice open the source in another app
                            // rather than save it.
                            showImageOptions(106);
                        } else {
                            // open the original file
                            openSourceIn(false);
                        }
                    }
                }
            });

            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if (data.size() > 0) builder.show();
        }
    }


    /**
     * Copy and More are always offered, and Email Link appears only when the share-by-email flag
     * is enabled. Unlike showShareOptions, the dialog is always shown because it is never empty.
     */
    public void showPublicLinkOptions(final String publicUrl, final int publicUrlType) {
        if (this.activity == null) {
            return;
        }
        BrandingAlertDialog.Builder builder = new BrandingAlertDialog.Builder(activity, R.style.MXAlertDialog);
        builder.setTitle(R.string.Public_Link);
        final SparseIntArray data = new SparseIntArray();
        data.put(107, R.string.Copy);
        if (Flaggr.getInstance().isEnabled(R.bool.enable_share_by_email)) {
            data.put(108, R.string.Email_Link);
        }
        data.put(109, R.string.More);

        final ArrayAdapter adapter = AndroidUtils.createArrayAdapter(activity, data);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int itemId = (int) adapter.getItemId(which);
                if (itemId == 107) {
                    //copy link
                    ShareMenuHelper.copyLink(publicUrl);
                } else if (itemId == 108) {
                    // email link
                    Intent intent = new Intent(SdkIntent.ACTION_INVITE_PEOPLE);
                    // The email item does not compose mail here: it broadcasts an invite request
                    // carrying the link type and URL, and a local receiver is expected to handle
                    // it.
                    intent.putExtra("invite_type", 9);
                    intent.putExtra("email_public_link_type", publicUrlType);
                    intent.putExtra("email_public_link_url", publicUrl);
                    // LocalBroadcastManager delivers only to receivers registered with it inside
                    // this process.
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                } else if (itemId == 109) {
                    //share plain text
                    ShareMenuHelper.sharePlainText(publicUrl);
                }
            }
        });

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * An empty URL does nothing. The flag chooses between handing the URL straight to the system
     * share sheet and showing the Copy, Email or More dialog.
     */
    private void sharePublicLink(final String publicUrl, final int publicUrlType) {
        if (TextUtils.isEmpty(publicUrl)) {
            return;
        }
        if (Flaggr.getInstance().isEnabled(R.bool.share_as_plain_text_for_public_link)) {
            //share plain text
            ShareMenuHelper.sharePlainText(publicUrl);
        } else {
            showPublicLinkOptions(publicUrl, publicUrlType);
        }
    }

    // type 105 saves to the album, type 106 opens in another app
    private void showImageOptions(final int type) {
        // Callers pass 105 from saveToAlbumWithOptions or 106 from the Open in item of
        // showShareOptions.
        if (this.activity == null) {
            return;
        }
        BrandingAlertDialog.Builder builder = new BrandingAlertDialog.Builder(this.activity, R.style.MXAlertDialog);
        final SparseIntArray data = new SparseIntArray();
        // 103 passes true and 104 passes false as withAnnotation to the action chosen by type.
        data.put(103, R.string.Image_with_Annotation);
        data.put(104, R.string.Image_without_Annotation);

        final ArrayAdapter adapter = AndroidUtils.createArrayAdapter(this.activity, data);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int itemId = (int) adapter.getItemId(which);
                if (itemId == 103) {
                    // A type other than 105 or 106 makes both choices do nothing.
                    switch (type) {
                        case 106:
                            openSourceIn(true);
                            break;
                        case 105:
                            saveToAlbum(true);
                            break;
                    }
                } else if (itemId == 104) {
                    switch (type) {
                        case 106:
                            openSourceIn(false);
                            break;
                        case 105:
                            saveToAlbum(false);
                            break;
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * A resource runs a resource task and a page runs a page task, while a feed uses its first
     * page and skips the open if it has none. A file prefers its original resource and falls back
     * to its first page. The resource task takes the annotation flag in its constructor, whereas
     * the page task takes it in execute. Any other source type, a List included, does nothing.
     */
    private void openSourceIn(final boolean withAnnotation) {
        if (this.activity == null || source == null) {
            return;
        }

        if (source instanceof BinderResource) {
            // The task is kept in a field so cleanup can cancel it.
            openResourceTask = new OpenResourceInTask(this.activity, (BinderResource) source, withAnnotation);
            openResourceTask.execute();
        } else if (source instanceof BinderFeed) {
            BinderPage page = ((BinderFeed) source).getFirstPage();
            if (page != null) {
                openPageTask = new OpenPageInTask(this.activity, dataProvider, page);
                openPageTask.execute(withAnnotation);
            }
        } else if (source instanceof BinderPage) {
            openPageTask = new OpenPageInTask(this.activity, dataProvider, (BinderPage) source);
            openPageTask.execute(withAnnotation);
        } else if (source instanceof BinderFile) {
            BinderResource resource = ((BinderFile) source).getOriginalResource();
            if (resource != null) {
                openResourceTask = new OpenResourceInTask(this.activity, resource, withAnnotation);
                openResourceTask.execute();
            } else {
                BinderPage page = ((BinderFile) source).getFirstPage();
                openPageTask = new OpenPageInTask(this.activity, dataProvider, page);
                openPageTask.execute(withAnnotation);
            }
        }
    }

    /**
     * Feeds and files save all their pages, and a single page is wrapped in a one-element list.
     * Resources and lists have no case here, so nothing is saved for them.
     */
    private void saveToAlbum(boolean withAnnotation) {
        if (this.activity == null || source == null) {
            return;
        }
        if (source instanceof BinderFeed) {
            saveTask = new SavePagesToAlbumTask(this.activity, dataProvider, ((BinderFeed) source).getPages());
            saveTask.execute(withAnnotation);
        } else if (source instanceof BinderFile) {
            saveTask = new SavePagesToAlbumTask(this.activity, dataProvider, ((BinderFile) source).getPages());
            saveTask.execute(withAnnotation);
        } else if (source instanceof BinderPage) {
            saveTask = new SavePagesToAlbumTask(this.activity, dataProvider, Arrays.asList((BinderPage) source));
            saveTask.execute(withAnnotation);
        }
    }

    /**
     * Asks about annotations only when there are some to include, and otherwise saves without them
     * at once. For a feed, the first page alone decides: if it has 2 elements the 105 dialog
     * appears, and if it has 0 elements or there is no first page, the feed saves directly. Files
     * and pages are checked by the util classes. setDataProvider must have been called first,
     * because every branch reads the provider.
     */
    public void saveToAlbumWithOptions() {
        if (source instanceof BinderFeed) {
            boolean hasAnnotations = false;
            BinderPage page = ((BinderFeed) source).getFirstPage();
            if (page != null) {
                // Any element on the page counts as an annotation here.
                List<?> elements = dataProvider.getPageElements(page);
                hasAnnotations = (elements.size() > 0);
            }
            if (hasAnnotations) {
                showImageOptions(105);
            } else {
                saveToAlbum(false);
            }
        } else if (source instanceof BinderFile) {
            boolean hasAnnotations = BinderFileUtil.hasAnnotations(dataProvider, (BinderFile) source);
            if (hasAnnotations) {
                showImageOptions(105);
            } else {
                saveToAlbum(false);
            }
        } else if (source instanceof BinderPage) {
            boolean hasAnnotation = BinderPageUtil.hasAnnotations(dataProvider, (BinderPage) source);
            if (hasAnnotation) {
                showImageOptions(105);
            } else {
                saveToAlbum(false);
            }
        }
    }

}
